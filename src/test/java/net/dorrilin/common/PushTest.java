/*
 * Drives push handling end to end: each test builds an intent with a push action and resolves the
 * service that the app's manifest declares for it. It runs that service until the service stops
 * itself, then checks the shadow notification manager and the active-notification rows stored per
 * alert type. The message tests check three things: one notification per type, duplicate bodies
 * dropped without a new row, and a second distinct alert turning the text into a count. Dismissal
 * replays a notification's own delete intent as a broadcast. Registration checks that the token
 * lands in settings and reaches the local server under the district path.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import net.dorrilin.common.model.ActiveNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.concurrent.Callable;

/** J30 and J31: push messages become notifications through the manifest's push service; dismissing one clears it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends LaunchSupport {
    /**
     * Application context used for package-manager lookups, string resources and the dismissal
     * broadcast.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's own notification manager, so size() and getNotification(tag, id) see
     * exactly what the push service posted.
     */
    private final ShadowNotificationManager notifications = shadowOf(PLApplication.getNotificationManager());

    @Before
    public void forgetEarlierMessages() {
        SettingsManager.clearAllSettings(); // the dedupe cache lives in settings, which outlive a test
    }

    /** Delivers the intent to the service the manifest declares for its action, and waits for its worker. */
    private void deliver(Intent intent) throws Exception {
        // A copy gets the package set, so resolution only considers this app's services, while the
        // service itself receives the original intent; if nothing matches, resolveService returns
        // null and the next line throws.
        ResolveInfo info = app.getPackageManager().resolveService(new Intent(intent).setPackage(app.getPackageName()), 0);
        // The class is loaded by the name the manifest gives, so the test follows whichever
        // service is declared rather than naming one.
        Class<? extends Service> c = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        // create() then one startCommand (flags 0, start id 1) stands in for the system starting
        // the service for this single intent.
        final ServiceController<? extends Service> service = Robolectric.buildService(c, intent).create().startCommand(0, 1);
        // The service finishes by calling stopSelf, so waiting for that makes every assertion
        // after deliver see its completed work.
        await("the push service", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
        // Destroying the instance makes the next delivery build a fresh service.
        service.destroy();
    }

    private void message(String type, String body) throws Exception {
        // Every message uses account 501; only the alert type and body vary between calls.
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("alertType", type).putExtra("alertBody", body).putExtra("accountID", "501"));
    }

    /**
     * Counts the stored active-notification records of one type, which is what a dismissal
     * deletes.
     */
    private static int rows(String type) {
        return DatabaseUtil.getActiveNotifications(type).size();
    }

    @Test
    public void messagePostsOneNotificationPerTypeAndDropsDuplicates() throws Exception {
        message("ClassGradeUpdate", "Math: B+");
        assertEquals(1, notifications.size());
        // The notification is found by tag equal to the alert type and id 105.
        Notification n = notifications.getNotification("ClassGradeUpdate", 105);
        assertEquals("Math: B+", shadowOf(n).getContentText().toString());
        assertEquals("alerts", n.getChannelId());
        // The tap intent opens ChooseDistrict and carries the same notification id.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChooseDistrict.class.getName(), open.getComponent().getClassName());
        assertEquals(105, open.getIntExtra("notificationID", 0));
        // The delete intent carries the id too, which is how the clear receiver knows which
        // records to remove.
        Intent cleared = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(NotificationClearedReceiver.ACTION_CLEARED, cleared.getAction());
        assertEquals(105, cleared.getIntExtra("notificationID", 0));
        assertEquals(1, rows("ClassGradeUpdate"));

        // Cancelling first means a size of 0 below proves the duplicate posted nothing, rather
        // than reposting over the same tag and id.
        PLApplication.getNotificationManager().cancelAll(); // a duplicate within 10 s posts nothing
        message("ClassGradeUpdate", "Math: B+");
        assertEquals(0, notifications.size());
        // The row count stays at 1, so the duplicate was not stored either.
        assertEquals(1, rows("ClassGradeUpdate"));

        message("ClassGradeUpdate", "Art: A"); // a second alert of the type counts both
        assertEquals(2, rows("ClassGradeUpdate"));
        // Under the same tag and id, the text is now the multiple-alerts string filled with the
        // count 2 and this type's description, replacing "Math: B+".
        assertEquals(app.getString(R.string.multiple_alerts_body, 2, app.getString(R.string.alert_description_class_grade_update)),
                shadowOf(notifications.getNotification("ClassGradeUpdate", 105)).getContentText().toString());
    }

    @Test
    public void dismissingANotificationDeletesItsRecordsOnly() throws Exception {
        message("ClassGradeUpdate", "Math: B+");
        message("NewMessage", "Field trip");
        Notification n = notifications.getNotification("ClassGradeUpdate", 105);
        // Sending the saved delete intent mimics the system's broadcast when the user swipes the
        // notification away.
        app.sendBroadcast(shadowOf(n.deleteIntent).getSavedIntent());
        // Runs the broadcast receiver, which is dispatched on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows("ClassGradeUpdate"));
        assertNull(notifications.getNotification("ClassGradeUpdate", 105));
        // The other type's row and notification survive, so clearing is scoped to the dismissed
        // type.
        assertEquals(1, rows("NewMessage"));
        assertEquals(1, notifications.size());
    }

    @Test
    public void registrationStoresTheTokenAndSendsItToTheDistrict() throws Exception {
        // Points the app at the local server under the "north" district, whose received tokens
        // pushTokens("north") reads back.
        PLUtil.setVirtualHost(server.url() + "/d/north");
        // Registration uses a different action on the same delivery path, carrying the new token
        // in registration_id.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-1"));
        assertEquals("device-1", SettingsManager.getString(Setting.GcmToken, null));
        assertEquals(Collections.singletonList("device-1"), server.pushTokens("north"));
    }
}
