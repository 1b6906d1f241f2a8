/*
 * Base activity that tracks an activity's background work so onDestroy can cancel it. It tracks
 * AsyncTasks, Volley requests, URL downloads keyed by URL, and the cache keys of bitmaps being
 * loaded. It also sets a styled title from the intent or the manifest label, maps the home button
 * to back, and reports start and stop to analytics. It stores the last-use time on start and pause
 * and asks for logout on start when auto-logout applies. Subclasses hook in through the empty
 * directoryLoaded and organizationsLoaded methods and the getAnalyticsViewTitle override.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.FontUtil;
import net.dorrilin.common.util.TypefaceSpan;
import net.dorrilin.common.util.VolleyListener;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class PLActivity extends FragmentActivity implements DownloadUrlAsyncTaskListener, Organization.OrganizationsLoadedCallback {
    protected final String TAG = getClass().getSimpleName();

    /**
     * At most one task per URL; entries leave through onDownloadUrlComplete,
     * onDownloadUrlCancelled or onDestroy.
     */
    protected Map<String, DownloadUrlAsyncTask> downloadTaskMap = new HashMap<>();
    /**
     * Holds keys built by PLBitmapCache.cacheKey, not raw URLs, so bitmapLoaded removes an entry
     * only when given an equal key string.
     */
    protected Set<String> loadingBitmapUrls = new HashSet<String>();

    protected Menu action_menu;

    protected boolean loadingOrgs = false;

    /**
     * Both lists stay null until the first add; every reader checks for null.
     */
    private List<AsyncTask> asyncTasks;
    private List<Request> volleyRequests;

    /**
     * A null task is ignored rather than stored.
     */
    protected void addTask(AsyncTask task) {
        if (task != null) {
            if (asyncTasks == null) {
                asyncTasks = new ArrayList<>();
            }
            asyncTasks.add(task);
        }
    }

    public void addVolleyRequest(Request req) {
        if (req != null) {
            if (volleyRequests == null) {
                volleyRequests = new ArrayList<>();
            }
            volleyRequests.add(req);
        }
    }

    public void bitmapLoaded(String bitmapUrl) {
        loadingBitmapUrls.remove(bitmapUrl);
    }

    protected void directoryLoaded(Directory directory) {

    }

    /**
     * Downloads start at once and are cancelable.
     */
    public void downloadUrl(String url, boolean showProgressDialog) {
        downloadUrl(url, showProgressDialog, true, true);
    }

    /**
     * A URL already in the map returns its existing task and ignores the new flags. With startNow
     * false the task is registered but not executed, so the caller must call execute() or it stays
     * in the map until onDestroy. The activity is passed twice, as context and as the listener
     * that removes the entry on completion.
     */
    public DownloadUrlAsyncTask downloadUrl(String url, boolean showProgressDialog, boolean cancelable, boolean startNow) {
        DownloadUrlAsyncTask downloadUrlAsyncTask = null;
        if (downloadTaskMap.containsKey(url)) {
            downloadUrlAsyncTask = downloadTaskMap.get(url);
        }
        else {
            downloadUrlAsyncTask =  new DownloadUrlAsyncTask(url, this, this, showProgressDialog, cancelable);
            downloadTaskMap.put(url, downloadUrlAsyncTask);
            if (startNow) {
                downloadUrlAsyncTask.execute();
            }
        }
        return downloadUrlAsyncTask;
    }

    protected String getAnalyticsViewTitle() {
        return getTitle().toString();
    }

    protected void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * The key is recorded before the load starts so onDestroy can cancel its callbacks even if it
     * is still running.
     */
    protected PLUtil.LoadBitmapTask loadBitmap(String bitmapUrl, int maxWidth, int maxHeight, PLUtil.BitmapLoadedCallback callback) {
        loadingBitmapUrls.add(PLBitmapCache.cacheKey(bitmapUrl, maxWidth, maxHeight));
        return PLUtil.loadBitmap(bitmapUrl, maxWidth, maxHeight, callback, this);
    }

    /**
     * Uses the stored directory only when its timestamp is not stale. A stale entry or a missing
     * row falls through to the network.
     */
    protected void loadDirectory(final int directoryID) {
        Directory directory = null;
        if (!PLUtil.isResourceStale(PLUtil.Resource.DIRECTORY, directoryID)) {
            directory = DatabaseUtil.queryForId(Directory.class, directoryID);
        }
        if (directory == null) {
            Api.DirectoryGet(directoryID, new VolleyListener<JSONObject>(this) {
                @Override
                public void onErrorResponse(VolleyError err) {
                    super.onErrorResponse(err);
                    showError(getString(R.string.unable_to_retrieve, "directory information"));
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);

                    Directory directory = Directory.fromJSON(response);
                    // The update time is recorded only if the save succeeded, so a failed save
                    // leaves the data stale and the next call fetches again.
                    if (DatabaseUtil.createOrUpdate(directory)) {
                        PLUtil.setUpdatedTime(PLUtil.Resource.DIRECTORY, directoryID);
                    }
                    // Runs whether or not the save succeeded.
                    directoryLoaded(directory);
                }
            });
        }
        else {
            directoryLoaded(directory);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLLog.verbose(this, "onCreate");

        // Sets the title before the action bar is configured; see setTitleFromIntent for the order
        // of sources.
        setTitleFromIntent();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // check if we have an ID in the intent
        if (getIntent().hasExtra("notificationID")) {
            // The default 0 is never used, because hasExtra was checked first.
            ActiveNotification.deleteNotificationsWithID(getIntent().getIntExtra("notificationID", 0));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so subclasses can reach menu items later.
        action_menu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PLLog.verbose(this, "onDestroy");
        if (asyncTasks != null) {
            for (AsyncTask task : asyncTasks) {
                if (task != null) {
                    // false lets a running task finish its background work, but it is marked
                    // cancelled.
                    task.cancel(false);
                }
            }
        }
        if (volleyRequests != null) {
            for (Request req : volleyRequests) {
                req.cancel();
            }
        }
        // Removing through the iterator empties the map while looping without a
        // ConcurrentModificationException. cancel(true) may interrupt running downloads.
        for (Iterator<Map.Entry<String, DownloadUrlAsyncTask>> it = downloadTaskMap.entrySet().iterator(); it.hasNext(); ){
            Map.Entry<String, DownloadUrlAsyncTask> entry = it.next();
            DownloadUrlAsyncTask downloadUrlAsyncTask = entry.getValue();
            downloadUrlAsyncTask.cancel(true);
            it.remove();
        }
        for (String url : loadingBitmapUrls) {
            // Only the callbacks of a shared bitmap task are cancelled, looked up by the same key
            // used in loadBitmap.
            PLUtil.LoadBitmapTask loadBitmapTask = PLUtil.loadBitmapTasks.get(url);
            if (loadBitmapTask != null) {
                loadBitmapTask.cancelAllCallbacks();
            }
        }
    }

    @Override
    public void onDownloadUrlCancelled(String url) {
        // Freeing the URL lets a later downloadUrl call create a new task.
        downloadTaskMap.remove(url);
    }

    @Override
    public void onDownloadUrlComplete(String url, boolean success) {
        downloadTaskMap.remove(url);
    }

    @Override
    public void onDownloadUrlProgress(String url, Long bytesDownloaded, Long totalBytes) {}

    public void onHomePressed() {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Only the home button is handled; returning false for anything else lets the
            // framework pass the item on.
            case android.R.id.home:
                onHomePressed();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        PLLog.verbose(this, "onPause");
        // Both pause and start write the last-use time.
        SettingsManager.setDateTime(Setting.AppLastUseTime, DateTime.now());
    }

    @Override
    protected void onResume() {
        PLLog.verbose(this, "onResume");
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        PLLog.verbose(this, "onPostResume");
        super.onPostResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PLLog.verbose(this, "onStart");
        GoogleAnalytics.getInstance(PLApplication.getContext()).reportActivityStart(this);

        PLUtil.analyticsSendView(getAnalyticsViewTitle());

        // if autologout is turned on, check to see if we should log out due to inactivity
        if (PLUtil.shouldAutoLogout()) {
            PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
        }

        SettingsManager.setDateTime(Setting.AppLastUseTime, DateTime.now());
    }

    @Override
    protected void onStop() {
        super.onStop();
        PLLog.verbose(this, "onStop");
        GoogleAnalytics.getInstance(PLApplication.getContext()).reportActivityStop(this);
    }

    /**
     * Does nothing if no task was ever added.
     */
    protected void removeTask(AsyncTask task) {
        if (asyncTasks != null) {
            asyncTasks.remove(task);
        }
    }

    public void removeVolleyRequest(Request req) {
        if (volleyRequests != null) {
            volleyRequests.remove(req);
        }
    }

    @Override
    public void organizationsLoaded(@Nullable List<Organization> orgs) {

    }

    public void setEmptyText(@StringRes int resID) {
        setEmptyText(getString(resID));
    }

    public void setEmptyText(CharSequence htmlString) {
        TextView empty = (TextView) findViewById(android.R.id.empty);
        if (empty != null) {
            empty.setText(htmlString);
        }
    }

    public void setLogo(@DrawableRes int resID) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setLogo(resID);
        }
    }

    @Override
    public void setTitle(@Nullable CharSequence title) {
        // A null title is ignored and leaves the current title as it was.
        if (title != null) {
            // Set font and size
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(FontUtil.actionbarTitleFont()), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The size is in dip because the second argument is true, so the title is 24dp on any
            // screen density.
            s.setSpan(new AbsoluteSizeSpan(24, true), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setTitle(s);
        }
    }

    public void setTitleFromButton(String keyV) {
        setTitleFromButton(keyV, false);
    }

    public void setTitleFromButton(String keyV, boolean force) {
        // A title from the intent wins unless force is true.
        if (!force && getIntent().hasExtra("title")) return;
        String title = SettingsManager.getStringV(Setting.ButtonTitleV, keyV, null);
        // Only a title that passes validateString is applied; otherwise the current title stays.
        if (PLUtil.validateString(title)) {
            PLLog.debug(TAG, String.format(Locale.US, "Setting activity title from home screen button (%s): %s", keyV, title));
            setTitle(title);
        }
    }

    /**
     * The order of sources is the intent's "title" extra, then the manifest's literal label, then
     * its label resource. If none is set the title is left alone.
     */
    public void setTitleFromIntent() {
        if (getIntent().hasExtra("title")) {
            setTitle(getIntent().getStringExtra("title"));
        }
        else {
            try {
                PackageManager pm = getPackageManager();

                ActivityInfo ai = pm.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                if (ai.nonLocalizedLabel != null) {
                    setTitle(ai.nonLocalizedLabel);
                }
                else if (ai.labelRes != 0) {
                    // Activity.setTitle(int) resolves the text and calls setTitle(CharSequence),
                    // so the styling override applies here too.
                    setTitle(ai.labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                PLLog.error("Error fetching activity info", e);
            }
        }
    }

    protected void showActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    protected void showError(String message) {
        // When offline, the network-required message replaces the given message.
        if (PLUtil.isNetworkOn()) {
            PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
        }
        else {
            PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error).setMessage(getString(R.string.network_required)).setNeutralButton(android.R.string.ok, null).show();
        }
    }

    /**
     * A ViewSwitcher with id switcher is tried first, with child 0 as the loading view. Otherwise
     * a ViewFlipper with id flipper is used, where child 1 is the loading view. For example,
     * show=true picks switcher child 0 but flipper child 1. With neither view present nothing
     * happens.
     */
    public void showLoading(boolean show) {
        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
        if (switcher != null) {
            switcher.setDisplayedChild(show ? 0 : 1);
            return;
        }

        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.flipper);
        if (flipper != null) {
            flipper.setDisplayedChild(show ? 1 : 0);
        }
    }
}
