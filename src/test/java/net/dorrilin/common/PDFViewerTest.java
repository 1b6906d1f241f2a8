package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.barteksc.pdfviewer.PDFView;

import net.dorrilin.common.util.VolleyFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * J25: the in-app PDF viewer downloads the file from the stub server (pdf-data.json) and opens it;
 * the link viewer (CustomLink) opens PDF links.
 */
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
        // Both sides are read as ISO-8859-1, so each byte maps to one char and the binary content
        // compares exactly. The \A delimiter reads the whole stream as one token.
        assertEquals(new Scanner(new URL(url).openStream(), "ISO-8859-1").useDelimiter("\\A").next(),
                new String(Files.readAllBytes(PDFViewFragment.fileCache.get(url).toPath()), "ISO-8859-1"));
        assertEquals(0, field(fragment, "pageNumber"));

        // Page 1 of 2, counted from zero.
        fragment.onPageChanged(1, 2); // the reader turns the page
        ((PDFViewer) fragment.getActivity()).onActivityResult(0, Activity.RESULT_OK, null);
        // A RESULT_OK activity result reloads the PDF, so the overlay shows again until a new view
        // replaces the first one.
        assertEquals(View.VISIBLE, fragment.overlayView.getVisibility());
        awaitPdf(fragment, first);
        assertEquals(1, field(fragment, "pageNumber")); // what the new view was given as its page, reported back

        // Removing the fragment must end its download thread. The join waits at most 5 seconds.
        fragment.getFragmentManager().beginTransaction().remove(fragment).commit(); // the reader leaves
        fragment.getFragmentManager().executePendingTransactions();
        HandlerThread thread = (HandlerThread) field(fragment, "downloadThread");
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    /**
     * A link to a PDF that no app opens shows it in the document viewer; a PDF linked from a page
     * goes to the viewer too, and an app that opens it gets its address when the viewer fails; tel:
     * and mailto: links with no app say so. A missing PDF launches nothing.
     */
    @Test
    public void linkedPdfOpensInTheDocumentViewerOrAnApp() throws Exception {
        String url = server.url() + "/files/two-pages.pdf";
        CustomLink link = open(CustomLink.class, new Intent().putExtra("url", url));
        awaitLauncher(link);
        WebView web = (WebView) link.mWebViewFragment.getFragmentView();
        // No app opens PDFs yet, so the link goes to the Google Docs viewer.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://docs.google.com/viewer?"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // With checkActivities(true), starting an intent that no activity handles fails. This is
        // what makes tel: and mailto: reach the no-app dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no dialer, no mail app
        for (String app : new String[] {"tel:5550100", "mailto:office@example.org"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, app));
            assertEquals(link.getString(R.string.no_app_found_for_url), message(dialog()));
        }

        // The reader is registered both for PDF files and for http PDF links.
        ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.Open");
        IntentFilter files = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        files.addCategory(Intent.CATEGORY_DEFAULT);
        // The copy keeps the action, type and category, then adds the http scheme.
        IntentFilter links = new IntentFilter(files);
        links.addDataScheme("http");
        shadowOf(link.getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(link.getPackageManager()).addIntentFilterForActivity(reader, files);
        shadowOf(link.getPackageManager()).addIntentFilterForActivity(reader, links);
        client.shouldOverrideUrlLoading(web, url); // the page links the PDF
        final WebViewFragment page = link.mWebViewFragment;
        final View old = web;
        await("the viewer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getFragmentView() != old;
            }
        });
        web = (WebView) page.getFragmentView();
        // A console error from the viewer page counts as a failure, so the PDF's address is handed
        // to the app.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("failed", "", 1, ConsoleMessage.MessageLevel.ERROR));
        assertEquals(Uri.parse(url), shadowOf(link).getNextStartedActivity().getData());

        link = open(CustomLink.class, new Intent().putExtra("url", server.url() + "/files/missing.pdf"));
        awaitLauncher(link);
        // For a missing PDF nothing is started and the activity stays open.
        assertNull(shadowOf(link).getNextStartedActivity());
        assertFalse(link.isFinishing());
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
        // Only the overlay remains in the main view.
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
                // The view must differ from the old one and the overlay must be gone.
                return fragment.pdfView != old && fragment.overlayView.getVisibility() == View.GONE;
            }
        });
        assertSame(fragment.mainView, fragment.pdfView.getParent());
        return fragment.pdfView;
    }

    private static void awaitLauncher(CustomLink link) throws Exception {
        Field f = CustomLink.class.getDeclaredField("launcher");
        f.setAccessible(true);
        // The launcher task is private, so it is read by reflection.
        final AsyncTask<?, ?, ?> launcher = (AsyncTask<?, ?, ?>) f.get(link);
        await("the launcher", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return launcher.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
    }

    private static Object field(PDFViewFragment fragment, String name) throws Exception {
        Field f = PDFViewFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(fragment);
    }
}
