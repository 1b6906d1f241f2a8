/*
 * Application class that sets up shared services once at startup and exposes them through static
 * getters. onCreate starts crash reporting, stores the application context, opens the ORMLite Data
 * helper and resets the database on upgrade. It also attaches host, user and commit keys to crash
 * reports and loads the fonts. The analytics tracker is created lazily on first request.
 */
package net.dorrilin.common;

import android.app.NotificationManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.innovattic.font.TypefaceManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import io.fabric.sdk.android.Fabric;

import net.dorrilin.common.model.Data;

public class PLApplication extends MultiDexApplication {

    /**
     * Null until onCreate runs; getContext and getNotificationManager depend on it.
     */
    private static Context appContext;
    private static Data db;
    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        appContext = getApplicationContext();
        db = OpenHelperManager.getHelper(appContext, Data.class);
        // Runs after the helper is opened.
        Data.resetDatabaseOnUpgrade();

        // Set Crashlytics custom keys and user id
        Crashlytics.setString("virtual_host", PLUtil.getVirtualHost());
        Crashlytics.setUserIdentifier(PLUtil.getLoginID());
        String commit = getString(R.string.git_commit);
        // The crash key gets the string "null" when the resource has no value.
        if (commit == null) {
            commit = "null";
        }
        Crashlytics.setString("commit", commit);

        TypefaceManager.initialize(appContext, R.xml.fonts);
    }

    public static Context getContext() {
        return appContext;
    }
    public static Data getHelper() {
        return db;
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static Tracker getTracker() {
        // Built on the first call and reused afterwards.
        if (tracker == null) {
            GoogleAnalytics instance = GoogleAnalytics.getInstance(appContext);
            tracker = instance.newTracker(R.xml.analytics);
        }
        return tracker;
    }
}
