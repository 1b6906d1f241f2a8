/*
 * Shows the address from the "url" intent extra in a WebViewFragment, while a FileLauncher on a
 * pooled async task decides whether that address is a file for another app. onCreate adds the
 * fragment to a FrameLayout root and then starts the launcher. The launcher's callback does one of
 * three things: it keeps the page as a plain URL, reloads it through the Google Docs viewer, or
 * starts the external intent and finishes. Pause, resume, back and menu events are passed to the
 * fragment, and onDestroy cancels the launcher if it is still running.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CustomLink extends PLActivity
{
    protected WebViewFragment mWebViewFragment;
    private FileLauncher launcher;

    @Override
    public void onPause()
    {
        if (mWebViewFragment != null)
        {
            mWebViewFragment.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (mWebViewFragment != null)
        {
            mWebViewFragment.unpause();
        }
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // The fragment handles the back press first; the activity closes only when the fragment
        // returns false.
        if (!mWebViewFragment.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = new Bundle();
        final String url = getIntent().getStringExtra("url");

        args.putString("address", url);
        args.putBoolean("refresh", true);
        mWebViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);

        FrameLayout root = new FrameLayout(this);
        // The id must be set before the transaction below, because add(R.id.root, ...) looks up
        // its container by this id.
        root.setId(R.id.root);
        setContentView(root);
        getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();

        // This only shows an error; the fragment and the launcher still start without a network.
        if (!PLUtil.isNetworkOn())
        {
            showError(getString(R.string.network_required));
        }

        // Defaults to true when the extra is absent, so callers must pass false explicitly to keep
        // files inside this activity.
        final boolean launchExternalIntent = getIntent().getBooleanExtra("launchExternalIntent", true);
        launcher = new FileLauncher(url, this, new FileLauncher.FileLauncherCallback()
        {
            private boolean openInGoogleDocs()
            {
                // Marks the fragment as showing a PDF and replaces its page with the viewer
                // address built from the original url.
                mWebViewFragment.setPdf(true);
                mWebViewFragment.loadWebsite(getGoogleDocViewerUrl(url));
                return true;
            }

            private boolean openRegularUrl()
            {
                // Nothing new is loaded: the fragment already has the address from its "address"
                // argument, so only the pdf flag is cleared.
                mWebViewFragment.setPdf(false);
                return true;
            }

            @Override
            public void noFileTypeHandlerFound()
            {
                openRegularUrl();
            }

            @Override
            public boolean noPotentialActivities()
            {
                return openInGoogleDocs();
            }

            @Override
            public boolean launchFile(@NonNull String url, @Nullable File localFile, @NonNull Intent launchIntent)
            {
                // When external launching is allowed, the other app takes over and finish()
                // removes this activity; otherwise the file is shown through the Google Docs
                // viewer, even though a handler exists.
                if (launchExternalIntent)
                {
                    startActivity(launchIntent);
                    finish();
                }
                else
                {
                    openInGoogleDocs();
                }
                return true;
            }
        });
        PLUtil.executePooledAsyncTask(launcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Keeps the menu in the inherited action_menu field before the fragment adds its own
        // items.
        action_menu = menu;
        mWebViewFragment.onCreateOptionsMenu(menu, getMenuInflater());
        return true;
    }

    @Override
    protected void onDestroy()
    {

        // The launcher is cancelled only while RUNNING; cancel(true) also interrupts its worker
        // thread.
        if (launcher != null && launcher.getStatus() == AsyncTask.Status.RUNNING)
        {
            launcher.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        if (item.getItemId() == android.R.id.home)
        {
            // The Up arrow calls super.onBackPressed directly and skips
            // mWebViewFragment.onBackPressed, so it always leaves the activity.
            super.onBackPressed();
            handled = true;
        }
        else
        {
            // The fragment gets the item first; the activity's handling runs only if the fragment
            // returns false.
            handled = mWebViewFragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * @param url The address to load
     * @return A url for loading a url in Google doc's doc viewer
     */
    public static String getGoogleDocViewerUrl(@NonNull String url)
    {
        String ret = "https://docs.google.com/viewer?embedded=true&url=";
        try
        {
            ret += URLEncoder.encode(url, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            PLLog.error("", e);
            ret += url;
        }
        return ret;
    }
}
