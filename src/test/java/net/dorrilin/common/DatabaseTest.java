package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.j256.ormlite.table.TableUtils;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Relationship;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.SQLException;

/** J33: the local database through DatabaseUtil and Data. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void clear() {
        DatabaseUtil.clearDatabase();
        SettingsManager.clearAllSettings();
        PLUtil.clearUpdatedTimes();
    }

    private static Organization org(int id, String name) throws Exception {
        return new Organization(new JSONObject().put("organizationID", id).put("name", name));
    }

    @Test
    public void genericHelpersReadAndWriteRows() throws Exception {
        Organization a = org(5, "Alpha");
        DatabaseUtil.create(a);
        assertTrue(DatabaseUtil.createOrUpdate(org(6, "Beta")));
        assertEquals("Alpha", DatabaseUtil.queryForId(Organization.class, 5).getName());

        a.setName("Gamma");
        assertTrue(DatabaseUtil.update(a));
        assertEquals(1, DatabaseUtil.queryForEq(Organization.class, "name", "Gamma").size());
        assertFalse(DatabaseUtil.update(org(99, "missing")));
        assertEquals(2, DatabaseUtil.queryForAll(Organization.class).size());

        Long count = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Long>() {
            @Override
            public Long databaseTransaction(@NonNull Data data) throws SQLException {
                return data.getOrganizations().countOf();
            }
        });
        assertEquals(Long.valueOf(2), count);
        assertNull(DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Long>() {
            @Override
            public Long databaseTransaction(@NonNull Data data) throws SQLException {
                throw new SQLException("fails");
            }
        }));

        assertTrue(DatabaseUtil.delete(a));
        assertNull(DatabaseUtil.queryForId(Organization.class, 5));
    }

    @Test
    public void clearLoggedInTablesKeepsOtherTables() throws Exception {
        Account.insertOrUpdate(new JSONObject("{\"accountID\":3,\"name\":\"Pat\","
                + "\"deliveryAddresses\":[{\"id\":30,\"type\":\"EMAIL\",\"value\":\"p@x\"}],"
                + "\"relationships\":[{\"type\":\"CHILD\",\"relativeAccountID\":4}]}"));
        DatabaseUtil.create(org(5, "Alpha"));
        assertEquals(1, DatabaseUtil.queryForAll(DeliveryAddress.class).size());
        assertEquals(1, DatabaseUtil.queryForAll(Relationship.class).size());

        PLApplication.getHelper().clearLoggedInTables();
        assertTrue(DatabaseUtil.queryForAll(Account.class).isEmpty());
        assertTrue(DatabaseUtil.queryForAll(DeliveryAddress.class).isEmpty());
        assertTrue(DatabaseUtil.queryForAll(Relationship.class).isEmpty());
        assertEquals(1, DatabaseUtil.queryForAll(Organization.class).size());
    }

    @Test
    public void processOrgAnonInfoStoresTheOrgSettings() throws Exception {
        Data.processOrgAnonInfo(null);
        assertFalse(SettingsManager.exists(Setting.Market));
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO));

        Data.processOrgAnonInfo(new JSONObject("{\"thirdPartyLoginOptions\":[\"Google\"],\"hasEula\":true,"
                + "\"market\":\"K12\",\"orgLabel\":\"Campus\",\"orgLabelPlural\":\"Campuses\","
                + "\"adminAppAutoLogout\":true,\"orgName\":\"North District\",\"samlEnabledCommunity\":true,"
                + "\"samlSsoLabel\":\"Sign in\",\"loginHelpText\":\"Ask us\"}"));
        assertTrue(SettingsManager.getBoolean(Setting.GoogleLogin, false));
        assertFalse(SettingsManager.getBoolean(Setting.FacebookLogin, true));
        assertTrue(SettingsManager.getBoolean(Setting.HasEula, false));
        assertTrue(SettingsManager.getBoolean(Setting.AdminAppAutoLogout, false));
        assertTrue(SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false));
        assertEquals("Sign in", SettingsManager.getString(Setting.SamlSsoLabel, null));
        assertEquals("Ask us", SettingsManager.getString(Setting.LoginHelpText, null));
        assertTrue(PLUtil.isK12Market());
        assertEquals("Campuses", PLUtil.getOrgLabel(true));
        assertEquals("North District", PLUtil.getOrgName());
        assertFalse(PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO));

        // no label: both labels go; "ParentLink" is never the org name; no options array keeps the flags
        Data.processOrgAnonInfo(new JSONObject("{\"orgName\":\"ParentLink\",\"market\":\"Business\"}"));
        assertEquals("School", PLUtil.getOrgLabel(false));
        assertEquals("Schools", PLUtil.getOrgLabel(true));
        assertEquals("North District", PLUtil.getOrgName());
        assertTrue(SettingsManager.getBoolean(Setting.GoogleLogin, false));
        assertFalse(PLUtil.isK12Market());
    }

    @Test
    public void upgradeResetsStoredDataOnceWhenTheVersionChanges() throws Exception {
        DatabaseUtil.create(org(5, "Alpha"));
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
        Data.resetDatabaseOnUpgrade();
        assertEquals(1, DatabaseUtil.queryForAll(Organization.class).size());

        PLApplication.getContext().getSharedPreferences("upgrade_manager", 0).edit().putInt("lastVersionCode", 0).commit();
        Data.resetDatabaseOnUpgrade();
        assertTrue(DatabaseUtil.queryForAll(Organization.class).isEmpty());
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS));
    }

    /** A version 9 database without an Account table: adding its new column fails, yet every table ends current. */
    @Test
    public void failedSchemaStepStillLeavesTheCurrentSchema() throws Exception {
        Data data = new Data(PLApplication.getContext());
        SQLiteDatabase db = SQLiteDatabase.create(null);
        for (String sql : TableUtils.getCreateTableStatements(data.getConnectionSource(), InboxMessage.class)) {
            db.execSQL(sql.replace(", `orgName` VARCHAR", ""));
        }
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
        data.onUpgrade(db, 9, 11);
        assertEquals(0, db.rawQuery("SELECT orgName, uploadedStudentInfoStr FROM InboxMessage, Account", null).getCount());
        assertTrue(PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS));
        db.close();
    }
}
