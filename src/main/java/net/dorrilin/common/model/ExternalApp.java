/*
 * Stores external app links as ORMLite rows and opens them on the device. lookupOrCreate parses
 * server JSON and loads the row with the same externalAppID inside a DatabaseUtil.executeBlock. It
 * copies every field from the JSON onto a new or existing object, saves it, and returns it; it
 * returns null on a parse error or when the block yields nothing. The static launch helpers chain
 * that lookup into the instance launch, which tries the installed package, then the store, then a
 * web address, and finally shows an error dialog.
 */
package net.dorrilin.common.model;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
@DatabaseTable(tableName = "ExternalApp")
public class ExternalApp {

    /**
     * The primary key, taken from externalAppID; lookups and saves find the row by this key.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    @DatabaseField
    private String name;

    @DatabaseField()
    private String mobileUrl;

    /**
     * Holds an Android package name read from androidIntent, not an Intent. launch resolves it
     * through the PackageManager and builds store links from it.
     */
    @DatabaseField()
    private String intent;

    @DatabaseField()
    private String storeUrl;

    @Override
    public String toString() {
        return String.format("<ExternalApp:%s>", id);
    }

    /**
     * A string that is not valid JSON is logged and yields null without touching the database.
     */
    @Nullable
    public static ExternalApp lookupOrCreate(String jString) {
        ExternalApp app = null;
        try {
            JSONObject jApp = new JSONObject(jString);
            app = lookupOrCreate(jApp);
        } catch (JSONException e) {
            PLLog.error("Error parsing external app json", e);
        }
        return app;
    }

    @Nullable
    public static ExternalApp lookupOrCreate(final JSONObject jApp) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<ExternalApp>() {
            @Nullable
            @Override
            public ExternalApp databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<ExternalApp, Integer> dao = db.getExternalApps();

                // A missing externalAppID reads as 0, so all such JSON maps onto the row whose id
                // is 0.
                int appId = jApp.optInt("externalAppID");
                ExternalApp app = dao.queryForId(appId);

                if (app == null) {
                    app = fromJSON(jApp);
                } else {
                    app.updateFromJSON(jApp);
                }
                // Saves the merged object, then reloads it so the returned instance matches what
                // the table holds.
                dao.createOrUpdate(app);
                dao.refresh(app);
                return app;
            }
        });
    }

    /**
     * Returns true whenever the lookup produced an app; the result does not say whether an
     * activity actually started.
     */
    public static boolean launch(String jString, Context activity) {
        ExternalApp app = lookupOrCreate(jString);
        if (app != null) {
            app.launch(activity);
            return true;
        }
        return false;
    }

    public static boolean launch(JSONObject jApp, Context activity) {
        ExternalApp app = lookupOrCreate(jApp);
        if (app != null) {
            app.launch(activity);
            return true;
        }
        return false;
    }

    /**
     * Only the first non-empty target among intent, storeUrl and mobileUrl is used. For example,
     * an app with a package name and a storeUrl never opens storeUrl, even when the package isn't
     * installed.
     */
    public void launch(Context context) {
         // Launch by package name if it's installed, otherwise fall back to a store link or the mobile url

        PLLog.debug("Launching app " + name);

        if (intent != null && intent.length() > 0) {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(intent);

            if (launchIntent != null) {
                context.startActivity(launchIntent);
            } else {
                try {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent));
                    // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this
                    // store activity.
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(storeIntent);
                } catch (ActivityNotFoundException e) {
                    // If no app handles the market: scheme, the same package is opened as a store
                    // web page over https.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + intent));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(marketIntent);
                }
            }
        } else if (storeUrl != null && storeUrl.length() > 0) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            context.startActivity(i);
        } else if (mobileUrl != null && mobileUrl.length() > 0) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mobileUrl));
            context.startActivity(i);
        } else {
            // fallback to an error dialog if we can't launch it
            AlertDialog.Builder builder = PLUtil.getAlertDialogBuilder(context);
            builder.setTitle(R.string.cannot_launch_external_app_title);
            builder.setMessage(context.getString(R.string.cannot_launch_external_app_message, name));
            builder.setNeutralButton(context.getString(R.string.ok), null);
            builder.show();
        }
    }

    private static ExternalApp fromJSON(JSONObject jApp) {
        ExternalApp app = new ExternalApp();
        app.updateFromJSON(jApp);
        return app;
    }
    /**
     * Overwrites every field from the JSON. Missing keys become 0 or an empty string, and launch
     * treats an empty string as absent because it fails the length check.
     */
    private void updateFromJSON(JSONObject jApp) {
        id = jApp.optInt("externalAppID");
        name = jApp.optString("name");
        mobileUrl = jApp.optString("mobileUrl");
        intent = jApp.optString("androidIntent");
        storeUrl = jApp.optString("androidStoreUrl");
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public String getStoreUrl(String androidStoreUrl) {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }
}
