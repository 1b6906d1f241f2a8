/*
 * Records each notification the app has shown, with its alert type, an integer notification id,
 * the alert body and a time, so it can later be found and withdrawn. Each static delete helper
 * runs inside a DatabaseUtil block, queries the matching rows through the DAO, and passes them to
 * deleteNotifications. That helper cancels each notification in the system notification manager,
 * using the alert type as tag and notificationID as id, and then deletes its row. deleteAll clears
 * the whole table and cancels every notification in one step. Rows sort by time.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "ActiveNotification")
public class ActiveNotification implements Comparable<ActiveNotification> {


    private static final String TAG = ActiveNotification.class.getSimpleName();

    /**
     * Orders by when first; alertBody only breaks ties between equal times.
     */
    public int compareTo(@NonNull ActiveNotification another) {
        return ComparisonChain.start()
                .compare(this.when, another.when)
                .compare(this.alertBody, another.alertBody)
                .result();
    }

    // Fields
    //
    @DatabaseField
    private String accountID;
    @DatabaseField
    private String alertBody;
    /**
     * Holds AlertType.name() strings, the form deleteNotificationsWithType queries by; indexed
     * because each type-based delete filters on this column.
     */
    @DatabaseField(index = true)
    private String alertType;
    /**
     * Row key assigned by the database on insert; unrelated to notificationID, which is what the
     * notification manager knows.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private long id;
    /**
     * Not unique: several rows may share one id, and deleteNotificationsWithID removes all of
     * them.
     */
    @DatabaseField(index = true)
    private int notificationID;
    /**
     * DATE_TIME lets ORMLite persist the Joda DateTime directly.
     */
    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime when;

    // Accessors
    //
    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getAlertBody() {
        return alertBody;
    }

    public void setAlertBody(String alertBody) {
        this.alertBody = alertBody;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public DateTime getWhen() {
        return when;
    }

    public void setWhen(DateTime when) {
        this.when = when;
    }

    // Utilities
    //
    public static int deleteAll() {
        int deleted = DatabaseUtil.deleteAll(ActiveNotification.class);
        PLLog.debug(TAG, String.format(Locale.US, "*** Deleted all (%d) active notifications.", deleted));
        // Cancels every notification of the app, including any that never had a row, after the
        // table is emptied.
        PLApplication.getNotificationManager().cancelAll();
        return deleted;
    }

    // Helper method for cancelling and deleting a list of notifications.
    private static int deleteNotifications(List<ActiveNotification> notifications, Dao<ActiveNotification, Integer> dao) throws SQLException {
        // The count is the number of rows found, taken before the loop; dao.delete's own return
        // value is not used.
        int deleted = notifications.size();
        for (ActiveNotification n : notifications) {
            PLLog.verbose(TAG, String.format(Locale.US, "Deleting ActiveNotification. Type: %s. ID: %d. Body: %s", n.alertType, n.notificationID, n.alertBody));
            // Cancelled by the same tag and id pair it was shown with, then its row is removed.
            PLApplication.getNotificationManager().cancel(n.alertType, n.notificationID);
            dao.delete(n);
        }
        return deleted;
    }

    // Deletes active notifications matching the provided notification id and returns the number deleted.
    public static Integer deleteNotificationsWithID(final int notificationID) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Nullable
            @Override
            public Integer databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<ActiveNotification, Integer> dao = db.getActiveNotifications();
                // Example: if three rows share notificationID 105, all three are cancelled and 3
                // is returned.
                List<ActiveNotification> notifications = dao.queryForEq("notificationID", notificationID);

                int deleted = deleteNotifications(notifications, dao);
                PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications for id %d.", deleted, notificationID));
                return deleted;
            }
        });
    }

    // Deletes active notifications of the provided type and returns the number deleted.
    public static Integer deleteNotificationsWithType(@NonNull final AlertTrigger.AlertType alertType) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Nullable
            @Override
            public Integer databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<ActiveNotification, Integer> dao = db.getActiveNotifications();
                // Matches on the enum's name because that is the stored form of alertType.
                List<ActiveNotification> notifications = dao.queryForEq("alertType", alertType.name());

                int deleted = deleteNotifications(notifications, dao);
                PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications for type %s.", deleted, alertType));
                return deleted;
            }
        });
    }

    // Deletes active notifications of the provided types.
    public static Integer deleteNotificationsWithTypes(@NonNull final EnumSet<AlertTrigger.AlertType> types) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Nullable
            @Override
            public Integer databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<ActiveNotification, Integer> dao = db.getActiveNotifications();
                // Converts the set to name strings so the IN clause compares against the stored
                // column values.
                List<String> names = PLUtil.enumNames(types);
                List<ActiveNotification> notifications = dao.queryBuilder().where().in("alertType", names).query();

                int deleted = deleteNotifications(notifications, dao);
                PLLog.debug(TAG, String.format(Locale.US, "*** Deleted %d active notifications. Types: %s", deleted, PLUtil.join(names)));
                return deleted;
            }
        });
    }

}
