package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.DistrictServer;

/** J25: the in-app PDF viewer downloads the file from the stub server (pdf-data.json) and opens it. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest {
    private DistrictServer server;

    @Before
    public void startServer() throws Exception {
        server = DistrictServer.start(new File(getClass().getResource("/pdf-data.json").toURI()), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pdfOpensUnderTheOverlayAndReloadsAtTheSamePage() throws Exception {
        PDFViewer viewer = open("two-pages.pdf");
        final PDFViewFragment fragment = (PDFViewFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.root);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.overlayView.getVisibility() == View.GONE;
            }
        });
        assertEquals("1 / 2", shown(fragment.pdfView));

        fragment.onPageChanged(1, 2); // the reader turns the page
        final PDFView first = fragment.pdfView;
        viewer.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, fragment.overlayView.getVisibility());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.pdfView != first && fragment.overlayView.getVisibility() == View.GONE;
            }
        });
        assertEquals("2 / 2", shown(fragment.pdfView));
    }

    /** A failed download is only logged: the loading overlay stays and no PDF view is added. */
    @Test
    public void failedDownloadKeepsTheOverlay() throws Exception {
        PDFViewer viewer = open("missing.pdf");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowLog.getLogsForTag("PLLog").toString().contains("Error : ");
            }
        });
        ViewGroup frame = (ViewGroup) viewer.findViewById(R.id.loading_overlay).getParent();
        assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());
        assertEquals(1, frame.getChildCount());
    }

    private PDFViewer open(String file) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("url", server.url() + "/files/" + file);
        PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the fragment is added
        return viewer;
    }

    /** The text the view draws: its page indicator. */
    private static String shown(View view) {
        final StringBuilder text = new StringBuilder();
        view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.append(s);
            }
        });
        return text.toString();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
