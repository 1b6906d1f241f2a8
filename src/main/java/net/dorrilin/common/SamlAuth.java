/*
 * Loads the sign-in URL in a JavaScript-enabled WebView and checks every page as it starts
 * loading. The first page whose path ends with the completion path stops loading and ends the
 * screen, storing the token first if one was given.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The district's single sign-on page. Finishes with RESULT_OK once the token handed back on the
 * ".../api/saml/complete?token=..." page is stored; backing out leaves RESULT_CANCELED.
 */
public class SamlAuth extends PLActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                // Only the path is compared, so host and query don't matter.
                if (path != null && path.endsWith(Api.Paths.SAML_COMPLETE)) {
                    // Loading stops so the completion page itself is never shown.
                    view.stopLoading();
                    String token = uri.getQueryParameter("token");
                    // If the token is missing or empty, the screen still finishes but without
                    // setting a result, so the caller gets the default RESULT_CANCELED.
                    if (PLUtil.validateString(token)) {
                        PLUtil.setAuthToken(token);
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            }
        });
        webView.loadUrl(Api.baseUrl() + Api.Paths.SAML_LOGIN);
    }
}
