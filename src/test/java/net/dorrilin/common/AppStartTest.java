/*
 * Checks in one Robolectric test that the Application named in the manifest starts its services.
 * The database helper must have the listed tables, the font manager must return the bold variant
 * of the font, and the analytics tracker must carry the configured tracking id. tableNames reads
 * the table list straight from SQLite.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Typeface;

import com.google.android.gms.analytics.Tracker;
import com.innovattic.font.TypefaceManager;

import net.dorrilin.common.model.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J9: the manifest's Application starts the database, fonts and analytics. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsItsServices() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PLApplication);
        Data db = PLApplication.getHelper();
        assertNotNull(db);
        List<String> tables = tableNames(db);
        // Only these tables must be present; any other tables are ignored.
        for (String t : new String[]{"Account", "Organization", "Calendar", "Advertisement", "StreamItem", "Message"}) {
            assertTrue(t, tables.contains(t));
        }
        Typeface bold = TypefaceManager.getInstance().getTypeface("opensans", Typeface.BOLD);
        assertNotNull(bold);
        Tracker tracker = PLApplication.getTracker();
        assertEquals("UA-00000000-0", tracker.get("&tid"));
    }

    private static List<String> tableNames(Data db) {
        List<String> names = new ArrayList<>();
        // sqlite_master is SQLite's catalogue, and type='table' limits the rows to tables, leaving
        // out indexes and views.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }
}
