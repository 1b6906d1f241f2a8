/*
 * Drives the district chooser against the stub server that LaunchSupport starts. It covers typed
 * and location searches, the flipper's start, results, empty, loading and error states, expanding
 * a district into its schools, and where choosing a school leads. Each test launches the
 * manifest's launcher activity, types or taps, then waits through search, row, started or dialog
 * while the paused main looper is idled. Stopping the server mid-test turns the next request into
 * a failure, which is how the error paths are reached, and startServer brings the same data back.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** J1-J4 and F1: finding and choosing a district on the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ChooseDistrictTest extends LaunchSupport {

    @Test
    public void typedSearchShowsResultsOrEmptyText() throws Exception {
        ChooseDistrictBase a = launch();
        a.searchField.setText("La");
        assertEquals(3, a.viewFlipper.getDisplayedChild()); // loading while the debounce runs
        search(a, "Lake");
        // Flipper child 1 holds the result list. The single match for Lake fills both lines of the
        // first row, with the district name on top and its place below.
        assertEquals(1, a.viewFlipper.getDisplayedChild());
        assertEquals("Lake Unified", text(row(a, 0), android.R.id.text1));
        assertEquals("Lakeside, WA", text(row(a, 0), android.R.id.text2));
        assertEquals(1, a.getAdapter().getItemCount());

        search(a, "zz");
        assertEquals(2, a.viewFlipper.getDisplayedChild());
        // Child 2 is the empty view. Its text says why it is empty.
        assertEquals(a.getString(R.string.No_results), a.emptyTextView.getText().toString());

        a.searchField.setText("z"); // too short: the start image again, no search
        assertEquals(0, a.viewFlipper.getDisplayedChild());

        server.stop(); // a failed search ends the loading view with an error
        search(a, "Lake");
        // The failure reuses the empty view's text instead of a dialog. So the check reads
        // emptyTextView, while the location path below reports through a dialog.
        assertEquals(a.getString(R.string.error_occurred), a.emptyTextView.getText().toString());
    }

    @Test
    public void locationSearchFindsNearbyDistrictsOrShowsError() throws Exception {
        // The feature and the coarse permission are set on the application's shadows before
        // launch, so they already hold when the activity is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        final ChooseDistrictBase a = launch();
        LocationManager lm = a.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-122.7);

        // This check is shared by both waits below: results are in once the flipper shows child 1.
        Callable<Boolean> results = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.viewFlipper.getDisplayedChild() == 1;
            }
        };
        // The menu item is turned on first, then the shadow LocationManager delivers the fix at
        // 45.5, -122.7, which yields exactly one district.
        shadowOf(a).clickMenuItem(R.id.menu_local);
        shadowOf(lm).simulateLocation(here);
        await("location results", results);
        assertEquals("North Valley District", text(row(a, 0), android.R.id.text1));
        assertEquals(1, a.getAdapter().getItemCount());

        shadowOf(a).clickMenuItem(R.id.menu_local); // off
        // Turning location search off returns the flipper to the start image, child 0.
        assertEquals(0, a.viewFlipper.getDisplayedChild());
        server.stop();
        shadowOf(a).clickMenuItem(R.id.menu_local);
        shadowOf(lm).simulateLocation(here);
        // With the server stopped, the nearby lookup ends in a location_error dialog, which
        // message() dismisses. The menu item is left unchecked, so the next tap turns the search
        // on again.
        assertEquals(a.getString(R.string.location_error), message(dialog()));
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.menu_local).isChecked());

        startServer("/launch-data.json"); // a tap after the error searches again
        shadowOf(a).clickMenuItem(R.id.menu_local);
        shadowOf(lm).simulateLocation(here);
        await("location results again", results);
    }

    @Test
    public void districtExpandsIntoSchoolsAndBack() throws Exception {
        ChooseDistrictBase a = launch();
        search(a, "north");
        // Tapping a district row replaces the list with its schools plus a trailing catch-all row.
        // Those rows are plain text views, hence id 0 in text().
        row(a, 0).performClick();
        assertEquals("Pine Elementary", text(row(a, 0), 0));
        assertEquals(a.getString(R.string.all_other_schools_in_district), text(row(a, 1), 0));
        assertEquals(View.GONE, a.searchField.getVisibility());

        // Back first collapses the school list back to the district results, leaving the activity
        // running with the search field shown again.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("North Valley District", text(row(a, 0), android.R.id.text1));
        assertEquals(View.VISIBLE, a.searchField.getVisibility());
    }

    @Test
    public void chosenSchoolGoesToLoginOrHomeAsTheDistrictRequires() throws Exception {
        ChooseDistrictBase a = launch();
        search(a, "pine");
        row(a, 0).performClick();
        // Pine Elementary's district requires a login, so Login starts while the chooser stays
        // open. The district's virtual host under the server URL, its name and its SAML flag are
        // already stored by then.
        started(a, Login.class);
        assertEquals(server.url() + "/d/north", PLUtil.getVirtualHost());
        assertEquals("North Valley District", PLUtil.getOrgName());
        assertTrue(SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false));
        assertFalse(a.isFinishing());

        // the vh: entry takes any virtual host; this district needs no login
        a = launch();
        // Everything after the vh: prefix is taken as the virtual host, here the server's /d/lake
        // path.
        search(a, "vh:" + server.url() + "/d/lake");
        row(a, 0).performClick();
        started(a, HomeScreenBase.class);
        assertEquals("Lake Unified", PLUtil.getOrgName());
        // Without a login step the chooser finishes once the home screen is started.
        assertTrue(a.isFinishing());
    }

    @Test
    public void unreachableUnsubscribedAndMoreRows() throws Exception {
        ChooseDistrictBase a = launch();
        search(a, "district");
        // The search for district gives two district rows and a third more-matches row.
        assertEquals(3, a.getAdapter().getItemCount());
        assertEquals(a.getString(R.string.more_matches), text(row(a, 2), android.R.id.text1));
        row(a, 2).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // F1: not the not-subscribed error
        // Tapping the more-matches row neither shows a dialog nor starts another screen.
        assertNull(shadowOf(a).getNextStartedActivity());

        search(a, "hill");
        row(a, 0).performClick();
        // A district without a subscription answers the tap with the not-subscribed dialog.
        assertEquals(a.getString(R.string.not_subscribed_error_district), message(dialog()));

        search(a, "gone");
        row(a, 0).performClick();
        AlertDialog error = dialog();
        // A district whose organisation settings cannot be fetched shows unable_to_retrieve,
        // filled with the words organization settings.
        assertEquals(a.getString(R.string.unable_to_retrieve, "organization settings"), message(error));
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the neutral button's handling run on the main looper before isFinishing is
        // read. The chooser then closes without starting any screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
