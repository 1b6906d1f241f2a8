/*
 * Holds the app's SQLite database through ORMLite. It creates and migrates the tables, hands out
 * one cached DAO per model class, and offers static wrappers for raw inserts, updates, deletes and
 * queries on the Android SQLiteDatabase. The framework calls onCreate and onUpgrade when the
 * database is opened, and baseTables lists the classes that bulk create, clear and rebuild work
 * on. getOrCreateDao creates a DAO lazily and makes its table if it is missing, so the typed
 * getters need no setup step first. Static overloads without a Data argument borrow the shared
 * helper from OpenHelperManager and release it after one call, while processOrgAnonInfo copies
 * organization login settings from JSON into SettingsManager.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Data extends OrmLiteSqliteOpenHelper {

    protected static final String DB_NAME = "database.db";

    // INCREMENT THIS WITH ANY DB SCHEMA CHANGE!!
    private static final int DB_VERSION = 11;

    /**
     * The log tag comes from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getCanonicalName();

    /**
     * These are the tables that onCreate creates, clearDB empties, and a failed onUpgrade drops
     * and rebuilds, in this order. A model class missing from this list still gets its table
     * lazily through getOrCreateDao, but those bulk paths skip it.
     */
    private List<Class<?>> baseTables = PLUtil.<Class<?>>newArrayList(
            Account.class,
            DirectoryAccount.class,
            DeliveryAddress.class,
            Organization.class,
            Relationship.class,
            ActiveNotification.class,
            Advertisement.class,
            AlertTrigger.class,
            Article.class,
            CalendarEvent.class,
            Directory.class,
            DistrictResource.class,
            Feed.class,
            Cal.class,
            Link.class,
            InboxMessage.class,
            MediaSource.class,
            ExternalApp.class,
            StreamItem.class,
            CafeteriaMenu.class,
            CafeteriaMenuDay.class,
            RecipientGroup.class,
            SentBatch.class,
            Message.class);

    /**
     * Holds one DAO per model class once getOrCreateDao has seen the class. This class only ever
     * adds entries, so the table check runs once per class per helper instance.
     */
    private Map<Class<?>, Dao<?, ?>> daoMap = new HashMap<>();

    /**
     * Opens database.db at DB_VERSION with the default cursor factory, which is the null argument.
     */
    public Data(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Deletes the rows of every baseTables table but keeps the tables. The work is wrapped in
     * beginTransaction and endTransaction, and the one-argument endTransaction always commits; a
     * table whose clear throws is logged and skipped, so the others are still emptied.
     */
    public void clearDB() {
        beginTransaction(this);
        for (Class<?> table : baseTables) {
            try {
                TableUtils.clearTable(connectionSource, table);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
        endTransaction(this);
    }

    /**
     * Empties only the account, delivery address and relationship tables, one at a time and
     * without a transaction. A failure on one table is logged and the loop goes on to the next.
     */
    public void clearLoggedInTables() {
        for (Class table : new Class[]{Account.class, DeliveryAddress.class, Relationship.class}) {
            try {
                TableUtils.clearTable(connectionSource, table);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * Each typed getter below only fixes the DAO's key type for its class and delegates to
     * getOrCreateDao. That key type must match the id field of the class, because the cast in
     * getOrCreateDao is unchecked and a mismatch fails only later, where a key is used.
     */
    public Dao<Account, Integer> getAccounts() throws SQLException {
        return getOrCreateDao(Account.class);
    }

    public Dao<ActiveNotification, Integer> getActiveNotifications() throws SQLException {
        return getOrCreateDao(ActiveNotification.class);
    }

    public Dao<Advertisement, Integer> getAdvertisements() throws SQLException {
        return getOrCreateDao(Advertisement.class);
    }

    public Dao<Article, Integer> getArticles() throws SQLException {
        return getOrCreateDao(Article.class);
    }

    public Dao<SentBatch, Integer> getBatches() throws SQLException {
        return getOrCreateDao(SentBatch.class);
    }

    public Dao<CafeteriaMenuDay, String> getCafeteriaMenuDays() throws SQLException {
        return getOrCreateDao(CafeteriaMenuDay.class);
    }

    public Dao<CafeteriaMenu, Integer> getCafeteriaMenus() throws SQLException {
        return getOrCreateDao(CafeteriaMenu.class);
    }

    public Dao<Cal, Integer> getCalendars() throws SQLException {
        return getOrCreateDao(Cal.class);
    }

    public Dao<DeliveryAddress, Long> getDeliveryAddresses() throws SQLException {
        return getOrCreateDao(DeliveryAddress.class);
    }

    public Dao<Directory, Integer> getDirectories() throws SQLException {
        return getOrCreateDao(Directory.class);
    }

    public Dao<DirectoryAccount, Integer> getDirectoryAccounts() throws SQLException {
        return getOrCreateDao(DirectoryAccount.class);
    }

    public Dao<CalendarEvent, String> getEvents() throws SQLException {
        return getOrCreateDao(CalendarEvent.class);
    }

    public Dao<ExternalApp, Integer> getExternalApps() throws SQLException {
        return getOrCreateDao(ExternalApp.class);
    }

    public Dao<Feed, Integer> getFeeds() throws SQLException {
        return getOrCreateDao(Feed.class);
    }

    public Dao<InboxMessage, Integer> getInboxMessages() throws SQLException {
        return getOrCreateDao(InboxMessage.class);
    }

    public Dao<Link, Integer> getLinks() throws SQLException {
        return getOrCreateDao(Link.class);
    }

    public Dao<MediaSource, Integer> getMediaSources() throws SQLException {
        return getOrCreateDao(MediaSource.class);
    }

    public Dao<Message, Integer> getMessages() throws SQLException {
        return getOrCreateDao(Message.class);
    }

    /**
     * On the first request for a class, this creates the table if it is absent, gets a DAO from
     * the helper's getDao and caches it. Later calls return the cached DAO without touching the
     * schema. V is inferred from the caller's assignment; for example, getAccounts fixes it to
     * Integer. If table creation throws, nothing is cached and the SQLException propagates, so the
     * next call tries again.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Dao<K, V> getOrCreateDao(Class<K> type) throws SQLException {
        if (!daoMap.containsKey(type)) {
            TableUtils.createTableIfNotExists(connectionSource, type);
            Dao<K, V> dao = getDao(type);
            daoMap.put(type, dao);
        }

        return (Dao<K, V>) daoMap.get(type);
    }
    public Dao<Organization, Integer> getOrganizations() throws SQLException {
        return getOrCreateDao(Organization.class);
    }
    public Dao<RecipientGroup, String> getRecipientGroups() throws SQLException {
        return getOrCreateDao(RecipientGroup.class);
    }

    public Dao<Relationship, Integer> getRelationships() throws SQLException {
        return getOrCreateDao(Relationship.class);
    }

    public Dao<DistrictResource, Integer> getResources() throws SQLException {
        return getOrCreateDao(DistrictResource.class);
    }

    public Dao<StreamItem, String> getStreamItems() throws SQLException {
        return getOrCreateDao(StreamItem.class);
    }

    /**
     * The framework calls this for a database that has no schema yet, and the recovery path in
     * onUpgrade calls it too. It creates each baseTables table that does not exist, and a table
     * that fails is logged and skipped so the rest are still made.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        PLLog.info(TAG, "Creating new database.");
        for (Class table : baseTables) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, table);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * Runs each schema step whose version lies in (previousVersion, newVersion], in ascending
     * order, so an install several versions behind replays every step it missed. For example,
     * going from 7 to 11 runs the 8, 9, 10 and 11 blocks and skips the blocks for 3 through 7. The
     * steps up to 4 drop and recreate whole tables, which loses their rows. The later steps add
     * columns with raw ALTER TABLE, so existing rows keep their data and the new column holds
     * NULL.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int previousVersion, int newVersion) {
        PLLog.info(TAG, String.format(Locale.US, "Upgrading database from version %d to %d.", previousVersion, newVersion));

        try {
            // Drops and recreates the article and account tables from their current class
            // definitions; the true flag makes the drop ignore errors, such as a table that does
            // not exist.
            if (newVersion >= 3 && previousVersion < 3) {
                TableUtils.dropTable(connectionSource, Article.class, true);
                TableUtils.createTable(connectionSource, Article.class);

                TableUtils.dropTable(connectionSource, Account.class, true);
                TableUtils.createTable(connectionSource, Account.class);
            }

            if (newVersion >= 4 && previousVersion < 4) {
                TableUtils.dropTable(connectionSource, DeliveryAddress.class, true);
                TableUtils.createTable(connectionSource, DeliveryAddress.class);
            }

            if (newVersion >= 5 && previousVersion < 5) {
                // executeRaw runs the SQL exactly as written; the DAO getter only supplies the
                // connection.
                getEvents().executeRaw("ALTER TABLE CalendarEvent ADD COLUMN eventUrl TEXT");
            }

            if (newVersion >= 6 && previousVersion < 6) {
                getInboxMessages().executeRaw("ALTER TABLE InboxMessage ADD COLUMN attachments TEXT");
                getInboxMessages().executeRaw("UPDATE InboxMessage SET plainText = ''");
                getAccounts().executeRaw("ALTER TABLE Account ADD COLUMN infoDict TEXT");
            }

            if (newVersion >= 7 && previousVersion < 7) {
                getStreamItems().executeRaw("ALTER TABLE StreamItem ADD COLUMN cafeteriaMenuID INT");
            }

            if (newVersion >= 8 && previousVersion < 8) {
                getCalendars().executeRaw("ALTER TABLE Calendar ADD COLUMN showDocuments INT");
                getMessages().executeRaw("ALTER TABLE Message ADD COLUMN draft INT");
                getMessages().executeRaw("ALTER TABLE Message ADD COLUMN canCopy INT");
                getMessages().executeRaw("ALTER TABLE Message ADD COLUMN canEdit INT");
            }

            if (newVersion >= 9 && previousVersion < 9) {
                getInboxMessages().executeRaw("ALTER TABLE InboxMessage ADD COLUMN regardingInitials TEXT");
                getInboxMessages().executeRaw("ALTER TABLE InboxMessage ADD COLUMN orgThumbnailUrl TEXT");
                getInboxMessages().executeRaw("ALTER TABLE InboxMessage ADD COLUMN regardingPictureUrl TEXT");
            }

            if (newVersion >= 10 && previousVersion < 10) {
                getAccounts().executeRaw("ALTER TABLE Account ADD COLUMN uploadedStudentInfoStr TEXT");
            }

            if (newVersion >= 11 && previousVersion < 11) {
                getInboxMessages().executeRaw("ALTER TABLE InboxMessage ADD COLUMN orgName TEXT");
            }

            // Clears the stored refresh times so every resource is fetched again and fills the new
            // or emptied columns.
            PLUtil.clearUpdatedTimes();
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed step stops the later ones while the new version is still recorded, so the
            // tables are made again from the current classes; UpgradeManager empties them after a
            // new app version anyway.
            for (Class table : baseTables) {
                try {
                    // The true flag ignores errors while dropping, and any other SQLException is
                    // logged so the loop reaches every table before the rebuild.
                    TableUtils.dropTable(connectionSource, table, true);
                } catch (SQLException dropError) {
                    PLLog.printStackTrace(dropError);
                }
            }
            // Recreates every base table empty, through the same path a fresh install takes.
            onCreate(sqLiteDatabase, connectionSource);
            // This call is repeated here because the clear on the success path is skipped once a
            // step throws.
            PLUtil.clearUpdatedTimes();
        }
    }

    /**
     * Removes the whole database file named by DB_NAME through the application context. clearDB,
     * by contrast, keeps the tables and deletes only their rows.
     */
    public static void ClearDatabase() {
        Context context = PLApplication.getContext();
        context.deleteDatabase(DB_NAME);
    }

    /**
     * Each begin must be paired with an endTransaction on the same helper; both work on the
     * writable database.
     */
    public static void beginTransaction(Data db) {
        db.getWritableDatabase().beginTransaction();
    }

    public static void endTransaction(Data db) {
        endTransaction(db, true);
    }

    /**
     * With success set to false, the transaction ends without being marked successful, so Android
     * rolls back every change made since beginTransaction.
     */
    public static void endTransaction(Data db, boolean success) {
        if (success) db.getWritableDatabase().setTransactionSuccessful();
        db.getWritableDatabase().endTransaction();
    }

    /**
     * CONFLICT_REPLACE means that when a row clashes on a unique or primary key, the old row is
     * deleted and the new values are inserted in its place.
     */
    public static void insertToDB(String table, ContentValues cv, Data db) {
        db.getWritableDatabase().insertWithOnConflict(table, "", cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * This overload borrows the shared helper and releases it right after, so each call costs an
     * acquire and a release. The overload that takes a Data lets one helper, and one transaction,
     * cover many writes.
     */
    public static void insertToDB(String table, ContentValues cv) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        insertToDB(table, cv, db);
        OpenHelperManager.releaseHelper();
    }

    /**
     * CONFLICT_IGNORE keeps the existing row and drops the new one when a key clashes, which is
     * the opposite of insertToDB.
     */
    public static void insertToDBIgnore(String table, ContentValues cv, Data db) {
        db.getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static void insertToDBIgnore(String table, ContentValues cv) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        insertToDBIgnore(table, cv, db);
        OpenHelperManager.releaseHelper();
    }
    /**
     * Writes the organization's public login info into settings and does nothing for null input.
     * The opt* calls turn missing keys into false or an empty string, so such settings are
     * overwritten rather than left as they were. The school info refresh time is recorded only
     * when jInfo is non-null.
     */
    public static void processOrgAnonInfo(JSONObject jInfo) {
        if (jInfo != null) {
            JSONArray loginOptions = jInfo.optJSONArray("thirdPartyLoginOptions");
            // The two third-party login flags are rewritten only when the array is present. If it
            // is absent, both keep their earlier values; an empty array sets both to false, and
            // option names other than the two checked are ignored.
            if (loginOptions != null) {
                boolean fb = false;
                boolean google = false;
                for (int i = 0; i < loginOptions.length(); i++) {
                    String thisOption = loginOptions.optString(i);
                    if ("Facebook".equals(thisOption)) {
                        fb = true;
                    } else if ("Google".equals(thisOption)) {
                        google = true;
                    }
                }
                SettingsManager.setBoolean(Setting.FacebookLogin, fb);
                SettingsManager.setBoolean(Setting.GoogleLogin, google);
            }
            SettingsManager.setString(Setting.LoginHelpText, jInfo.optString("loginHelpText"));
            SettingsManager.setBoolean(Setting.HasEula, jInfo.optBoolean("hasEula"));
            SettingsManager.setBoolean(Setting.ShowForgotPassword, jInfo.optBoolean("showForgotPassword"));
            SettingsManager.setBoolean(Setting.LoginEnabled, jInfo.optBoolean("communityAppLoginEnabled"));
            SettingsManager.setBoolean(Setting.CommunityAppRequireLogin, jInfo.optBoolean("communityAppRequireLogin"));
            SettingsManager.setBoolean(Setting.PublicInfoEnabled, jInfo.optBoolean("communityAppPublicInfoEnabled"));
            SettingsManager.setString(Setting.Market, jInfo.optString("market"));

            // When validateString rejects the label, both label keys are deleted instead of
            // stored, so an earlier label does not linger.
            if (PLUtil.validateString(jInfo.optString("orgLabel"))) {
                SettingsManager.setString(Setting.OrgLabel, jInfo.optString("orgLabel"));
                SettingsManager.setString(Setting.OrgLabelPlural, jInfo.optString("orgLabelPlural"));
            } else {
                SettingsManager.delete(Setting.OrgLabel);
                SettingsManager.delete(Setting.OrgLabelPlural);
            }
            SettingsManager.setBoolean(Setting.AdminAppAutoLogout, jInfo.optBoolean("adminAppAutoLogout"));
            // Unlike the other strings, orgName falls back to null, so a missing key reaches
            // validateString as null. One fixed name is also excluded, so it never replaces the
            // stored org name.
            String orgName = jInfo.optString("orgName", null);
            if (PLUtil.validateString(orgName) && !"ParentLink".equals(orgName)) {
                PLUtil.setOrgName(orgName);
            }
            SettingsManager.setBoolean(Setting.SamlEnabledAdmin, jInfo.optBoolean("samlEnabledAdmin"));
            SettingsManager.setBoolean(Setting.SamlEnabledCommunity, jInfo.optBoolean("samlEnabledCommunity"));
            SettingsManager.setString(Setting.SamlSsoLabel, jInfo.optString("samlSsoLabel"));
            PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
        }
    }

    /**
     * Runs raw SQL with no bound arguments on the writable database. The caller owns the returned
     * Cursor and must close it.
     */
    public static Cursor rawQuery(String sql, Data db) {
        return db.getWritableDatabase().rawQuery(sql, null);
    }

    /**
     * The where clause is used as written, with no arguments; a null where deletes every row of
     * the table.
     */
    public static void removeFromDB(String table, String where, Data db) {
        db.getWritableDatabase().delete(table, where, null);
    }

    public static void resetDatabaseOnUpgrade() {
        new UpgradeManager().upgrade();
    }

    /**
     * Like rawQuery, but it runs on the readable database.
     */
    public static Cursor selectFromDB(String query, Data db) {
        return db.getReadableDatabase().rawQuery(query, null);
    }

    /**
     * The borrowed helper is released before the cursor is returned, and the caller still has to
     * close that cursor.
     */
    public static Cursor selectFromDB(String query) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        Cursor toReturn = selectFromDB(query, db);
        OpenHelperManager.releaseHelper();
        return toReturn;
    }

    /**
     * CONFLICT_REPLACE means that if the new values collide with another row's unique key, Android
     * deletes that other row so the update can go through.
     */
    public static void updateInDB(String table, ContentValues cv, String where, Data db) {
        db.getWritableDatabase().updateWithOnConflict(table, cv, where, null, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void updateInDB(String table, ContentValues cv, String where) {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        updateInDB(table, cv, where, db);
        OpenHelperManager.releaseHelper();
    }
}
