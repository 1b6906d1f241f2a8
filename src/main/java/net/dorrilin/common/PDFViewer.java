/*
 * Activity that shows the PDF named by the "url" intent extra by hosting a PDFViewFragment in a
 * plain FrameLayout root. onCreate builds the root, reads the URL and warns when the network is
 * off. The fragment is attached on the first onResumeFragments through needsInit. A result other
 * than cancelled reloads the attached fragment from mUrl.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

public class PDFViewer extends PLActivity {
    String mUrl;
    private boolean needsInit = true;
    private PDFViewFragment pdfViewFragment;

    @Override
    protected String getAnalyticsViewTitle() {
        return "PDF Viewer";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.root);
        setContentView(root);

        // A missing extra becomes "", which the fragment receives as its address.
        mUrl = getIntent().hasExtra("url") ? getIntent().getStringExtra("url") : "";
        // The alert only informs; the fragment is still built and will try the download.
        if (!PLUtil.isNetworkOn()) {
            PLUtil.getAlertDialogBuilder(PDFViewer.this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.network_required)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        }

        initPDFViewFragment();
    }

    /**
     * Only builds the fragment with its arguments; onResumeFragments does the attaching.
     */
    private void initPDFViewFragment() {
        Bundle args = new Bundle();
        args.putString("address", mUrl);
        args.putBoolean("refresh", true);
        pdfViewFragment = (PDFViewFragment) Fragment.instantiate(this, PDFViewFragment.class.getName(), args);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If no fragment exists yet, needsInit makes the next onResumeFragments build and attach
        // one.
        if (resultCode != RESULT_CANCELED) {
            if (pdfViewFragment == null) {
                needsInit = true;
            }
            else {
                pdfViewFragment.setAddress(mUrl);
                pdfViewFragment.load();
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // needsInit starts true, so the first resume attaches a fragment, and it is cleared so
        // later resumes leave it alone.
        if (needsInit) {
            needsInit = false;

            // Builds a new instance, replacing the one made in onCreate, and that new one is the
            // one attached.
            initPDFViewFragment();

            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.root, pdfViewFragment)
                .commit();
            invalidateOptionsMenu();
        }
    }
}
