/*
 * Persists a cafeteria menu built from server JSON, linked to an Organization row, with its extra
 * details stored as a JSON string column. The constructor sets id and menu type, then
 * updateFromJson fills the name, the organization (given or looked up by id), the extra info and
 * the last-update time. setOrganization keeps the stored orgName in step with the organization,
 * and setExtraInfo keeps the parsed and string forms of the extra info in step.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;
import org.json.JSONObject;

@DatabaseTable(tableName = "CafeteriaMenu")
public class CafeteriaMenu implements BasicInfo, Serializable, Comparable<CafeteriaMenu> {

    // Comparators
    //
    public int compareTo(@NonNull CafeteriaMenu another) {
        // Sorts by menu name, then by organization name for menus with the same name.
        return ComparisonChain.start()
                .compare(this.getName(), another.getName())
                .compare(this.getOrgName(), another.getOrgName())
                .result();
    }

    // Fields
    //
    /** Parsed extraInfoString; transient so the menu can be put in an Intent. */
    private transient JSONObject extraInfo;

    /**
     * Server id used directly as the primary key.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String menuType;

    /**
     * The persisted form of extraInfo; getExtraInfo rebuilds the object from it after a database
     * load or deserialization.
     */
    @DatabaseField(columnName = "extraInfo", dataType = DataType.LONG_STRING, canBeNull = true)
    private String extraInfoString;

    @DatabaseField(canBeNull = false, dataType = DataType.DATE_TIME)
    private DateTime lastUpdated;

    @DatabaseField
    private String name;

    /**
     * foreignAutoRefresh loads the full Organization row whenever a menu is read from the
     * database.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    /**
     * Copy of the organization's name set by setOrganization, so the name stays readable from this
     * row alone.
     */
    @DatabaseField
    private String orgName;


    // Constructors
    //
    public CafeteriaMenu() {}

    public CafeteriaMenu(@NonNull JSONObject info, @Nullable Organization org) {
        id = info.optInt("id");
        menuType = info.optString("type");

        updateFromJson(info, org);
    }


    // Accessors
    //
    @NonNull
    public JSONObject getExtraInfo() {
        // Parses on first use and caches the result until setExtraInfo replaces it.
        if (extraInfo == null) {
            extraInfo = PLUtil.parseJsonObject(extraInfoString, true);
        }
        return extraInfo;
    }

    public void setExtraInfo(@Nullable JSONObject extraInfo) {
        this.extraInfo = extraInfo;
        // A null object also clears the stored string, so the column becomes null on the next
        // save.
        if (extraInfo == null) {
            extraInfoString = null;
        } else {
            extraInfoString = extraInfo.toString();
        }
    }

    public int getId() {
        return id;
    }

    public DateTime getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(DateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrgName() {
        return orgName;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
        if (organization == null) {
            // With no organization the name becomes "" and not null.
            orgName = "";
        } else {
            orgName = organization.getName();
        }
    }

    // Methods
    //
    public void updateFromJson(@NonNull JSONObject info) {
        // Without an organization argument the organization is always looked up from the JSON's
        // organizationID.
        updateFromJson(info, null);
    }

    public void updateFromJson(@NonNull JSONObject info, @Nullable Organization org) {
        setName(info.optString("name"));
        // A supplied organization takes precedence over the organizationID in the JSON.
        if (org != null) {
            setOrganization(org);
        } else {
            setOrganization(Organization.get(info.optInt("organizationID")));
        }
        // A missing or non-object "extraInfo" yields null and so clears the stored extra info.
        setExtraInfo(info.optJSONObject("extraInfo"));
        // The pattern expects a literal ".00" after the seconds, and the time is read in the login
        // organization's timezone.
        setLastUpdated(DateUtil.parseDateTime(info.optString("lastUpdate"), "yyyy-MM-dd HH:mm:ss.00", DateUtil.getLoginOrgTimezone()));
    }

    // Class Methods
    //
    @NonNull
    public static CafeteriaMenu fromJSON(@NonNull JSONObject info, @Nullable Organization org) {
        return new CafeteriaMenu(info, org);
    }

}
