/*
 * Static helpers over the ORMLite Data helper. Most public methods take the shared helper from
 * OpenHelperManager, run one DAO or raw query, and release it in a finally block, so acquires and
 * releases stay paired. A SQLException is logged through PLLog and turned into a fallback value;
 * depending on the method this is false, null, an empty list, -1 or 0. The block methods run
 * caller code against the Data helper inside ORMLite's callBatchTasks. They run either
 * synchronously while holding the class lock, or through PLUtil.execute, with the result posted
 * back through runOnUiThread.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.CafeteriaMenu;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;

/**
 * Utilities for database access
 */
@SuppressWarnings("unused,UnusedReturnValue")
public final class DatabaseUtil
{
    /**
     * Receives a block's result on the UI thread from the async methods; the result is null when
     * the block returned null or threw.
     */
    public interface DatabaseCallback<T>
    {
        void transactionComplete(@Nullable T result);
    }

    /**
     * A unit of work that receives the already-acquired Data helper. Anything it throws is caught,
     * logged and turned into a null result by executeBlock and executeTransactionBlock.
     */
    public interface DatabaseBlock<T>
    {
        @Nullable
        T databaseTransaction(@NonNull Data data) throws SQLException;
    }

    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private DatabaseUtil()
    {

    }

    /**
     * Opens a transaction on the writable SQLite database; it must be paired with endTransaction
     * on the same helper.
     */
    private static void beginTransaction(Data helper)
    {
        helper.getWritableDatabase().beginTransaction();
    }

    public static void clearDatabase()
    {
        Data db = getHelper();
        db.clearDB();
        releaseHelper();
    }

    public static <T> void create(T t)
    {
        Data db = getHelper();
        try
        {
            @SuppressWarnings("unchecked")
            Class<T> clazz = (Class<T>) t.getClass();
            Dao<T, ?> dao = db.getOrCreateDao(clazz);
            dao.create(t);
        }
        catch (SQLException e)
        {
            PLLog.error("Error updating object", e);
        }
        finally
        {
            releaseHelper();
        }
    }

    public static <T> boolean createOrUpdate(T t)
    {
        Data db = getHelper();
        boolean success = false;
        try
        {
            @SuppressWarnings("unchecked")
            Class<T> clazz = (Class<T>) t.getClass();
            Dao<T, ?> dao = db.getOrCreateDao(clazz);
            dao.createOrUpdate(t);
            // Set only when no SQLException was thrown; the result does not show whether a row was
            // created or updated.
            success = true;
        }
        catch (SQLException e)
        {
            PLLog.error("Error updating object", e);
        }
        finally
        {
            releaseHelper();
        }
        return success;
    }

    public static <T> boolean delete(T t)
    {
        Data db = getHelper();
        boolean ret = false;
        try
        {
            @SuppressWarnings("unchecked")
            Class<T> clazz = (Class<T>) t.getClass();
            Dao<T, ?> dao = db.getOrCreateDao(clazz);
            dao.delete(t);
            // True means no exception was thrown, not that a row was removed: the count from
            // dao.delete is discarded.
            ret = true;
        }
        catch (SQLException e)
        {
            PLLog.error("Error deleting object", e);
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    public static <T> int deleteAll(Class<T> clazz)
    {
        Data db = getHelper();
        try
        {
            Dao<T, Integer> dao = db.getOrCreateDao(clazz);
            // A delete builder with no where clause removes every row of the table. It returns the
            // row count, or -1 on error, so a failure can be told apart from an empty table (0).
            return dao.deleteBuilder().delete();
        }
        catch (SQLException e)
        {
            PLLog.error("Error deleting objects", e);
            return -1;
        }
        finally
        {
            releaseHelper();
        }
    }

    public static <T> int deleteById(Class<T> clazz, int id)
    {
        Data db = getHelper();
        try
        {
            Dao<T, Integer> dao = db.getOrCreateDao(clazz);
            // Returns the number of rows deleted. The 0 returned on error looks the same as an id
            // with no matching row. The DAO is typed with an Integer id, so clazz must have an
            // integer key.
            return dao.deleteById(id);
        }
        catch (SQLException e)
        {
            PLLog.error("Error deleting generic item", e);
            return 0;
        }
        finally
        {
            releaseHelper();
        }
    }

    public static void deleteInboxMessages(Integer... params)
    {
        // Wraps the varargs in a set from PLUtil.newHashSet and passes it to the Iterable
        // overload.
        deleteInboxMessages(PLUtil.newHashSet(params));
    }

    /**
     * Delete the given messages by setting the "deleted" column to true
     *
     * @param params The message ids
     */
    @SuppressWarnings("LiteralAsArgToStringEquals")
    public static void deleteInboxMessages(Iterable<Integer> params)
    {
        Data db = getHelper();
        ContentValues values = new ContentValues();
        // This is a soft delete: rows stay in the table, flagged as deleted, and getInboxMessages
        // leaves out rows where deleted is true.
        values.put("deleted", true);
        Data.updateInDB("InboxMessage",
                        values,
                        "_id IN (" + PLUtil.join(params) + ")",
                        db);
        releaseHelper();
    }

    public static void deleteWhere(String tableName, String where)
    {
        Data db = getHelper();
        try
        {
            // The table name and the where text go to Data.removeFromDB exactly as given. Any
            // exception reaches the caller, but the finally block still releases the helper.
            Data.removeFromDB(tableName, where, db);
        }
        finally
        {
            releaseHelper();
        }
    }

    private static void endTransaction(Data db, boolean success)
    {
        // Without setTransactionSuccessful, SQLiteDatabase.endTransaction rolls back every change
        // made since beginTransaction.
        if (success)
        {
            db.getWritableDatabase().setTransactionSuccessful();
        }
        db.getWritableDatabase().endTransaction();
    }

    public static <T> void executeAsyncBlock(@NonNull final PLActivity context,
                                             @NonNull final DatabaseBlock<T> block,
                                             @Nullable final DatabaseCallback<T> callback)
    {
        // executeBlock runs through PLUtil.execute, not on the calling thread. If callback is
        // null, the result is dropped; if not, it goes to context's UI thread.
        PLUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final T ret = executeBlock(block);
                if (callback != null)
                {
                    context.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.transactionComplete(ret);
                        }
                    });
                }
            }
        });
    }

    public static <T> void executeAsyncTransactionBlock(@NonNull final PLActivity context,
                                                        @NonNull final DatabaseBlock<T> block,
                                                        @Nullable final DatabaseCallback<T> callback)
    {
        PLUtil.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The same flow as executeAsyncBlock, but it runs executeTransactionBlock.
                final T ret = executeTransactionBlock(block);
                if (callback != null)
                {
                    context.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callback.transactionComplete(ret);
                        }
                    });
                }
            }
        });
    }

    /**
     * Static synchronized methods share the DatabaseUtil.class lock, so executeBlock and
     * executeTransactionBlock never run at the same time.
     */
    @Nullable
    public static synchronized <T> T executeBlock(@NonNull final DatabaseBlock<T> block)
    {
        final Data db = getHelper();
        T ret = null;
        try
        {
            // The Organization DAO is used only as an entry point to callBatchTasks, which runs
            // the block in ORMLite's batch mode. The block can still reach any table through db.
            Dao<Organization, Integer> dao = db.getOrganizations();
            Callable<T> callable = new Callable<T>()
            {
                @Override
                public T call() throws Exception
                {
                    return block.databaseTransaction(db);
                }
            };
            ret = dao.callBatchTasks(callable);
        }
        catch (Exception e)
        {
            // Every exception, including ones thrown inside the block, is logged here, and the
            // method returns null.
            PLLog.error("Error executing database block", e);
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    public static Cursor executeRawQuery(String query)
    {
        Data db = getHelper();
        try
        {
            // The helper is released as soon as Data.rawQuery returns, before the caller reads the
            // Cursor; closing the Cursor is left to the caller.
            return Data.rawQuery(query, db);
        }
        finally
        {
            releaseHelper();
        }
    }

    /**
     * The caller MUST do something with the returned Cursor!
     */
    public static Cursor executeSelectQuery(String query)
    {
        Data db = getHelper();
        try
        {
            // Like executeRawQuery, the helper is released before the returned Cursor is read.
            return Data.selectFromDB(query, db);
        }
        finally
        {
            releaseHelper();
        }
    }

    @Nullable
    public static synchronized <T> T executeTransactionBlock(@NonNull final DatabaseBlock<T> block)
    {
        final Data db = getHelper();
        T ret = null;
        try
        {
            // The body is the same as executeBlock: the block runs through the Organization DAO's
            // callBatchTasks.
            Dao<Organization, Integer> dao = db.getOrganizations();
            Callable<T> callable = new Callable<T>()
            {
                @Override
                public T call() throws Exception
                {
                    return block.databaseTransaction(db);
                }
            };
            ret = dao.callBatchTasks(callable);
        }
        catch (Exception e)
        {
            PLLog.error("Error executing database block", e);
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    @NonNull
    public static List<ActiveNotification> getActiveNotifications(String alertType)
    {
        Data db = getHelper();
        try
        {
            // Matches the alertType column exactly. On error, the message is logged without the
            // exception, and a new empty list is returned.
            return db.getActiveNotifications().queryForEq("alertType", alertType);
        }
        catch (SQLException e)
        {
            PLLog.error("Error fetching active notifications for alert type " + alertType);
            return new ArrayList<>();
        }
        finally
        {
            releaseHelper();
        }
    }

    @NonNull
    public static List<CafeteriaMenu> getCafeteriaMenus(Iterable<Integer> orgIDs)
    {
        Data db = getHelper();
        try
        {
            // Only SQLException is caught here; any other runtime exception from building the IN
            // clause reaches the caller after the helper is released.
            return db.getCafeteriaMenus().queryBuilder().where().in("organizationID", orgIDs).query();
        }
        catch (SQLException e)
        {
            PLLog.error("Error fetching cafeteria menus", e);
            return new ArrayList<>();
        }
        finally
        {
            releaseHelper();
        }
    }

    @Nullable
    public static List<CalendarEvent> getCalendarEvents(Iterable<String> eventIDs)
    {
        Data db = getHelper();
        List<CalendarEvent> ret = null;
        try
        {
            // Events are sorted by start time, ascending. Unlike most list getters here, this one
            // returns null, not an empty list, on error.
            ret = db.getEvents().queryBuilder()
                    .orderBy("start", true)
                    .where()
                    .in("_id", eventIDs).query();
        }
        catch (SQLException e)
        {
            PLLog.error("Error fetching calendar events", e);
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    /**
     * @param nativeCal true for ParentLink calendars
     * @param orgIDs    A list of org IDs
     * @return A list of calendars for the given org IDs
     */
    public static List<Cal> getCalendars(boolean nativeCal, Iterable<Integer> orgIDs,
                                         boolean cafeteria)
    {
        Data db = getHelper();
        List<Cal> ret;
        try
        {
            // The three conditions are ANDed together. For example, nativeCal=true and
            // cafeteria=false matches type "NATIVE" and category "DEFAULT"; the cafeteria flag
            // chooses "CAFETERIA" instead.
            ret = db.getCalendars().queryBuilder().where()
                    .in("organizationID", orgIDs).and()
                    .eq("type", nativeCal ? "NATIVE" : "WEB").and()
                    .eq("category", cafeteria ? "CAFETERIA" : "DEFAULT")
                    .query();
        }
        catch (SQLException e)
        {
            PLLog.error("Error fetching calendars", e);
            ret = new ArrayList<>();
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    @Nullable
    public static DeliveryAddress getDeliveryAddress(long addressID)
    {
        Data db = getHelper();
        DeliveryAddress ret;
        try
        {
            // Returns null both when no row has this id and when the query fails.
            ret = db.getDeliveryAddresses().queryForId(addressID);
        }
        catch (SQLException e)
        {
            PLLog.error("Error fetching Delivery Address", e);
            ret = null;
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    @NonNull
    public static List<Feed> getFeedsInMash(int mashID, Iterable<Integer> orgIDs)
    {
        Data db = getHelper();
        List<Feed> ret;
        try
        {
            // Matches feeds that belong to one of the organizations and also to this mashID.
            ret = db.getFeeds().queryBuilder().where()
                    .in("organizationID", orgIDs).and()
                    .eq("mashID", mashID).query();
        }
        catch (SQLException e)
        {
            PLLog.error("Error fetching feeds", e);
            ret = new ArrayList<>();
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    private static Data getHelper()
    {
        // OpenHelperManager counts references to the helper, so each call here must be matched by
        // exactly one releaseHelper. It uses the application context, so the helper does not
        // depend on any Activity.
        return OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
    }

    @SuppressWarnings("LiteralAsArgToStringEquals")
    @NonNull
    public static List<InboxMessage> getInboxMessages()
    {
        Data db = getHelper();
        try
        {
            // Newest first: the date column is sorted in descending order.
            QueryBuilder<InboxMessage, Integer> qb = db.getInboxMessages().queryBuilder()
                    .orderBy("date", false);
            Where<InboxMessage, Integer> w = qb.where().eq("deleted", false);
            // Logged-out users see only messages flagged anonymous; logged-in users see every
            // message that is not deleted.
            if (!PLUtil.isLoggedIn())
            {
                w.and().eq("anonymous", true);
            }
            return w.query();
        }
        catch (SQLException e)
        {
            PLLog.error("Error fetching inbox", e);
            return new ArrayList<>();
        }
        finally
        {
            releaseHelper();
        }
    }

    @NonNull
    public static List<MediaSource> getMediaSources(Iterable<Integer> orgIDs)
    {
        Data db = getHelper();
        List<MediaSource> ret;
        try
        {
            ret = db.getMediaSources().queryBuilder().where().in("organizationID",
                                                                 orgIDs).query();
        }
        catch (SQLException e)
        {
            PLLog.error("Error fetching media sources", e);
            ret = new ArrayList<>();
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    public static long getOrgCount()
    {
        Data db = getHelper();
        try
        {
            // Returns 0 on error, the same value as an empty table.
            return db.getOrganizations().countOf();
        }
        catch (SQLException e)
        {
            PLLog.error("Error counting orgs", e);
            return 0;
        }
        finally
        {
            releaseHelper();
        }
    }

    @NonNull
    public static List getSortedOrganizationsWithIDs(Iterable<Integer> orgIDs)
    {
        Data db = getHelper();
        try
        {
            PreparedQuery<Organization> query = db.getOrganizations().queryBuilder().where().in(
                    "_id",
                    orgIDs).prepare();
            // The prepared query goes to Organization.getSortedOrgList, which builds the list. The
            // helper is released only after that call returns. The list is returned as a raw type.
            return Organization.getSortedOrgList(query);
        }
        catch (SQLException e)
        {
            PLLog.error("Error fetching selected orgs", e);
            return new ArrayList<>();
        }
        finally
        {
            releaseHelper();
        }
    }

    /**
     * @param clazz The class of items to query for
     * @param ids   A list of ids to query for
     */
    @Nullable
    public static <T> List<T> queryByIntegerIDs(Class<T> clazz, Iterable<Integer> ids)
    {
        Data db = getHelper();
        List<T> vals = null;
        try
        {
            Dao<T, Integer> dao = db.getOrCreateDao(clazz);
            // Matches on the column named "_id", so clazz must map a column with that name.
            // Returns null on error, not an empty list.
            vals = dao.queryBuilder().where().in("_id", ids).query();
        }
        catch (SQLException e)
        {
            PLLog.error("Error querying generic item", e);
        }
        finally
        {
            releaseHelper();
        }
        return vals;
    }

    /**
     * @param clazz The class of items to query for
     * @param ids   A list of ids to query for
     */
    @Nullable
    public static <T> List<T> queryByStringIDs(Class<T> clazz, Iterable<String> ids)
    {
        Data db = getHelper();
        List<T> vals = null;
        try
        {
            Dao<T, String> dao = db.getOrCreateDao(clazz);
            // Like queryByIntegerIDs, but the DAO is typed with a String id for entities that have
            // string keys.
            vals = dao.queryBuilder().where().in("_id", ids).query();
        }
        catch (SQLException e)
        {
            PLLog.error("Error querying generic item", e);
        }
        finally
        {
            releaseHelper();
        }
        return vals;
    }

    @NonNull
    public static <T> List<T> queryForAll(Class<T> clazz)
    {
        Data db = getHelper();
        try
        {
            Dao<T, ?> dao = db.getOrCreateDao(clazz);
            // Returns an empty list on error, so a failure looks the same as an empty table.
            return dao.queryForAll();
        }
        catch (SQLException e)
        {
            PLLog.error("Error querying generic item", e);
            return new ArrayList<>();
        }
        finally
        {
            releaseHelper();
        }
    }

    @Nullable
    public static <T> List<T> queryForEq(Class<T> clazz, String field, Object value)
    {
        Data db = getHelper();
        List<T> ret = null;
        try
        {
            Dao<T, ?> dao = db.getOrCreateDao(clazz);
            // field is a column name, matched by equality. Returns null on error.
            ret = dao.queryForEq(field, value);
        }
        catch (SQLException e)
        {
            PLLog.error("Error in queryForEq", e);
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    /**
     * @param clazz The class of items to query for
     * @param id    The id to query for
     */
    @Nullable
    public static <T> T queryForId(Class<T> clazz, int id)
    {
        Data db = getHelper();
        T obj = null;
        try
        {
            // The DAO's Integer id type is not checked against the entity, so clazz must use an
            // integer key for this overload.
            Dao<T, Integer> dao = db.getOrCreateDao(clazz);
            obj = dao.queryForId(id);
        }
        catch (SQLException e)
        {
            PLLog.error("Error querying generic item", e);
        }
        finally
        {
            releaseHelper();
        }
        return obj;
    }

    /**
     * @param clazz The class of items to query for
     * @param id    The id to query for
     */
    @Nullable
    public static <T> T queryForId(Class<T> clazz, String id)
    {
        Data db = getHelper();
        T obj = null;
        try
        {
            // For entities with String keys. The result is null both when no row has this id and
            // when the query fails.
            Dao<T, String> dao = db.getOrCreateDao(clazz);
            obj = dao.queryForId(id);
        }
        catch (SQLException e)
        {
            PLLog.error("Error querying generic item", e);
        }
        finally
        {
            releaseHelper();
        }
        return obj;
    }

    public static <T> void refresh(T t)
    {
        Data db = getHelper();
        try
        {
            @SuppressWarnings("unchecked")
            Class<T> clazz = (Class<T>) t.getClass();
            Dao<T, ?> dao = db.getOrCreateDao(clazz);
            // Reloads t's fields from its stored row in place. Errors are logged and the object is
            // left as it was.
            dao.refresh(t);
        }
        catch (SQLException e)
        {
            PLLog.error("Error refreshing object", e);
        }
        finally
        {
            releaseHelper();
        }
    }

    private static void releaseHelper()
    {
        // Gives back the reference taken by getHelper; every path that called getHelper needs
        // exactly one of these calls.
        OpenHelperManager.releaseHelper();
    }

    public static <T> boolean update(T t)
    {
        Data db = getHelper();
        boolean ret = false;
        try
        {
            // Adds the helper lifecycle and error logging around update(t, db).
            ret = update(t, db);
        }
        catch (SQLException e)
        {
            PLLog.error("Error updating object", e);
        }
        finally
        {
            releaseHelper();
        }
        return ret;
    }

    public static <T> boolean update(T t, Data db) throws SQLException
    {
        @SuppressWarnings("unchecked")
        Class<T> clazz = (Class<T>) t.getClass();
        Dao<T, ?> dao = db.getOrCreateDao(clazz);
        int ret = dao.update(t);
        // True only when exactly one row changed; an object with no matching id updates 0 rows and
        // returns false. This overload throws SQLException, so it can be used inside a
        // DatabaseBlock that already holds the helper.
        return ret == 1;
    }
}
