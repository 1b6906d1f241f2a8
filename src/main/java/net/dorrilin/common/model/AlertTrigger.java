/*
 * Stores one alert setting per type string, with short and long descriptions, an enabled flag and
 * a threshold string. The nested AlertType enum names the kinds of notification the app logs. It
 * also maps each kind to a notification id, builds the ticker text for a batch of alerts, and
 * parses stored names back into constants, with unknown names becoming Other.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.EnumSet;
import java.util.Random;

import net.dorrilin.common.R;

@DatabaseTable(tableName = "AlertTrigger")
public class AlertTrigger {


    /** Logged notification types. Keep in order:
     *   1. OrgStatusChange: Uses a random number generator for id of emergency notifications.
     *   2. Default: Use ordinal for id of all others.
     */
    public enum AlertType {
        NewMessage,
        OrgStatusChange,
        AssignmentGraded,
        MissingAssignment,
        LowAssignmentScore,
        ClassGradeUpdate,
        ClassGradeDropped,
        CafeteriaBalance,
        SocialMediaAlert,
        SocialMediaQuestion,
        SocialMediaVip,
        Other;

        /**
         * One generator shared by every constant, used only for OrgStatusChange ids.
         */
        private static Random rand = new Random();

        @NonNull
        public String multipleAlertsTickerText(Context context, int count) {
            String alertTypeText;
            switch (this) {
                case ClassGradeDropped:
                    alertTypeText = context.getString(R.string.alert_description_class_grade_drop);
                    break;
                case ClassGradeUpdate:
                    alertTypeText = context.getString(R.string.alert_description_class_grade_update);
                    break;
                case LowAssignmentScore:
                    alertTypeText = context.getString(R.string.alert_description_low_score);
                    break;
                case MissingAssignment:
                    alertTypeText = context.getString(R.string.alert_description_missing_assignment);
                    break;
                case AssignmentGraded:
                    alertTypeText = context.getString(R.string.alert_description_assignment_graded);
                    break;
                case CafeteriaBalance:
                    alertTypeText = context.getString(R.string.alert_description_cafeteria_balance);
                    break;
                case NewMessage:
                default:
                    return context.getString(R.string.multiple_notifications_body, count);
            }
            return context.getString(R.string.multiple_alerts_body, count, alertTypeText);
        }

        /**
         * nextInt(Integer.MAX_VALUE - 999) yields 0 to MAX_VALUE - 1000, so OrgStatusChange ids
         * never fall in the fixed range. Every other type reuses one fixed id, from NewMessage =
         * 100 up to Other = 111.
         */
        public int notificationID() {
            switch (this) {
                case OrgStatusChange:
                    // Random id from 1000 up to Integer.MAX_VALUE.
                    return 1000 + rand.nextInt(Integer.MAX_VALUE - 999);

                default:
                    return 100 + ordinal();
            }
        }

        public static AlertType fromString(@NonNull String s) {
            try {
                // valueOf is case-sensitive, so "newmessage" maps to Other; a null string throws
                // NullPointerException, which this catch does not handle.
                return AlertType.valueOf(s);
            } catch(IllegalArgumentException ex) {
                return Other;
            }
        }

        public static EnumSet<AlertType> inboxAlertTypes() {
            // EnumSet.of builds a new set on each call, so callers may change the result freely.
            return EnumSet.of(NewMessage, AssignmentGraded, MissingAssignment, LowAssignmentScore, ClassGradeDropped, ClassGradeUpdate, CafeteriaBalance);
        }

    }


    // Fields
    //
    @DatabaseField
    private Boolean enabled;

    /**
     * The type string is the primary key and is not generated, so each type has at most one row.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String type;

    @DatabaseField
    private String longDescription;

    @DatabaseField
    private String shortDescription;

    @DatabaseField
    private String threshold;


    // Constructors
    //
    public AlertTrigger() {}

    public AlertTrigger(String type, String shortDescription, String longDescription, Boolean enabled, String threshold) {
        this.type = type;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.enabled = enabled;
        this.threshold = threshold;
    }

    // Accessors
    //
    public Boolean getEnabled() {
        return enabled;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getThreshold() {
        return threshold;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }

    public String getType() {
        return type;
    }

    // Methods
    //
    @Override
    public String toString() {
        return String.format("<AlertTrigger:%s>", type);
    }
}
