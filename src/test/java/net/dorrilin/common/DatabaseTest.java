/*
 * Exercises the local ORMLite database through DatabaseUtil's static helpers and the Data helper.
 * It covers row reads and writes, transaction blocks, clearing the logged-in tables, storing an
 * organisation's anonymous settings, the reset on an app upgrade, model serialization, and a
 * schema upgrade with a failing step. Before each test the database, settings and update times are
 * cleared, so counts in one test never see rows left by another. Organizations built from small
 * JSON objects serve as the plain rows throughout.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.j256.ormlite.table.TableUtils;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.CafeteriaMenuDay;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.Message;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Relationship;
import net.dorrilin.common.model.SentBatch;
import net.dorrilin.common.model.StreamItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

/** J33: the local database through DatabaseUtil and Data. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * All three stores are global to the process. Clearing them here gives each test an empty
     * database, no settings and stale resources.
     */
    @Before
    public void clear() {
        DatabaseUtil.clearDatabase();
        SettingsManager.clearAllSettings();
        PLUtil.clearUpdatedTimes();
    }

    /**
     * Only organizationID and name are given. The id is the row's key, as queryForId with 5 shows
     * below.
     */
    private static Organization org(int id, String name) throws Exception {
        return new Organization(new JSONObject().put("organizationID", id).put("name", name));
    }

    @Test
    public void genericHelpersReadAndWriteRows() throws Exception {
        Organization a = org(5, "Alpha");
        DatabaseUtil.create(a);
        // createOrUpdate returns true when it writes the row, here a new one.
        assertTrue(DatabaseUtil.createOrUpdate(org(6, "Beta")));
        assertEquals("Alpha", DatabaseUtil.queryForId(Organization.class, 5).getName());

        a.setName("Gamma");
        assertTrue(DatabaseUtil.update(a));
        // update rewrote the existing row in place, so a query on the new name finds exactly one
        // row.
        assertEquals(1, DatabaseUtil.queryForEq(Organization.class, "name", "Gamma").size());
        // Updating an id with no row returns false and creates nothing, which is why the count
        // below is still 2: Gamma and Beta.
        assertFalse(DatabaseUtil.update(org(99, "missing")));
        assertEquals(2, DatabaseUtil.queryForAll(Organization.class).size());

        // executeBlock runs the block against the Data helper and returns its value. countOf gives
        // 2 here.
        Long count = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Long>() {
            @Override
            public Long databaseTransaction(@NonNull Data data) throws SQLException {
                return data.getOrganizations().countOf();
            }
        });
        assertEquals(Long.valueOf(2), count);
        // A block that throws SQLException makes executeBlock return null, and the exception does
        // not reach the caller.
        assertNull(DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Long>() {
            @Override
            public Long databaseTransaction(@NonNull Data data) throws SQLException {
                throw new SQLException("fails");
            }
        }));

        assertTrue(DatabaseUtil.delete(a));
        // After delete, queryForId returns null rather than throwing.
        assertNull(DatabaseUtil.queryForId(Organization.class, 5));
    }

    @Test
    public void clearLoggedInTablesKeepsOtherTables() throws Exception {
        // The nested deliveryAddresses and relationships arrays become one DeliveryAddress row and
        // one Relationship row beside the account.
        Account.insertOrUpdate(new JSONObject("{\"accountID\":3,\"name\":\"Pat\","
                + "\"deliveryAddresses\":[{\"id\":30,\"type\":\"EMAIL\",\"value\":\"p@x\"}],"
                + "\"relationships\":[{\"type\":\"CHILD\",\"relativeAccountID\":4}]}"));
        DatabaseUtil.create(org(5, "Alpha"));
        assertEquals(1, DatabaseUtil.queryForAll(DeliveryAddress.class).size());
        assertEquals(1, DatabaseUtil.queryForAll(Relationship.class).size());

        // clearLoggedInTables empties the account table and both child tables but keeps
        // Organization, which holds one row before and after.
        PLApplication.getHelper().clearLoggedInTables();
        assertTrue(DatabaseUtil.queryForAll(Account.class).isEmpty());
        assertTrue(DatabaseUtil.queryForAll(DeliveryAddress.class).isEmpty());
        assertTrue(DatabaseUtil.queryForAll(Relationship.class).isEmpty());
        assertEquals(1, DatabaseUtil.queryForAll(Organization.class).size());
    }

    @Test
    public void processOrgAnonInfoStoresTheOrgSettings() throws Exception {
        // A null reply stores nothing. Market stays absent and SCHOOL_INFO stays stale.
        Data.processOrgAnonInfo(null);
        assertFalse(SettingsManager.exists(Setting.Market));
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO));

        Data.processOrgAnonInfo(new JSONObject("{\"thirdPartyLoginOptions\":[\"Google\"],\"hasEula\":true,"
                + "\"market\":\"K12\",\"orgLabel\":\"Campus\",\"orgLabelPlural\":\"Campuses\","
                + "\"adminAppAutoLogout\":true,\"orgName\":\"North District\",\"samlEnabledCommunity\":true,"
                + "\"samlSsoLabel\":\"Sign in\",\"loginHelpText\":\"Ask us\"}"));
        // Only Google is listed in thirdPartyLoginOptions. So GoogleLogin reads true with a false
        // default, and FacebookLogin reads false even with a true default.
        assertTrue(SettingsManager.getBoolean(Setting.GoogleLogin, false));
        assertFalse(SettingsManager.getBoolean(Setting.FacebookLogin, true));
        assertTrue(SettingsManager.getBoolean(Setting.HasEula, false));
        assertTrue(SettingsManager.getBoolean(Setting.AdminAppAutoLogout, false));
        assertTrue(SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false));
        assertEquals("Sign in", SettingsManager.getString(Setting.SamlSsoLabel, null));
        assertEquals("Ask us", SettingsManager.getString(Setting.LoginHelpText, null));
        // The market K12 makes isK12Market true. orgLabelPlural supplies the plural label.
        assertTrue(PLUtil.isK12Market());
        assertEquals("Campuses", PLUtil.getOrgLabel(true));
        assertEquals("North District", PLUtil.getOrgName());
        // Processing a reply marks SCHOOL_INFO as fresh.
        assertFalse(PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO));

        // no label: both labels go; "ParentLink" is never the org name; no options array keeps the flags
        Data.processOrgAnonInfo(new JSONObject("{\"orgName\":\"ParentLink\",\"market\":\"Business\"}"));
        // With both labels missing, the defaults School and Schools are returned.
        assertEquals("School", PLUtil.getOrgLabel(false));
        assertEquals("Schools", PLUtil.getOrgLabel(true));
        // The org name stays North District because ParentLink was ignored.
        assertEquals("North District", PLUtil.getOrgName());
        assertTrue(SettingsManager.getBoolean(Setting.GoogleLogin, false));
        // Market Business turns isK12Market off.
        assertFalse(PLUtil.isK12Market());
    }

    @Test
    public void upgradeResetsStoredDataOnceWhenTheVersionChanges() throws Exception {
        DatabaseUtil.create(org(5, "Alpha"));
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
        // On the first call the rows survive, so no reset happens while the stored version still
        // matches.
        Data.resetDatabaseOnUpgrade();
        assertEquals(1, DatabaseUtil.queryForAll(Organization.class).size());

        // Writing 0 as lastVersionCode in the upgrade_manager preferences makes the next call see
        // a changed version. That call empties the tables and makes SCHOOLS stale again.
        PLApplication.getContext().getSharedPreferences("upgrade_manager", 0).edit().putInt("lastVersionCode", 0).commit();
        Data.resetDatabaseOnUpgrade();
        assertTrue(DatabaseUtil.queryForAll(Organization.class).isEmpty());
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS));
    }

    @Test
    public void modelsSerializeAndKeepTheirAudioAndKeys() throws Exception {
        // A NUTRISLICE menu with extraInfo slugs gives the day its full menu URL. The day built
        // from it must keep its items and that URL across serialization.
        CafeteriaMenu menu = new CafeteriaMenu(new JSONObject("{\"id\":44,\"type\":\"NUTRISLICE\",\"name\":\"Lunch\","
                + "\"lastUpdate\":\"2018-08-01 09:00:00.00\",\"extraInfo\":{\"domain\":\"d.example\",\"location_slug\":\"loc\",\"menu_slug\":\"m\"}}"), org(5, "Alpha"));
        CafeteriaMenuDay day = CafeteriaMenuDay.fromJSON(new JSONObject("{\"date\":\"2018-08-01\",\"items\":{\"menu_items\":[\"Soup\",\"Pie\"]}}"), menu);
        CafeteriaMenuDay copy = (CafeteriaMenuDay) roundTrip(day);
        // The two menu_items come back joined by a newline.
        assertEquals("Soup\nPie", copy.getItemsText());
        assertEquals(day.fullMenuUrl(), copy.fullMenuUrl());
        StreamItem item = new StreamItem();
        item.setDetail(new JSONObject("{\"group\":\"feedEntries\",\"id\":\"7\",\"time\":\"2018-08-01 10:00:00 +0000\"}"));
        // The detail JSON survives serialization with its id intact.
        assertEquals("7", ((StreamItem) roundTrip(item)).getDetail().optString("id"));
        // a group this version does not know is no item
        assertNull(StreamItem.fromJson(new JSONObject("{\"group\":\"polls\",\"id\":\"1\",\"time\":\"2018-08-01 10:00:00 +0000\"}"), new JSONObject()));

        // An empty file in the app's files directory serves as the recorded audio. The message
        // reads back from the database with checkContent true.
        File rec = new File(PLApplication.getContext().getFilesDir(), "rec.wav");
        assertTrue(rec.createNewFile());
        DatabaseUtil.create(new Message(3, "Drill", null, null, rec, null, false, false));
        assertTrue(DatabaseUtil.queryForId(Message.class, 3).checkContent());
        // deleteAudio removes the file itself from disk, not just the reference.
        DatabaseUtil.queryForId(Message.class, 3).deleteAudio();
        assertFalse(rec.exists());
        Message cleared = new Message(4, "Drill", null, null, rec, null, false, false);
        // Once the audio is set to null, the message is no longer ready to send.
        cleared.setAudio(null);
        assertFalse(cleared.isReadyToSend());

        // Two batches share id 9 but differ in name and message id, yet they collapse to one
        // element in a HashSet. So their equals and hashCode ignore those two fields.
        SentBatch a = new SentBatch(), b = new SentBatch();
        a.setId(9);
        a.setName("Drill");
        a.setMessageID(3);
        b.setId(9);
        b.setName("Drill, edited");
        b.setMessageID(4);
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }

    /**
     * Writes the object to a byte array with ObjectOutputStream and reads a new instance back.
     * This fails unless the model and everything it holds is Serializable.
     */
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(o);
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /** A version 9 database without an Account table: adding its new column fails, yet every table ends current. */
    @Test
    public void failedSchemaStepStillLeavesTheCurrentSchema() throws Exception {
        // This Data instance is used only for its connection source, from which ORMLite builds the
        // InboxMessage create statements.
        Data data = new Data(PLApplication.getContext());
        // SQLiteDatabase.create(null) opens an in-memory database that plays the role of the
        // version 9 file.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String sql : TableUtils.getCreateTableStatements(data.getConnectionSource(), InboxMessage.class)) {
            // Removing the orgName column from the create statement gives the older InboxMessage
            // table that the upgrade must extend.
            db.execSQL(sql.replace(", `orgName` VARCHAR", ""));
        }
        // SCHOOLS is marked fresh first so the later assert can show that the upgrade made it
        // stale.
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
        // Upgrading from version 9 to version 11 must add the missing column and create Account
        // despite the failing step.
        data.onUpgrade(db, 9, 11);
        // This query only compiles if InboxMessage has orgName and Account exists with
        // uploadedStudentInfoStr. Both tables are empty, so the count is 0.
        assertEquals(0, db.rawQuery("SELECT orgName, uploadedStudentInfoStr FROM InboxMessage, Account", null).getCount());
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS));
        db.close();
    }
}
