/*
 * A fragment that shows either a web address or raw HTML in its own WebView and handles links,
 * logins, certificate errors and PDFs on top of it. Arguments read in onCreate are loaded when
 * onCreateView builds the browser, and later loads go through loadWebsite or loadData. Links
 * followed inside the page pass through PLWebViewClient: phone and mail links go to other apps,
 * and any other link starts a CheckPdfTask. If that task finds a PDF, it reloads the page through
 * an online document viewer and keeps the file's own address for external-viewer fallbacks. The
 * mLoading, mDoneLoading and isPdf flags are shared between the callbacks, the background task and
 * the refresh menu spinner.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewFragment extends Fragment {
    /**
     * Lower-case extensions, each with its leading dot, for which CheckPdfTask skips its HEAD
     * request. A last path segment of "a.tar.gz" yields ".gz" and is skipped, while "Report.PDF"
     * yields ".pdf", which is not listed, so it is still checked.
     */
    private static ArrayList<String> safeExtensions = new ArrayList<String>() {{
        add(".jpg");
        add(".png");
        add(".bmp");
        add(".gif");
        add(".html");
        add(".css");
        add(".txt");
        add(".js");
        add(".zip");
        add(".tar");
        add(".tgz");
        add(".gz");
    }};

    /**
     * Schemes the PDF check may query. A URL with any other scheme is not checked, but one whose
     * scheme parses as null still is.
     */
    private static ArrayList<String> validSchemes = new ArrayList<String>() {{
        add("http");
        add("https");
    }};


    /**
     * The browser currently on screen. setupBrowser replaces it with a new instance, so a
     * reference held from before a loadWebsite call may point to a detached view.
     */
    protected PLWebView mBrowser;
    /**
     * Last requested URL, or null while raw HTML is shown. The load methods clear mContent when
     * they set this, and the reverse, so only one of the two is set after a load call.
     */
    protected String mAddress;
    protected String mContent;
    /**
     * Address of the underlying document. It differs from mAddress only when a PDF is wrapped in
     * the viewer URL, and it is what the PDF fallbacks open.
     */
    protected String mOriginalAddress;
    protected MenuItem mRefreshMenuItem;
    private boolean mShowRefresh;

    /**
     * Decides whether the refresh item shows the spinner action view. It is set by the page
     * callbacks and the spinner methods, and read again whenever a menu item is attached.
     */
    protected boolean mLoading = false;
    /**
     * Set true by PLWebView three seconds after content first has height, and never reset in this
     * class, so reloadIfNotDone only reloads if that has not yet happened.
     */
    protected boolean mDoneLoading = false;
    /**
     * Limits the console-message fallback to the external PDF viewer to one attempt per fragment
     * instance.
     */
    protected boolean mNoGooglePDFLoaded = false;
    /**
     * Lets pause and unpause call through to the WebView only on a real state change.
     */
    protected boolean isPaused = false;
    private boolean isPdf;

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isPdf() {
        return isPdf;
    }

    public void setPdf(boolean pdf) {
        isPdf = pdf;
    }

    public boolean getDoneLoading() {
        return mDoneLoading;
    }

    /**
     * If the browser does not exist yet, the content is only stored, and onCreateView loads it
     * later because mAddress is now null.
     */
    public void loadData(String content) {

        mContent = content;
        mAddress = null;
        if (mBrowser != null) {
            mBrowser.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);
        }
    }

    public void loadWebsite(String address) {
        loadWebsite(address, address);
    }

    /**
     * The browser is replaced only when it already has a parent. On the first call from
     * onCreateView it is not attached yet, so the existing instance is used. A replacement loses
     * the old history and is added back to the same parent.
     */
    public void loadWebsite(String address, String originalAddress) {
        mContent = null;
        mAddress = address;
        mOriginalAddress = originalAddress;

        // This is a plain substring test over the whole address, so a match anywhere, query
        // included, hands the URL to another app and finishes the hosting activity.
        if (address.contains("youtube.com") || address.contains("youtu.be")) {
            PLLog.debug("Loading YouTube video: " + address);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
            getActivity().finish();
        } else {
            PLLog.debug("Loading Url: " + address + ", originalAddress:" + originalAddress);
            ViewGroup parent = (ViewGroup) mBrowser.getParent();
            if(parent != null) {
                parent.removeView(mBrowser);
                setupBrowser();
                parent.addView(mBrowser);
            }
            mBrowser.loadUrl(address);
        }
    }

    /**
     * Both stored addresses are passed so that a PDF shown through the viewer keeps its file
     * address for the fallbacks.
     */
    public void reloadIfNotDone() {
        if(!mDoneLoading) {
            loadWebsite(mAddress, mOriginalAddress);
        }
    }

    public void reload(){
        loadWebsite(mAddress, mOriginalAddress);
    }

    /**
     * Returns true only if it navigated, so the caller can fall back to default back handling. It
     * does not step back when the previous history entry has the same URL as the current one, as
     * happens when a page is listed twice in a row.
     */
    public boolean onBackPressed() {
        boolean handled = false;

        if (mBrowser.getOriginalUrl() != null && mBrowser.canGoBack()) {
            WebBackForwardList webBackForwardList = mBrowser.copyBackForwardList();
            String currentUrl = webBackForwardList.getCurrentItem().getUrl();
            String backUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();

            if (!currentUrl.equals(backUrl)) {
                mBrowser.goBack();
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView gives "address" priority over "content", and "refresh" defaults to true
        // when absent.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mAddress = arguments.getString("address");
            mContent = arguments.getString("content");
            mShowRefresh = arguments.getBoolean("refresh", true);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A load that started before the menu existed gets its spinner applied here.
        inflater.inflate(R.menu.webview, menu);

        mRefreshMenuItem = menu.findItem(R.id.menu_refresh);
        if (mLoading) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A new browser is built each time the view is created, and it becomes the fragment's root
        // view.
        setupBrowser();

        if (mAddress != null) {
            loadWebsite(mAddress);
        } else if (mContent != null) {
            loadData(mContent);
        }

        // The freshly built browser is running, so the flag is reset to match it.
        isPaused = false;

        return mBrowser;
    }

    public View getFragmentView() {
        return mBrowser;
    }

    /**
     * Only creates and configures the browser. Loading and attaching are left to the callers. A
     * "showAsMobile" argument turns off overview mode, wide viewport and zoom controls so pages
     * lay out at device width.
     */
    protected void setupBrowser() {
        mBrowser = new PLWebView(getActivity());

        boolean showAsMobile = false;
        if (getArguments() != null) {
            showAsMobile = getArguments().getBoolean("showAsMobile", false);
        }

        WebSettings settings = mBrowser.getSettings();
        settings.setLoadWithOverviewMode(!showAsMobile);
        settings.setUseWideViewPort(!showAsMobile);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(!showAsMobile);
        settings.setDefaultTextEncodingName("utf-8");
        // The mixed-content setting exists only from API 21, so older versions keep the platform
        // default.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mBrowser.setScrollbarFadingEnabled(true);
        mBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Each new browser gets its own client instances.
        mBrowser.setWebViewClient(new PLWebViewClient());
        mBrowser.setWebChromeClient(new WebChromeClient() {
            // Any console message while a PDF is shown is taken as the embedded viewer failing.
            // The flag limits the fallback to one attempt per fragment, and an external PDF viewer
            // is started on the original file address only if one resolves.
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                PLLog.debug("vtected error!");
                PLLog.debug(cmsg.toString());
                if (!mNoGooglePDFLoaded && isPdf) {
                    mNoGooglePDFLoaded = true;
                    Intent fileSearchIntent = new Intent(Intent.ACTION_VIEW);
                    fileSearchIntent.setDataAndType(Uri.parse(mOriginalAddress), "application/pdf");
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        PLLog.debug("Screen went out of scope -- no activity");
                        return true;
                    }
                    Application application = activity.getApplication();
                    if (application == null) {
                        PLLog.debug("Screen went out of scope -- no application");
                        return true;
                    }
                    PackageManager packageManager = application.getPackageManager();
                    // MATCH_DEFAULT_ONLY keeps only activities that accept implicit intents, so a
                    // non-empty list means startActivity below can resolve.
                    List<ResolveInfo> altViewers = packageManager.queryIntentActivities(fileSearchIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (altViewers.size() > 0) {
                        startActivity(fileSearchIntent);
                        PLLog.debug("Alternative viewer available");
                    } else {
                        PLLog.debug("Can't view this -- no pdf viewer available");
                    }
                }

                // Every console message is reported as handled, whether or not it triggered the
                // fallback.
                return true;
            }
        });
    }


    /**
     * Pausing here also sets isPaused, so a later unpause resumes the WebView.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mBrowser != null) {
            mBrowser.onPause();
            isPaused = true;
        }
    }

    /**
     * The isPaused check keeps repeated calls from unbalancing the WebView's pause state. unpause
     * mirrors this.
     */
    public void pause() {
        if (mBrowser != null && !isPaused) {
            mBrowser.onPause();
            isPaused = true;
        }
    }

    public void unpause() {
        if (mBrowser != null && isPaused) {
            mBrowser.onResume();
            isPaused = false;
        }
    }

    /**
     * This opens mAddress, which for a PDF shown through the viewer is the viewer URL rather than
     * the file.
     */
    private void launchExternalBrowser() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(mAddress));
        startActivityOrSay(i);
    }

    /** Starts the intent's app; with none installed, says so instead of crashing. */
    private void startActivityOrSay(Intent i) {
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            PLUtil.getAlertDialogBuilder(getContext())
                    .setMessage(R.string.no_app_found_for_url)
                    .show();
        }
    }

    /**
     * For a PDF, FileLauncher runs as a serial async task on the file address, and each of its
     * failure callbacks falls back to opening the current address externally.
     */
    private void openIn() {
        if (isPdf()) {
            FileLauncher task = new FileLauncher(mOriginalAddress, getActivity(), new FileLauncher.FileLauncherCallback() {
                @Override
                public boolean exceptionThrown(@NonNull Exception e) {
                    launchExternalBrowser();
                    return true;
                }

                @Override
                public void noFileTypeHandlerFound() {
                    launchExternalBrowser();
                }

                @Override
                public boolean noPotentialActivities() {
                    launchExternalBrowser();
                    return true;
                }
            });
            PLUtil.executeSerialAsyncTask(task);
        } else {
            launchExternalBrowser();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the page in place and keeps its history, unlike reload(), which rebuilds
        // the browser through loadWebsite.
        if (item.getItemId() == R.id.menu_refresh) {
            mBrowser.reload();
        } else if (item.getItemId() == R.id.menu_open) {
            openIn();
        } else {
            return false;
        }

        return true;
    }

    public void refresh() {
        mBrowser.reload();
    }

    /**
     * Lets the host supply its own menu item and syncs it at once to the current loading state.
     */
    public void setRefreshMenuItem(MenuItem refresh) {
        mRefreshMenuItem = refresh;
        if (mRefreshMenuItem != null) {
            if (mLoading) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            } else {
                mRefreshMenuItem.setActionView(null);
            }
        }
    }

    /**
     * Setting mLoading here means a menu item attached later still shows the matching state.
     * stopLoadingSpinner does the reverse.
     */
    public void startLoadingSpinner() {
        mLoading = true;
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }
    }


    public void stopLoadingSpinner() {
        mLoading = false;
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(null);
        }
    }

    /**
     * The page start and finish callbacks toggle mLoading and the spinner directly rather than
     * through the spinner methods.
     */
    public class PLWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            mLoading = false;

            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(null);
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoading = true;

            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            PLLog.debug(">>> Auth Request: " + host + " - " + realm);

            // Stored credentials are used only when the handler also allows reuse. Otherwise the
            // user is asked.
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && handler.useHttpAuthUsernamePassword()) {
                PLLog.debug("Using stored credentials for username: " + credentials[0]);

                handler.proceed(credentials[0], credentials[1]);
            } else {
                PLLog.debug("Asking user for login credentials.");
                showLoginAlert(view, handler, host, realm);
            }
        }

        /**
         * The load is cancelled at once, and the dialog only informs the user. Its second button
         * hands the page to openIn.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.ssl_error_title);
            builder.setMessage(R.string.ssl_error_message);
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.open_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openIn();
                }
            });
            builder.show();
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // WebView does not call this for loadUrl itself, so the PDF check covers links
            // followed inside the page. Returning true for phone and mail links keeps the WebView
            // from loading them, and the dial case also reloads the current page.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivityOrSay(intent);
                view.reload();
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setData(Uri.parse(url));
                startActivityOrSay(i);
                return true;
            }
            // The task runs in parallel with the normal load that returning false allows, and it
            // may later replace that load with the viewer URL.
            new CheckPdfTask(url).execute();
            mAddress = url;
            mOriginalAddress = url;
            mContent = null;

            return false;
        }

        /**
         * Logging in saves the entered pair in the WebView's store for this host and realm before
         * proceeding, so a later request can reuse it if its handler allows. Cancel cancels the
         * request.
         */
        private void showLoginAlert(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();

            final View dialogView = inflater.inflate(R.layout.login_dialog, null);
            TextView messageTextView = dialogView.findViewById(R.id.login_message);
            messageTextView.setText(getString(R.string.website_requires_login, host));

            builder.setView(dialogView);

            builder.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EditText usernameEditText = dialogView.findViewById(R.id.login_username);
                    EditText passwordEditText = dialogView.findViewById(R.id.login_password);

                    String username = usernameEditText.getText().toString();
                    String password = passwordEditText.getText().toString();

                    view.setHttpAuthUsernamePassword(host, realm, username, password);
                    handler.proceed(username, password);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    handler.cancel();
                }
            });

            builder.setTitle(R.string.log_in);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * invalidate runs on every redraw, and each redraw with content height posts a new delayed
     * task. The flag and spinner are therefore set three seconds after the first rendered draw,
     * apart from onPageFinished, and the stop is repeated.
     */
    public class PLWebView extends WebView {
        public PLWebView(Context context) {
            super(context);

        }

        // Once content has rendered, treat the page as loaded after a short delay
        @Override
        public void invalidate() {
            super.invalidate();
            if (getContentHeight() > 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mDoneLoading = true;
                        stopLoadingSpinner();
                    }
                }, 3000);
            }
        }
    }

    private class CheckPdfTask extends AsyncTask<Void, Void, Boolean> {
        private HttpClient client = new DefaultHttpClient();
        private String url;

        public CheckPdfTask(String url) {
            this.url = PLUtil.safeUrl(url);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // For example, a last segment "Doc.JPG" gives ".jpg" and skips the request. A segment
            // "download" has no dot, so, given an http or https scheme, a HEAD request is made.
            boolean shouldCheck = true;

            Uri uri = Uri.parse(url);

            String scheme = uri.getScheme();
            if (scheme != null && !validSchemes.contains(scheme)) {
                shouldCheck = false;
            }

            String fileName = uri.getLastPathSegment();
            if (fileName != null && fileName.contains(".")) {
                fileName = fileName.toLowerCase();

                String extension = fileName.substring(fileName.lastIndexOf("."));
                PLLog.debug("Checking extension: " + extension);
                if (safeExtensions.contains(extension)) {
                    PLLog.debug("URL Extension '" + extension + "' is safe. Skipping PDF check.");
                    shouldCheck = false;
                }
            }

            if (shouldCheck) {
                PLLog.debug("Checking for PDF at URL: " + url);
                try {

                    // A HEAD request fetches headers only. The first Content-Type must equal
                    // "application/pdf" exactly, or the first Content-Disposition must contain
                    // ".pdf". Errors are logged and count as not PDF. The client is shut down in
                    // finally, so each task instance makes one request.
                    HttpResponse response = client.execute(new HttpHead(URI.create(url)));
                    Header[] contentTypeHeaders = response.getHeaders("Content-Type");
                    if (contentTypeHeaders.length > 0 && contentTypeHeaders[0].getValue().equals("application/pdf")) {
                        return true;
                    }

                    Header[] contentDispositionHeaders = response.getHeaders("Content-Disposition");
                    if (contentDispositionHeaders.length > 0 && contentDispositionHeaders[0].getValue().contains(".pdf")) {
                        return true;
                    }

                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }

            return false;
        }

        /**
         * The result is always stored, so a non-PDF link clears an earlier true. For a PDF, the
         * file URL is percent-encoded into a url query parameter after embedded=true. It is also
         * passed as the original address, so the fallbacks open the file, and loading replaces the
         * attached browser.
         */
        protected void onPostExecute(Boolean isPdf) {
            setPdf(isPdf);
            if (isPdf) {
                Uri googleUri = Uri.parse("https://docs.google.com/gview?embedded=true");

                String viewerUrl = googleUri.buildUpon()
                        .appendQueryParameter("url", url)
                        .build()
                        .toString();

                loadWebsite(viewerUrl, url);
            }
        }
    }


}
