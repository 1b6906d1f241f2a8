package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.util.NetworkUtil;

/**
 * Detail screen of one advertisement, filled from the extras of Advertisement.viewDetailIntent.
 * Tapping the image or title opens the ad's link.
 */
public class AdvertisementDetail extends PLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement_detail);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.ad_title)).setText(intent.getStringExtra("adTitle"));
        String content = intent.getStringExtra("adContent");
        // Blank content is skipped, so the view keeps its layout text.
        if (PLUtil.validateString(content)) {
            ((TextView) findViewById(R.id.ad_content)).setText(Html.fromHtml(content));
        }
        ((TextView) findViewById(R.id.ad_sponsor_name)).setText(intent.getStringExtra("adSponsorName"));
        showImage(R.id.ad_image, intent.getStringExtra("adImageUrl"));
        showImage(R.id.ad_sponsor_image, intent.getStringExtra("adSponsorImageUrl"));
    }

    /** An image without a url is hidden. */
    private void showImage(int viewID, String url) {
        NetworkImageView imageView = (NetworkImageView) findViewById(viewID);
        if (PLUtil.validateString(url)) {
            imageView.setImageUrl(url, NetworkUtil.getSharedImageLoader());
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /** Opens the ad's link in CustomLink; an ad without a link does nothing. */
    @SuppressWarnings("unused")
    public void openLink(View view) {
        // Read from the intent on every tap, so each tap opens the ad's current link extra.
        String link = getIntent().getStringExtra("adLink");
        if (PLUtil.validateString(link)) {
            Intent i = new Intent(this, CustomLink.class);
            // CustomLink takes the address as "url" and its heading as "title".
            i.putExtra("url", link);
            i.putExtra("title", getIntent().getStringExtra("adTitle"));
            startActivity(i);
        }
    }
}
