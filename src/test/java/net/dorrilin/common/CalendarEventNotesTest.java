/*
 * Exercises the event notes screen in a single test. The screen is built with an event extra, and
 * typed text must appear in the share intent. Pausing must store the notes, and back must return
 * the event and save the final text. The event is stored first so that the screen's saves update
 * an existing row. The nested shadow turns the package-monitor registration into a no-op so that
 * the share provider can be created under Robolectric.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.widget.ActivityChooserModel;
import android.widget.EditText;
import android.widget.ShareActionProvider;

import net.dorrilin.common.model.CalendarEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** J21: notes on an event are shared as typed, saved on pause and on back, and handed back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarEventNotesTest.ShadowPackageMonitor.class)
public class CalendarEventNotesTest {

    /** Robolectric's package manager lacks the package-monitor call of the share provider's model; it is skipped. */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class ShadowPackageMonitor {
        /**
         * Registration becomes a no-op; no other monitor method is shadowed.
         */
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }
    }

    @Test
    public void notesAreSharedSavedAndReturned() throws Exception {
        CalendarEvent event = CalendarEvent.fromJSON(new JSONObject("{eventInstanceID: 'e1', calendarID: 30,"
                + " summary: 'Bake sale', startDateTime: '2024-03-13 09:00:00', endDateTime: '2024-03-13 10:00:00'}"));
        DatabaseUtil.create(event);
        ActivityController<CalendarEventNotes> c = Robolectric.buildActivity(CalendarEventNotes.class,
                new Intent(Intent.ACTION_VIEW).putExtra("event", event)).setup();
        CalendarEventNotes notes = c.get();
        shadowOf(Looper.getMainLooper()).idle(); // the action bar builds the menu
        assertEquals("Bake sale", notes.getTitle().toString());
        EditText text = (EditText) notes.findViewById(R.id.notes);
        text.setText("Bring cake");
        // Reads the share intent back from the chooser model for the default history file, the one
        // the share provider uses, to see the text after typing.
        String shared = ActivityChooserModel.get(notes, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)
                .getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // Only the ends are checked: the title line comes first and the notes come last after a
        // blank line, while what lies between is not checked.
        assertTrue(shared, shared.startsWith("Bake sale\n") && shared.endsWith("\n\nBring cake"));

        // Pausing alone must write the notes to the database.
        c.pause();
        assertEquals("Bring cake", DatabaseUtil.queryForId(CalendarEvent.class, "e1").getNotes());
        // The activity is resumed before the second edit so that back is pressed on a running
        // screen.
        c.resume();
        text.setText("Bring cake and cups");
        notes.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(notes).getResultCode());
        CalendarEvent returned = (CalendarEvent) shadowOf(notes).getResultIntent().getSerializableExtra("event");
        assertEquals("Bring cake and cups", returned.getNotes());
        // Both the result intent and the stored row hold the latest text, so back saves the notes
        // as well as returning them.
        assertEquals("Bring cake and cups", DatabaseUtil.queryForId(CalendarEvent.class, "e1").getNotes());
    }
}
