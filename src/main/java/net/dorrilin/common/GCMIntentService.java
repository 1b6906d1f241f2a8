package net.dorrilin.common;

import android.app.Notification;
import android.content.Context;
import android.provider.Settings;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for GCM receivers. It dedupes notifications through a key-to-expiry map stored in
 * settings.
 */
public abstract class GCMIntentService extends GCMBaseIntentService {

    protected final String TAG = getClass().getSimpleName();

    public GCMIntentService() {
        super(Constants.GCM_SENDER_ID);
    }

    /**
     * Add key to the notification cache so if we get a duplicate notification, we will discard it. The notification
     * will expire ten seconds after the caller calls this method.
     *
     * @param key The key that uniquely identifies the notification that is coming in.
     */
    protected void cacheNotification(String key) {
        JSONObject obj = SettingsManager.getJsonObject(Setting.NotificationCache);

        // The expiry is ten seconds from now, in UTC, so it matches the parse in purgeCache.
        DateTime expiration = DateTime.now(DateTimeZone.UTC).plusSeconds(10);

        try {
            if (obj == null) {
                obj = new JSONObject();
            }

            PLLog.verbose(TAG, String.format(Locale.US, "*** Inserting cache item -- %s -- %s", expiration, key));
            // Adding the same key again overwrites it and restarts its ten-second window.
            obj.put(key, DateUtil.formatDateTime(expiration, "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC));

            SettingsManager.setJsonObject(Setting.NotificationCache, obj);

        } catch (JSONException ignored) {
        }
    }

    protected Notification.Builder getDefaultBuilder(Context context) {
        return new Notification.Builder(context)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setSmallIcon(R.mipmap.ic_statusbar_square);
    }

    /**
     * Determines if this notification is a duplicate notification. The JSONObject for Setting.NotificationCache
     * contains each key as a property name with an expiration date as the value. The expiration date is stored as a
     * UTC date string. When that expiration date reaches now, that keypair will be removed from the object
     *
     * @param key The unique identifier to the notification.
     * @return True if this notification is a duplicate, false otherwise
     */
    protected boolean isDuplicateNotification(String key) {
        JSONObject cache = SettingsManager.getJsonObject(Setting.NotificationCache);
        // Expired keys are purged before the lookup, so a key is a duplicate only within its
        // ten-second window.
        boolean changed = purgeCache(cache);
        if (changed) {
            SettingsManager.setJsonObject(Setting.NotificationCache, cache);
        }
        // A missing cache means nothing can be a duplicate.
        return cache != null && cache.has(key);
    }

    @Override
    protected void onError(Context context, String errorId) {
        PLLog.error(TAG, String.format(Locale.US, "*** GCM Error: %s", errorId));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        PLLog.debug(TAG, "*** GCM Unregistered");
    }

    /**
     * Purge all the expired keys from the notification cache
     *
     * @param cache The JSONObject to purge from
     * @return True if one or more keys were purged, false otherwise
     */
    @Contract("null -> false")
    private boolean purgeCache(JSONObject cache) {
        boolean changed = false;

        if (cache != null) {
            // Keys are collected first and removed after the loop, so the object is not changed
            // while its key iterator is in use.
            Set<String> toDelete = new HashSet<>();
            Iterator<String> i = cache.keys();
            // A JSONException aborts the whole purge, so nothing is removed and the method returns
            // false.
            try {
                while (i.hasNext()) {
                    String key = i.next();
                    String value = cache.getString(key);
                    DateTime time = DateUtil.parseDateTime(value, "yyyy-MM-dd HH:mm:ss", DateTimeZone.UTC);
                    PLLog.verbose(TAG, String.format(Locale.US, "*** Checking cache item -- %s -- %s", time, key));
                    if (time.isBeforeNow()) {
                        PLLog.verbose(TAG, "***  -- Purging");
                        toDelete.add(key);
                    }
                }

                if (PLUtil.validateCollection(toDelete)) {
                    for (String key : toDelete) {
                        cache.remove(key);
                    }
                    changed = true;
                }
            } catch (JSONException ignored) {
            }
        }

        return changed;
    }

}
