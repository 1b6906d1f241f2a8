/*
 * Each push message is turned into a stored ActiveNotification row and a notification. Its three
 * extras are joined into a key, and a key already cached is dropped. The alert type gives a tag
 * and ID shared by all alerts of that type, so a new alert replaces the last one of its type and
 * shows a count once more than one is active. onRegistered stores the push token and then sends it
 * to the server.
 */
package net.dorrilin.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The app's push service: a message (extras alertType, alertBody, accountID) is posted as a
 * notification tagged with its alert type and recorded as an ActiveNotification until it is
 * opened or dismissed.
 */
public class PushIntentService extends GCMIntentService {
    private static final String CHANNEL_ID = "alerts";

    @Override
    protected void onMessage(Context context, Intent intent) {
        String type = intent.getStringExtra("alertType");
        String body = intent.getStringExtra("alertBody");
        String accountID = intent.getStringExtra("accountID");

        // For example "Grades|42|New grade". Concatenation turns a missing extra into "null", so
        // messages missing the same extras still compare equal.
        String key = type + "|" + accountID + "|" + body;
        if (isDuplicateNotification(key)) {
            PLLog.debug(TAG, "*** Duplicate notification discarded: " + key);
            return;
        }
        // The key is cached before anything is posted, so a repeat that arrives during this work
        // is already discarded.
        cacheNotification(key);

        AlertTrigger.AlertType alertType = AlertTrigger.AlertType.fromString(type);
        // Every alert of one type gets this same ID; together with the type-name tag used below,
        // it makes each post replace the previous notification of that type.
        int notificationID = alertType.notificationID();

        ActiveNotification active = new ActiveNotification();
        active.setAccountID(accountID);
        active.setAlertBody(body);
        active.setAlertType(alertType.name());
        active.setNotificationID(notificationID);
        active.setWhen(DateTime.now());
        // The row is created before the count below, so the count includes this alert.
        DatabaseUtil.create(active);

        // Alerts of one type share one notification (except the emergency ones), which then
        // counts them.
        int count = DatabaseUtil.getActiveNotifications(alertType.name()).size();
        // For example, three active Grades rows give the multiple-alerts text for 3; a single
        // alert, or any OrgStatusChange, shows its own body.
        String text = count > 1 && alertType != AlertTrigger.AlertType.OrgStatusChange
                ? alertType.multipleAlertsTickerText(context, count) : body;

        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The extra tells the launched screen which notification was opened.
        open.putExtra("notificationID", notificationID);
        // setPackage keeps the dismissal broadcast inside this app.
        Intent cleared = new Intent(NotificationClearedReceiver.ACTION_CLEARED)
                .setPackage(context.getPackageName())
                .putExtra("notificationID", notificationID);
        // FLAG_UPDATE_CURRENT makes a pending intent reused under the same request code carry the
        // new extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        Notification.Builder builder = getDefaultBuilder(context);
        // Since Android 8 a notification shows only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every message; creating a channel whose ID already exists doesn't reset
            // the user's settings for it.
            PLApplication.getNotificationManager().createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        PLApplication.getNotificationManager().notify(alertType.name(), notificationID, builder
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(PendingIntent.getActivity(context, notificationID, open, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, notificationID, cleared, flags))
                .build());
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        PLLog.debug(TAG, "*** GCM Registered");
        // The token is stored before the server call, so it is kept even when the post fails.
        SettingsManager.setString(Setting.GcmToken, registrationId);
        // getOrNull blocks until the reply comes; null means the request failed, which is only
        // logged.
        if (Api.PushTokenPost(registrationId, new VolleyFuture<JSONObject>()).getOrNull() == null) {
            PLLog.error(TAG, "*** Could not register the push token with the server");
        }
    }
}
