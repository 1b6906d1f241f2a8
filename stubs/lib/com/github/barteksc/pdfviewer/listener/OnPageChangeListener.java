// Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer), which no registry serves.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    /** @param page zero-based page now shown */
    void onPageChanged(int page, int pageCount);
}
