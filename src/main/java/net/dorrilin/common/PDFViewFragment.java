/*
 * Downloads the PDF at mAddress on a per-instance background HandlerThread and shows it in a
 * PDFView built fresh for each load. Downloaded files are kept by address in a two-entry LRU cache
 * shared by every instance. onCreate reads the arguments, starts the thread, builds a main-thread
 * handler and calls load(). load() queues downloadTask, which hands the File to
 * downloadCompleteHandler. That handler swaps in a new PDFView, opens the file at the last page
 * seen and hides the loading overlay. The handler uses mainView and overlayView, which only
 * onCreateView sets.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.network.DownloadRequestBuilder;

public class PDFViewFragment extends Fragment implements OnPageChangeListener, OnLoadCompleteListener {
    /**
     * Static, so every fragment shares it, and with the default per-entry size of 1 it holds at
     * most two files. downloadTask locks on it, so downloads from different fragments run one at a
     * time.
     */
    static LruCache<String, File> fileCache = new LruCache<>(2);
    
    public String mAddress;
    public boolean mShowRefresh = false;
    PDFView pdfView;
    View mainView;
    View overlayView;
    private Integer pageNumber = 0;

    boolean downloadComplete = false;
    private Handler downloadHandler = null;
    private HandlerThread downloadThread = null;
    private Handler downloadCompleteHandler = null;
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (fileCache) {
                    File file = fileCache.get(mAddress);
                    if (file == null) {
                        URL url = new URL(mAddress);
                        VolleyFuture<File> future = new VolleyFuture<>();
                        // Blocks the download thread until the request finishes; get() throwing on
                        // a failed request lands in the catch below.
                        file = DownloadRequestBuilder.with(PLUtil.HttpMethod.GET, url, future).buildAndAdd().get();
                        fileCache.put(mAddress, file);
                    }
                    // The file goes to the main-thread handler as message.obj. The flag is set
                    // only after sending, so the poll keeps running until then.
                    Message message = new Message();
                    message.obj = file;
                    downloadCompleteHandler.sendMessage(message);
                    downloadComplete = true;
                }
            } catch (Exception e) {
                // Any failure (bad URL, network error) is only logged and the overlay stays
                // visible; downloadComplete is set so the polling stops.
                PLLog.debug("Error : " + e.toString());
                downloadComplete = true;
            }
        }
    };

    /**
     * Polls every 10 ms until downloadComplete is true and does nothing else; load() starts it,
     * and onDestroy removes it from the queue.
     */
    private Runnable downloadCompleteTask = new Runnable() {
        @Override
        public void run() {
            if (!downloadComplete) {
                downloadCompleteHandler.postDelayed(this, 10);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the address from the Bundle if we have one.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mAddress = arguments.getString("address");
            // A missing "refresh" key counts as true.
            mShowRefresh = arguments.getBoolean("refresh", true);
        }

        // One thread per fragment instance, quit in onDestroy; downloadHandler must exist before
        // load() at the end of onCreate.
        downloadThread = new HandlerThread("DownloadThread");
        downloadThread.start();

        downloadHandler = new Handler(downloadThread.getLooper());
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so handleMessage may touch views.
        downloadCompleteHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // A null activity means the fragment is detached, so the message is dropped, and
                // downloadComplete stays as downloadTask left it.
                Activity activity = getActivity();
                if (activity != null) {
                    // Replace the PDF view before loading the downloaded file
                    reinitPdfView(activity);

                    File file = (File) message.obj;
                    // defaultPage reopens at the page last reported to onPageChanged, so a reload
                    // keeps the reader's place.
                    pdfView.fromFile(file)
                            .defaultPage(pageNumber)
                            .onPageChange(PDFViewFragment.this)
                            .enableAnnotationRendering(true)
                            .onLoad(PDFViewFragment.this)
                            .scrollHandle(new DefaultScrollHandle(getActivity()))
                            .enableDoubletap(true)
                            .enableSwipe(true)
                            .load();
                    overlayView.setVisibility(View.GONE);
                    downloadComplete = true;
                }
            }
        };
        load();
    }

    @Override
    public void onDestroy() {
        // The thread and the polling would otherwise outlive the fragment and hold it.
        downloadThread.quit();
        downloadCompleteHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Drops the old PDFView and appends a new MATCH_PARENT one as the last child of mainView, so
     * it draws above the overlay and any other siblings.
     */
    private void reinitPdfView(Activity activity) {
        ViewGroup p = (ViewGroup) mainView;
        p.removeView(pdfView);

        pdfView = null;
        pdfView = new PDFView(activity, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pdfView.setLayoutParams(params);
        p.addView(pdfView);
    }

    /**
     * Can be called again to reload: it shows the overlay, resets the flag and restarts both
     * tasks. When called from onCreate the overlay is still null, because onCreateView has not
     * run, so it is only logged.
     */
    public void load() {
        if (overlayView == null) {
            PLLog.debug("Overlay is null");
        } else {
            PLLog.debug("Overlay is not null");
            overlayView.setVisibility(View.VISIBLE);
        }
        downloadComplete = false;
        // Front of the queue puts a reload ahead of anything still waiting on the download thread.
        downloadHandler.postAtFrontOfQueue(downloadTask);
        downloadCompleteHandler.post(downloadCompleteTask);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.pdf_view, container, false);

        overlayView = mainView.findViewById(R.id.loading_overlay);
        return mainView;
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // The page is zero-based and is logged one-based, e.g. page 0 of 5 logs "Test PDF 1 / 5";
        // it is kept for the next reload.
        pageNumber = page;
        String pdfFileName = "Test PDF";
        PLLog.debug(String.format("%s %s / %s", pdfFileName, page + 1, pageCount));
    }

    @Override
    public void loadComplete(int nbPages) {

    }

    /**
     * Takes effect only on the next load().
     */
    public void setAddress(String address) {
        mAddress = address;
    }
}
