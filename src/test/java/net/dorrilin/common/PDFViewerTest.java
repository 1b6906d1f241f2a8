package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;

import net.dorrilin.common.util.VolleyFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** J25: the in-app PDF viewer downloads the file from the stub server (pdf-data.json) and opens it. */
@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest extends LaunchSupport {

    @Before
    @Override
    public void startServer() throws Exception {
        startServer("/pdf-data.json");
    }

    @Test
    public void pdfOpensUnderTheOverlayAndReloadsAtTheSamePage() throws Exception {
        String url = server.url() + "/files/two-pages.pdf";
        PDFViewFragment fragment = viewer(url);
        PDFView first = awaitPdf(fragment, null);
        assertEquals(new Scanner(new URL(url).openStream(), "ISO-8859-1").useDelimiter("\\A").next(),
                new String(Files.readAllBytes(PDFViewFragment.fileCache.get(url).toPath()), "ISO-8859-1"));
        assertEquals(0, field(fragment, "pageNumber"));

        fragment.onPageChanged(1, 2); // the reader turns the page
        ((PDFViewer) fragment.getActivity()).onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, fragment.overlayView.getVisibility());
        awaitPdf(fragment, first);
        assertEquals(1, field(fragment, "pageNumber")); // what the new view was given as its page, reported back
    }

    /** A failed download is only logged: the loading overlay stays and no PDF view is added. */
    @Test
    public void failedDownloadKeepsTheOverlay() throws Exception {
        PDFViewFragment fragment = viewer(server.url() + "/files/missing.pdf");
        final VolleyFuture<Object> tried = new VolleyFuture<>();
        ((Handler) field(fragment, "downloadHandler")).post(new Runnable() { // after the download task
            @Override
            public void run() {
                tried.onResponse(null);
            }
        });
        done(tried);
        shadowOf(Looper.getMainLooper()).idle(); // what a download would have posted
        assertEquals(View.VISIBLE, fragment.overlayView.getVisibility());
        assertEquals(1, ((ViewGroup) fragment.mainView).getChildCount());
    }

    private static PDFViewFragment viewer(String url) {
        PDFViewer viewer = open(PDFViewer.class, new Intent(Intent.ACTION_VIEW).putExtra("url", url));
        shadowOf(Looper.getMainLooper()).idle(); // the fragment is added
        return (PDFViewFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    /** The new PDF view the fragment adds, once the download is shown: the overlay hidden. */
    private static PDFView awaitPdf(final PDFViewFragment fragment, final PDFView old) throws Exception {
        await("the PDF", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.pdfView != old && fragment.overlayView.getVisibility() == View.GONE;
            }
        });
        assertSame(fragment.mainView, fragment.pdfView.getParent());
        return fragment.pdfView;
    }

    private static Object field(PDFViewFragment fragment, String name) throws Exception {
        Field f = PDFViewFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(fragment);
    }
}
