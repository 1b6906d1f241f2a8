/*
 * Shows one image full screen in a zoomable TouchImageView, taking it either as a Bitmap extra in
 * the launching intent or as a URL extra to load. A ViewFlipper picks what is visible: child 0
 * while the URL load runs, child 1 for the image and child 2 for an error message.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class FullScreenImage extends Activity {
    public static final String BITMAP_KEY = "bitmap";
    public static final String URL_KEY = "url";

    private Bitmap bitmap;
    private String url;
    private TouchImageView imageView;
    private ViewFlipper flipper;
    private TextView emptyTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fullscreenimage);

        flipper = (ViewFlipper) findViewById(R.id.flipper);
        imageView = (TouchImageView) findViewById(R.id.image);
        emptyTextView = (TextView)findViewById(android.R.id.empty);

        bitmap = getIntent().getParcelableExtra(
                BITMAP_KEY);

        url = getIntent().getStringExtra(URL_KEY);
        imageView.setMaxZoom(4F);
        // The bitmap extra wins over the URL; if there is neither a bitmap nor a URL that passes
        // validateString, the flipper is left as the layout set it.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            flipper.setDisplayedChild(1);
        } else if (PLUtil.validateString(url)) {
            flipper.setDisplayedChild(0);
            PLBitmapLoader.getLoader(url, 0, 0).intoImageView(imageView).load(new PLUtil.BitmapLoadedCallback() {
                @Override
                public void bitmapLoaded(String url, Bitmap bitmap) {
                    // Keeps the loaded bitmap in the field; a null result means the load failed,
                    // so the error text on child 2 replaces the spinner.
                    FullScreenImage.this.bitmap = bitmap;
                    if(FullScreenImage.this.bitmap != null){
                        flipper.setDisplayedChild(1);
                    }else{
                        emptyTextView.setText(R.string.error_downloading_resource);
                        flipper.setDisplayedChild(2);
                    }

                }
            });
        }
    }

}
