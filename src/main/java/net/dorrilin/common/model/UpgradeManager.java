package net.dorrilin.common.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

/**
 * Resets the locally stored data once after the app's version changes, so nothing cached by an
 * older version is shown. The last seen version code is kept in its own preferences file.
 */
public class UpgradeManager {

    private static final String PREFS = "upgrade_manager";
    private static final String KEY_VERSION = "lastVersionCode";

    public UpgradeManager() {
    }

    /** Empties the tables and the refresh times when the version code differs from the last run. */
    public void upgrade() {
        Context context = PLApplication.getContext();
        int version;
        try {
            // On failure nothing is cleared and the stored version is left as it was.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PLLog.error("Error reading the app version", e);
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // -1 stands for no stored value, so a first run also clears the data.
        int lastVersion = prefs.getInt(KEY_VERSION, -1);
        if (lastVersion != version) {
            PLLog.info("UpgradeManager", "App version changed from " + lastVersion + " to " + version + "; resetting local data.");
            DatabaseUtil.clearDatabase();
            PLUtil.clearUpdatedTimes();
            // The new version is written only after clearing, so a crash while clearing repeats
            // the reset on the next start. apply() writes in the background.
            prefs.edit().putInt(KEY_VERSION, version).apply();
        }
    }
}
