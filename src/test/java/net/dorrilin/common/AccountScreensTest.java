/*
 * Robolectric tests that drive the account screens against a stub server loaded from a JSON
 * fixture, using LaunchSupport helpers such as open, row, started, follow, dialog, done and await.
 * Before each test, startServer signs in through the API, stores the token, the account id and the
 * permissions, and saves an organization locally; afterwards, stopServer swaps in a fresh static
 * calendar cache. Each test opens a screen, taps rows or dialog buttons, and then checks the
 * started intent, the text shown, or the server's state read back through Api calls. Screens
 * update only after network replies, so the tests wait on conditions through await instead of
 * asserting at once.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.TempCache;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The account hub (J10-J15, J19, J20) against the stub server with account-data.json, signed in as account 501. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountScreensTest extends LaunchSupport {

    /**
     * Overrides the base setup so that every test starts with this fixture. The virtual host is
     * set before the sign-in call so that the call reaches the stub's path.
     */
    @Before
    @Override
    public void startServer() throws Exception {
        startServer("/account-data.json");
        PLUtil.setVirtualHost(server.url() + "/d/n");
        // The user JSON from this sign-in supplies the token and permissions stored below.
        JSONObject user = done(Api.UserGet("me", "old", new VolleyFuture<JSONObject>()));
        PLUtil.setAuthToken(user.getString("token"));
        PLUtil.setMyAccountID(501);
        PLUtil.addPermissionsFromJson(user);
        // Stored locally so that the account header can show the organization's name, which the
        // first test checks.
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject("{organizationID: 11, name: 'North High'}")));
    }

    /** The calendars' one-second cache is static too, while Robolectric resets the clock: it is dropped. */
    @After
    @Override
    public void stopServer() throws Exception {
        super.stopServer();
        // Reflection is needed because the field is private and static, and it must be reset so a
        // later test is not served calendars cached under a clock Robolectric has reset.
        Field calendars = Cal.class.getDeclaredField("cache");
        calendars.setAccessible(true);
        calendars.set(null, new TempCache<String, List<Cal>>());
    }

    /** J10: rows come from the account; relative, bus, library and additional-info rows open their screens. */
    @Test
    public void accountInfoRowsOpenTheirScreens() throws Exception {
        // 502 is a second account; 501, the signed-in one, is the account the relative row opens.
        AccountInfo a = open(AccountInfo.class, 502);
        assertTrue(text(row(a, "Sam Rivera"), R.id.headerText).contains("North High"));
        // Called only for its check; the returned row is not used.
        row(a, "B-112");
        row(a, "Pat Rivera").performClick();
        assertEquals(501, started(a, AccountInfo.class).getIntExtra("accountID", 0));
        row(a, "Bus Info").performClick();
        row(follow(started(a, AccountBusRoutes.class)), "stop: Oak St");
        row(a, "Library").performClick();
        Activity library = follow(started(a, Library.class));
        row(library, "Balance: $1.25");
        row(library, "2 books");
        row(a, "Additional Information").performClick();
        assertTrue(started(a, UploadedStudentInfo.class).getStringExtra("items").contains("card.pdf"));
    }

    /** J11: each academic row starts its screen for the account, which shows the server's records. */
    @Test
    public void academicRowsShowTheServersRecords() throws Exception {
        AccountInfo a = open(AccountInfo.class, 502);
        // Each pair holds a row label and a text that the opened screen must show from the
        // fixture.
        String[][] rows = {{"Attendance", "ABSENT, Ill"}, {"Classes", "B+, Lee"}, {"Grades", "Solve for x"},
                {"Missing Assignments", "Ch 2"}, {"Upcoming Assignments", "Quiz 5"}};
        for (String[] r : rows) {
            row(a, r[0]).performClick();
            // getNextStartedActivity consumes one intent per call, so each click has to start
            // exactly the next screen in turn.
            Intent screen = shadowOf(a).getNextStartedActivity();
            assertEquals(502, screen.getIntExtra("accountID", 0));
            row(follow(screen), r[1]);
        }
    }

    /** J12: a PDF url row opens the PDF viewer, a nested values row reopens the screen with them. */
    @Test
    public void uploadedInfoOpensPdfsAndNestedValues() throws Exception {
        String pdf = server.url() + "/files/card.pdf";
        // Three kinds of item appear: a url row, a plain value row, and a values row whose nested
        // JSON is itself a string that feeds the nested screen.
        Intent intent = new Intent().putExtra("title", "Info").putExtra("items", "[{name: 'Card', url: '" + pdf + "'},"
                + " {name: 'Locker', value: 'B-112'}, {name: 'Health', values: '[{\"name\": \"Allergy\", \"value\": \"None\"}]'}]");
        UploadedStudentInfo u = open(UploadedStudentInfo.class, intent);
        assertEquals("B-112", text(row(u, "Locker"), android.R.id.text2));
        touch(row(u, "Card"));
        assertEquals(pdf, started(u, PDFViewer.class).getStringExtra("url"));
        touch(row(u, "Health"));
        assertEquals("None", text(row(follow(started(u, UploadedStudentInfo.class)), "Allergy"), android.R.id.text2));
    }

    /** J13: removing the picture reaches the server and broadcasts changeKey 3; a picked file is uploaded and its URL stored. */
    @Test
    public void profilePictureIsRemovedThenReplaced() throws Exception {
        final List<Integer> changes = new ArrayList<>();
        // Collects the changeKey of every account-changed broadcast so that each step can wait for
        // its own key.
        PLUtil.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent.getIntExtra("changeKey", 0));
            }
        }, "BROADCAST_ACCOUNT_CHANGED");
        AccountEdit e = open(AccountEdit.class, 501);
        choosePicture(e, R.string.Remove_photo);
        // Removal is expected to broadcast key 3 and the upload below key 2; awaitChange only
        // checks membership, so the earlier key cannot satisfy the later wait.
        awaitChange(changes, 3);
        // Read back from the server rather than the screen, to show that the removal reached it.
        assertEquals("", done(Api.AccountGet(501, new VolleyFuture<JSONObject>())).optString("profilePicURL"));

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // Three arbitrary bytes are enough, because only the stored URL is checked, not the image.
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        choosePicture(e, R.string.Select_photo_from_gallery);
        // Answers the picker the screen started, giving the file's URI as the picked image.
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        awaitChange(changes, 2);
        String url = DatabaseUtil.queryForId(Account.class, 501).getProfilePicUrl();
        // Only the prefix is checked, and the URL doubles as the failure message.
        assertTrue(url, url.startsWith(server.url() + "/files/profilePic-501-"));
    }

    /** J14: a delete the server refuses keeps the row; a delete it accepts removes it; a new address leads to the preferences. */
    @Test
    public void addressesAreDeletedAndAdded() throws Exception {
        final AccountEdit e = open(AccountEdit.class, 501);
        done(Api.accountDeliveryAddressDelete(501, 2, new VolleyFuture<String>())); // gone from the server already
        // The screen still lists address 2, so its delete goes to a server that no longer has it
        // and is expected to fail.
        delete(e.findViewById(2));
        assertTrue(message(dialog()).startsWith("An error occurred deleting"));
        // Address rows are found by a view id equal to the address id.
        assertNotNull(e.findViewById(2));
        delete(e.findViewById(3));
        // The accepted delete removes the row only after the server replies, hence the wait.
        await("the row removed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return e.findViewById(3) == null;
            }
        });
        assertFalse(done(Api.AccountGet(501, new VolleyFuture<JSONObject>())).toString().contains("Oak St"));

        ViewGroup emails = (ViewGroup) e.findViewById(R.id.emails);
        // The last child of the emails group is the control that adds an address.
        emails.getChildAt(emails.getChildCount() - 1).performClick();
        Intent add = shadowOf(e).getNextStartedActivityForResult().intent;
        AccountEditDeliveryAddress edit = (AccountEditDeliveryAddress) follow(add);
        ((TextView) edit.findViewById(R.id.address_value)).setText("pat2@example.org");
        edit.save(null);
        // The shadow is taken before the wait and read after the activity finishes, for its result
        // code and intent.
        ShadowActivity result = shadowOf(edit);
        awaitFinish(edit);
        assertTrue(result.getResultIntent().getBooleanExtra("isNewAddress", false));
        // The edit screen's result is delivered to AccountEdit by hand; a new address then makes
        // AccountEdit start the preferences screen.
        shadowOf(e).receiveResult(add, result.getResultCode(), result.getResultIntent());
        started(e, UserDeliveryPreferences.class);
        assertTrue(done(Api.AccountGet(501, new VolleyFuture<JSONObject>())).toString().contains("pat2@example.org"));
        row(e, "pat2@example.org");
    }

    /** J15: the preferences load as checkboxes per address and category; Save sends the change. */
    @Test
    public void deliveryPreferencesLoadAndSave() throws Exception {
        // Started with an empty intent, so no accountID extra is given.
        UserDeliveryPreferences p = open(UserDeliveryPreferences.class, new Intent());
        await("preferences", switcherShowsContent(p));
        ViewGroup boxes = (ViewGroup) p.findViewById(R.id.preferences);
        assertTrue(((CheckBox) boxes.getChildAt(2)).isChecked()); // email: News
        assertEquals("12 Oak St, Northville", text(boxes.getChildAt(6), 0)); // the postal address's header
        CheckBox phoneNews = (CheckBox) boxes.getChildAt(5);
        assertFalse(phoneNews.isChecked());
        // Checking phone News and saving must change the second address's categoryIDs on the
        // server to [1,3].
        phoneNews.performClick();
        button(p, R.string.account_save).performClick();
        awaitFinish(p);
        assertEquals("[1,3]", done(Api.DeliveryPreferencesGet(501, new VolleyFuture<JSONObject>()))
                .getJSONArray("addresses").getJSONObject(1).getJSONArray("categoryIDs").toString());
    }

    /** J15: differing new passwords keep the dialog with an error; a good change lets the new password log in. */
    @Test
    public void passwordChangeChecksTheFields() throws Exception {
        AccountEdit e = open(AccountEdit.class, 501);
        e.findViewById(R.id.changePassword).performClick();
        final AlertDialog d = dialog();
        // Mismatched new and confirm fields are caught on the device: the dialog stays open and
        // shows the mismatch text.
        fill(d, "old", "new1", "new2");
        assertEquals(e.getString(R.string.account_password_mismatch), text(d.findViewById(R.id.password_error), 0));
        assertTrue(d.isShowing());
        fill(d, "old", "new1", "new1");
        await("the dialog closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !d.isShowing();
            }
        });
        // Signing in with the new password shows that the server accepted the change.
        assertNotNull(done(Api.UserGet("me", "new1", new VolleyFuture<JSONObject>())));
    }

    /** J19: an event row stores its calendar and event and opens the event by id. */
    @Test
    public void eventRowStoresTheEventAndOpensIt() throws Exception {
        assertEquals("e-2", openEvent().getStringExtra("eventID"));
        assertEquals("Events", DatabaseUtil.queryForId(Cal.class, 31).getName());
        assertEquals("Science fair", DatabaseUtil.queryForId(CalendarEvent.class, "e-2").getSummary());
    }

    /** J20: the event's rows; the star toggles My Events; the notes row opens the notes screen. */
    @Test
    public void eventDetailShowsTheEventAndItsActions() throws Exception {
        SettingsManager.setBoolean(Setting.MyEventsEnabled, true);
        Activity d = follow(openEvent());
        row(d, "Science fair");
        row(d, "Gym");
        row(d, "In the gym.");
        row(d, "Add to my events").performClick();
        // getMyEvents is copied into an ArrayList so that it can be compared with a List whatever
        // collection type it returns.
        assertEquals(Arrays.asList("e-2"), new ArrayList<>(CalendarEvent.getMyEvents()));
        row(d, "Add notes").performClick();
        started(d, CalendarEventNotes.class);

        // an all-day event given with its zone ends on the day before its end's midnight
        DatabaseUtil.create(CalendarEvent.fromJSON(new JSONObject("{eventInstanceID: 'e-3', calendarID: 31, allDay: true,"
                + " summary: 'Break', startDateTime: '2024-12-23 00:00:00 +0000', endDateTime: '2024-12-25 00:00:00 +0000'}")));
        // Opened directly by event id, because the event was only stored locally and is not a row
        // on the account screen.
        row(open(CalendarEventDetail.class, new Intent().putExtra("eventID", "e-3")),
                "Monday, December 23, 2024 to\nTuesday, December 24, 2024 (All Day)");
    }

    /** An account neither stored nor known to the server: error dialog, and OK closes the screen. */
    @Test
    public void unknownAccountShowsAnErrorAndCloses() throws Exception {
        AccountInfo a = open(AccountInfo.class, new Intent().putExtra("accountID", 999));
        AlertDialog d = dialog();
        assertEquals(a.getString(R.string.error_occurred), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button, after which the activity is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    /** The account screen, once its account is shown. */
    private static <T extends PLAccountActivity> T open(Class<T> c, int accountID) throws Exception {
        T a = open(c, new Intent().putExtra("accountID", accountID));
        // open returns only once the switcher shows child 1, the content.
        await("the account", switcherShowsContent(a));
        return a;
    }

    private Intent openEvent() throws Exception {
        AccountInfo a = open(AccountInfo.class, 502);
        row(a, "Science fair").performClick();
        return started(a, CalendarEventDetail.class);
    }

    private static Callable<Boolean> switcherShowsContent(final Activity a) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((android.widget.ViewSwitcher) a.findViewById(R.id.switcher)).getDisplayedChild() == 1;
            }
        };
    }

    private static void touch(View row) {
        View top = row.findViewById(R.id.top_view);
        // Dispatches a down event and then an up event at (0, 0) to the row's top_view, instead of
        // calling performClick on the row.
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void choosePicture(AccountEdit e, int option) throws Exception {
        e.editProfilePicture(null);
        AlertDialog d = dialog();
        // Finds the option by its localized text, so the test does not depend on the order of the
        // dialog's items.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(e.getString(option)));
    }

    private static void awaitChange(final List<Integer> changes, final int key) throws Exception {
        await("changeKey " + key, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return changes.contains(key);
            }
        });
    }

    /** Taps the row's delete button and confirms. */
    private static void delete(View row) throws Exception {
        row.findViewById(R.id.delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog closes
    }

    /**
     * Fills the three password fields and presses the positive button; whether the dialog closes
     * is left to its own checks.
     */
    private static void fill(AlertDialog d, String current, String password, String confirm) {
        ((TextView) d.findViewById(R.id.current_password)).setText(current);
        ((TextView) d.findViewById(R.id.new_password)).setText(password);
        ((TextView) d.findViewById(R.id.confirm_password)).setText(confirm);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void awaitFinish(final Activity a) throws Exception {
        await("finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }
}
