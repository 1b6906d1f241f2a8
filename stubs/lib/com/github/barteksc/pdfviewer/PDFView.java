// Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer), which no registry serves. It renders
// nothing: it counts the pages of the file (its "/Type /Page" objects), reports the load and the page shown to
// the listeners, moves a page on a vertical fling when swiping is enabled, and draws "page / count" while a
// scroll handle is set.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unlike the library's PDFView, which decodes the document and draws its pages, this View draws no
 * page content and has no zoom or scroll of its own; onDraw shows at most the centred page
 * indicator.
 */
public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern STREAM = Pattern.compile("(?<!end)stream\\r?\\n");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;

    private int pageCount;
    private int currentPage;
    private boolean swipeEnabled;
    private DefaultScrollHandle scrollHandle;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(16 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return swipeEnabled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                showPage(velocityY < 0 ? currentPage + 1 : currentPage - 1);
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scrollHandle != null && pageCount > 0) {
            canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    private void showPage(int page) {
        if (pageCount == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    /** Counts the page objects in the file and in its zlib-compressed streams (object streams hide them). */
    private static int countPages(File file) {
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            in.close();
            String text = new String(data, "ISO-8859-1");
            int count = countPageObjects(text);
            Matcher streams = STREAM.matcher(text);
            while (streams.find()) {
                Inflater inflater = new Inflater();
                inflater.setInput(data, streams.end(), data.length - streams.end());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                try {
                    int n;
                    while ((n = inflater.inflate(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    count += countPageObjects(out.toString("ISO-8859-1"));
                } catch (DataFormatException ignored) {
                    // not a zlib stream
                }
                inflater.end();
            }
            return count;
        } catch (IOException e) {
            Log.w("PDFView", "Cannot read " + file, e);
            return 0;
        }
    }

    private static int countPageObjects(String text) {
        Matcher matcher = PAGE.matcher(text);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /** Collects the options of fromFile(...) until load(). */
    public class Configurator {
        private final File file;
        private int defaultPage;
        private boolean swipe;
        private DefaultScrollHandle handle;
        private OnPageChangeListener pageChangeListener;
        private OnLoadCompleteListener loadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageChangeListener = listener;
            return this;
        }

        /** Nothing is rendered, so annotations neither. */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            loadCompleteListener = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            handle = scrollHandle;
            return this;
        }

        /** Nothing is rendered, so there is no zoom to double-tap. */
        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            swipe = enable;
            return this;
        }

        /**
         * The library decodes the document in a background task and calls loadComplete later; here
         * the pages are counted on the calling thread and loadComplete runs before load() returns,
         * followed at once by onPageChanged for the default page, and an unreadable file gives 0
         * pages and no page change.
         */
        public void load() {
            pageCount = countPages(file);
            swipeEnabled = swipe;
            scrollHandle = handle;
            onPageChangeListener = pageChangeListener;
            if (loadCompleteListener != null) {
                loadCompleteListener.loadComplete(pageCount);
            }
            showPage(defaultPage);
        }
    }
}
