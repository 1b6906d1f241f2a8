/*
 * Reaches the home screen of a district without login through the chooser. It then checks the
 * title, the offline banner, the info icon and the info screen, and that opening the screen from a
 * notification clears that notification. An ActivityController keeps the home activity so it can
 * be cycled through stop and restart after the network is taken away. The notification test seeds
 * two active notifications, both in the database and in the notification manager, before starting
 * the screen.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import net.dorrilin.common.model.ActiveNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J7 and J8: the home screen of a district without login, its info screen and base services. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends LaunchSupport {

    @Test
    public void homeScreenShowsOrgOfflineWarningAndInfo() throws Exception {
        ChooseDistrictBase chooser = launch();
        search(chooser, "lake");
        row(chooser, 0).performClick();
        Intent intent = started(chooser, HomeScreenBase.class);
        // The controller keeps hold of the activity so its lifecycle can be driven again after
        // connectivity changes.
        ActivityController<HomeScreenBase> c = Robolectric.buildActivity(HomeScreenBase.class, intent).setup();
        HomeScreenBase home = c.get();
        assertEquals("Lake Unified", home.getTitle().toString());
        assertEquals(View.GONE, home.findViewById(R.id.no_internet).getVisibility());
        ImageView info = (ImageView) home.findViewById(R.id.pl_info);
        assertEquals(R.drawable.mcs_info, shadowOf(info.getDrawable()).getCreatedFromResId()); // not K12

        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline. The banner shows once the activity has gone through
        // pause, stop, restart and resume.
        shadowOf(cm).setActiveNetworkInfo(null);
        c.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_internet).getVisibility());

        info.performClick();
        // Tapping the info icon starts PLInfo. follow opens it as the system would.
        PLInfo plInfo = (PLInfo) follow(started(home, PLInfo.class));
        assertEquals(home.getString(R.string.launch_info), plInfo.getTitle().toString()); // manifest label
        // The version view is itself the TextView, hence id 0.
        assertEquals("Version 1.0", text(plInfo.findViewById(android.R.id.text2), 0));
    }

    @Test
    public void openingFromNotificationClearsIt() throws Exception {
        // Each id gets both a database row and a posted notification, with NEWS as the alert type
        // and the tag.
        for (int id : new int[]{7, 8}) {
            ActiveNotification n = new ActiveNotification();
            n.setAlertType("NEWS");
            n.setNotificationID(id);
            DatabaseUtil.create(n);
            PLApplication.getNotificationManager().notify("NEWS", id, new Notification());
        }
        // Only the notification named by the extra, 7, is cleared. Row 8 and its notification
        // remain.
        follow(new Intent(RuntimeEnvironment.getApplication(), HomeScreenBase.class).putExtra("notificationID", 7));
        assertEquals(1, DatabaseUtil.queryForAll(ActiveNotification.class).size());
        assertEquals(8, DatabaseUtil.queryForAll(ActiveNotification.class).get(0).getNotificationID());
        assertEquals(1, shadowOf(PLApplication.getNotificationManager()).size());
    }
}
