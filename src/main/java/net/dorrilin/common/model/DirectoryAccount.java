/*
 * Holds one staff member's directory record for storage through ORMLite. The JSON constructor and
 * updateFromJson copy the server object into the fields, and the getters hand back the stored
 * strings as they are, leaving the nested parts for callers to parse.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * A staff member's directory record, keyed by accountID. Sections, events and calendars are kept
 * as their JSON text.
 */
@DatabaseTable(tableName = "DirectoryAccount")
public class DirectoryAccount {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String title;

    @DatabaseField
    private String orgName;

    @DatabaseField
    private String email;

    @DatabaseField
    private String phone;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String bio;

    @DatabaseField
    private String image;

    /** Array of {name}. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String sections;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String calendarEvents;

    /** Object keyed by calendarID whose values are calendar JSON. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String calendars;

    public DirectoryAccount() {
        // Default constructor needed by ORMLite
    }

    /**
     * Sets every field from jAccount through updateFromJson, so the object can be saved as soon as
     * it is built.
     */
    public DirectoryAccount(@NonNull JSONObject jAccount) {
        updateFromJson(jAccount);
    }

    @Override
    public String toString() {
        return String.format("<DirectoryAccount:%s>", id);
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getBio() {
        return bio;
    }

    public String getImage() {
        return image;
    }

    public String getSections() {
        return sections;
    }

    public String getCalendarEvents() {
        return calendarEvents;
    }

    /**
     * Returns the raw text; callers must parse it, and it may be "" when the server omitted the
     * key.
     */
    public String getCalendars() {
        return calendars;
    }

    /**
     * Overwrites all eleven fields, id included, so reusing an instance for another account's JSON
     * changes which row it saves to.
     */
    public void updateFromJson(@NonNull JSONObject jAccount) {
        // optInt gives 0 when accountID is missing or not numeric, so such records all share id 0.
        id = jAccount.optInt("accountID");
        // optString gives "" for a missing key, so a record built from JSON holds no null strings.
        name = jAccount.optString("name");
        title = jAccount.optString("title");
        orgName = jAccount.optString("orgName");
        email = jAccount.optString("email");
        phone = jAccount.optString("phone");
        bio = jAccount.optString("bio");
        image = jAccount.optString("image");
        // Nested values are stored as their JSON text; a missing key stores "".
        sections = jAccount.optString("sections");
        calendarEvents = jAccount.optString("calendarEvents");
        calendars = jAccount.optString("calendars");
    }
}
