/*
 * Runs the app from a JUnit method as a manual preview rather than as a check. start boots the
 * stub district server from the sample data and points the search host at it. It then launches the
 * first screen through LaunchSupport and runs a search if the system property is set. Finally it
 * prints every visible text and writes a PNG of the window. print walks the view tree depth-first
 * and falls back to a TextView's hint when its text is empty.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.DistrictServer;

/**
 * The app's start, not a test (surefire's default includes skip it): the stub server with its
 * sample data, then the manifest's launcher; prints the screen's text and saves
 * target/app-start.png. -Dsearch=TEXT types a search first. See README "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        DistrictServer server = DistrictServer.start(new File("stubs/server/stubserver/sample-data.json"), 0);
        System.out.println("District server at " + server.url());
        SettingsManager.setString(Setting.SearchHost, server.url());
        ChooseDistrictBase screen = LaunchSupport.launch();
        if (System.getProperty("search") != null) {
            LaunchSupport.search(screen, System.getProperty("search"));
        }
        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen " + screen.getClass().getSimpleName() + " shows:");
        print(decor);
        // NATIVE graphics mode lets decor.draw paint real pixels; the bitmap takes the decor's
        // laid-out size from the configured qualifiers.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/app-start.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument of 100 does not change the output.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void print(View v) {
        // A hidden view and everything under it are skipped.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                System.out.println("  " + s);
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
