/*
 * Listens for the "notification cleared" action and deletes the stored ActiveNotification entries
 * that match the intent's notificationID. Any other action is ignored.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dorrilin.common.model.ActiveNotification;

public class NotificationClearedReceiver extends BroadcastReceiver {

    public static final String ACTION_CLEARED = "net.dorrilin.common.action.NotificationCleared";

    public static final String TAG = NotificationClearedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case ACTION_CLEARED:
                notificationCleared(intent);
                break;
        }
    }

    private void notificationCleared(Intent intent) {
        // A missing "notificationID" extra is read as 0.
        ActiveNotification.deleteNotificationsWithID(intent.getIntExtra("notificationID", 0));
    }
}
