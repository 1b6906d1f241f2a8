// Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer), which no registry serves: while a handle
// is set, PDFView shows the "page / count" indicator.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;

public class DefaultScrollHandle {

    /**
     * Unlike the library's handle, which is a view, this holds nothing and ignores the context;
     * PDFView draws the indicator itself.
     */
    public DefaultScrollHandle(Context context) {
    }
}
