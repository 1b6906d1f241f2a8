package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user account (the signed-in user, a relative or a directory person) with its profile,
 * permissions and the lists shown on the account screens. Nested lists and objects are kept as
 * their JSON text; delivery addresses and relationships are rows of their own tables.
 */
@DatabaseTable(tableName = "Account")
public class Account {

    /**
     * The id is the server's accountID, not a generated key, so createOrUpdate matches the stored
     * row by it.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String title;

    @DatabaseField
    private String gradeLevel;

    @DatabaseField
    private String studentIDs;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String bio;

    @DatabaseField
    private String profilePicUrl;

    /** Set when the picture was changed on this device only; a server refresh then keeps it. */
    @DatabaseField
    private boolean profilePictureLocallySaved;

    @DatabaseField
    private boolean canEditProfilePicture;

    @DatabaseField
    private boolean canViewAssignments;

    @DatabaseField
    private boolean upcomingAssignmentsEnabled;

    @DatabaseField
    private boolean missingAssignmentsEnabled;

    @DatabaseField
    private boolean canViewClasses;

    @DatabaseField
    private boolean canViewAttendance;

    /** Array of {id, name, phoneNumber}. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String organizations;

    @DatabaseField
    private String directoryPhone;

    @DatabaseField
    private String directoryEmail;

    /** Object {handle, url}. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String directoryTwitter;

    /** Object {url}. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String directoryLinkedIn;

    /** Array of {name, url}. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String directoryUrls;

    /** Array of {name, url}. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String sections;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String calendarEvents;

    /** Object keyed by calendarID whose values are calendar JSON. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String calendars;

    /** Added by Data.onUpgrade at version 6 as "infoDict TEXT". */
    @DatabaseField(columnName = "infoDict", dataType = DataType.LONG_STRING)
    private String infoDict;

    /** Object {top: [...], additional: [...]}; added by Data.onUpgrade at version 10. */
    @DatabaseField(columnName = "uploadedStudentInfoStr", dataType = DataType.LONG_STRING)
    private String uploadedStudentInfoStr;

    /** Array of {orgID, balance, url, app}. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String cafeteria;

    /** Array of {orgID, balance, bookCount, url, app}. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String library;

    /** Array of route objects whose values are all kept as strings. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String busRoutes;

    /** Filled by ORMLite only on queried rows, so a new account is read back after saving. */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<DeliveryAddress> deliveryAddresses;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<Relationship> relationships;

    public Account() {
        // Default constructor needed by ORMLite
    }

    @Override
    public String toString() {
        // Only the id is shown, so logging an account does not print its profile.
        return String.format("<Account:%s>", id);
    }

    // Getters/Setters
    //
    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getGradeLevel() {
        return gradeLevel;
    }

    public String getStudentIDs() {
        return studentIDs;
    }

    public String getBio() {
        return bio;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public boolean isProfilePictureLocallySaved() {
        return profilePictureLocallySaved;
    }

    public void setProfilePictureLocallySaved(boolean profilePictureLocallySaved) {
        this.profilePictureLocallySaved = profilePictureLocallySaved;
    }

    public boolean canEditProfilePicture() {
        return canEditProfilePicture;
    }

    public boolean canViewAssignments() {
        return canViewAssignments;
    }

    public boolean upcomingAssignmentsEnabled() {
        return upcomingAssignmentsEnabled;
    }

    public boolean missingAssignmentsEnabled() {
        return missingAssignmentsEnabled;
    }

    public boolean canViewClasses() {
        return canViewClasses;
    }

    public boolean canViewAttendance() {
        return canViewAttendance;
    }

    /** Maps with the keys "id", "name" and "phoneNumber". */
    @NonNull
    public List<Map<String, String>> getOrganizations() {
        // This is never null. The list is empty when the stored text holds no objects.
        return mapList(organizations);
    }

    public ForeignCollection<DeliveryAddress> getDeliveryAddresses() {
        return deliveryAddresses;
    }

    public ForeignCollection<Relationship> getRelationships() {
        return relationships;
    }

    public String getDirectoryPhone() {
        return directoryPhone;
    }

    public String getDirectoryEmail() {
        return directoryEmail;
    }

    @Nullable
    public JSONObject getDirectoryTwitter() {
        return PLUtil.parseJsonObject(directoryTwitter);
    }

    @Nullable
    public JSONObject getDirectoryLinkedIn() {
        return PLUtil.parseJsonObject(directoryLinkedIn);
    }

    public String getDirectoryUrls() {
        return directoryUrls;
    }

    public String getSections() {
        return sections;
    }

    public String getCalendarEvents() {
        return calendarEvents;
    }

    public String getCalendars() {
        return calendars;
    }

    @NonNull
    public JSONObject getInfoDict() {
        // This is never null, even when no info was stored.
        return PLUtil.parseJsonObject(infoDict, true);
    }

    /** The top-level uploaded items, or null when there are none. */
    @Nullable
    public JSONArray getTopUploadedStudentInfo() {
        return uploadedStudentInfo("top");
    }

    /** The items behind "Additional Information", or null when there are none. */
    @Nullable
    public JSONArray getAdditionalUploadedStudentInfo() {
        return uploadedStudentInfo("additional");
    }

    /** Maps with the keys "orgID", "balance", "url" and, for an external app, "app". */
    @NonNull
    public List<Map<String, String>> getCafeteriaInfoList() {
        return mapList(cafeteria);
    }

    /** Maps with the keys "orgID", "balance", "bookCount", "url" and, for an external app, "app". */
    @NonNull
    public List<Map<String, String>> getLibraryInfoList() {
        return mapList(library);
    }

    @NonNull
    public ArrayList<Map<String, String>> getBusRoutes() {
        return mapList(busRoutes);
    }

    // Methods
    //
    @Nullable
    private JSONArray uploadedStudentInfo(String key) {
        // Both lists come from one stored object. An empty array is returned as null, so callers
        // check only for null.
        JSONArray items = PLUtil.parseJsonObject(uploadedStudentInfoStr, true).optJSONArray(key);
        return items != null && items.length() > 0 ? items : null;
    }

    /**
     * Turns the text of an array of objects into maps of their non-null values as strings; a
     * nested object such as "app" becomes its JSON text, and a number such as orgID 12 becomes "12".
     */
    @NonNull
    private static ArrayList<Map<String, String>> mapList(String text) {
        ArrayList<Map<String, String>> ret = new ArrayList<>();
        JSONArray items = PLUtil.parseJsonArray(text, true);
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                Map<String, String> map = new HashMap<>();
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Null and missing values are left out. Otherwise optString would store the
                    // text "null".
                    if (!item.isNull(key)) {
                        map.put(key, item.optString(key));
                    }
                }
                ret.add(map);
            }
        }
        return ret;
    }

    private void updateFromJson(@NonNull JSONObject jAccount) {
        // A missing accountID gives 0.
        id = jAccount.optInt("accountID");
        name = jAccount.optString("name");
        title = jAccount.optString("title");
        gradeLevel = jAccount.optString("gradeLevel");
        studentIDs = jAccount.optString("studentIDs");
        bio = jAccount.optString("bio");
        // A picture changed only on this device keeps its URL over the server's. updateFromJson
        // never clears the flag itself.
        if (!profilePictureLocallySaved) {
            profilePicUrl = jAccount.optString("profilePicURL");
        }
        canEditProfilePicture = jAccount.optBoolean("canEditProfilePicture");
        canViewAssignments = jAccount.optBoolean("canViewAssignments");
        upcomingAssignmentsEnabled = jAccount.optBoolean("upcomingAssignmentsEnabled");
        missingAssignmentsEnabled = jAccount.optBoolean("missingAssignmentsEnabled");
        canViewClasses = jAccount.optBoolean("canViewClasses");
        canViewAttendance = jAccount.optBoolean("canViewAttendance");
        // Nested values are stored as their JSON text; a missing key stores "".
        organizations = jAccount.optString("organizations");
        directoryPhone = jAccount.optString("directoryPhone");
        directoryEmail = jAccount.optString("directoryEmail");
        directoryTwitter = jAccount.optString("directoryTwitter");
        directoryLinkedIn = jAccount.optString("directoryLinkedIn");
        directoryUrls = jAccount.optString("directoryUrls");
        sections = jAccount.optString("sections");
        calendarEvents = jAccount.optString("calendarEvents");
        calendars = jAccount.optString("calendars");
        infoDict = jAccount.optString("infoDict");
        uploadedStudentInfoStr = jAccount.optString("uploadedStudentInfo");
        cafeteria = jAccount.optString("cafeteria");
        library = jAccount.optString("library");
        busRoutes = jAccount.optString("busRoutes");
    }

    /**
     * Saves the account JSON with its "deliveryAddresses" and "relationships", replacing the
     * account's earlier rows, and returns the account read back from the database so its
     * collections are filled. Returns null when the save fails.
     */
    @Nullable
    public static Account insertOrUpdate(@NonNull final JSONObject jAccount) {
        // The saved account, its addresses and its relationships are written in one block, and
        // null is returned when the block fails.
        return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Account>() {
            @Nullable
            @Override
            public Account databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<Account, Integer> dao = db.getAccounts();
                Dao<DeliveryAddress, Long> addressDao = db.getDeliveryAddresses();
                Dao<Relationship, Integer> relationshipDao = db.getRelationships();
                // The same accountID key that updateFromJson uses for the id is used here for the
                // lookup, the deletes and the final read. A missing key gives 0.
                int id = jAccount.optInt("accountID");

                // A stored row is updated in place, so its locally saved picture survives.
                Account account = dao.queryForId(id);
                if (account == null) {
                    account = new Account();
                }
                account.updateFromJson(jAccount);
                dao.createOrUpdate(account);

                // All existing addresses and relationships of the account are deleted before the
                // new ones are inserted. Entries the server no longer lists therefore disappear,
                // and repeated saves do not duplicate rows.
                DeleteBuilder<DeliveryAddress, Long> deleteAddresses = addressDao.deleteBuilder();
                deleteAddresses.where().eq("accountID", id);
                deleteAddresses.delete();
                DeleteBuilder<Relationship, Integer> deleteRelationships = relationshipDao.deleteBuilder();
                deleteRelationships.where().eq("accountID", id);
                deleteRelationships.delete();

                JSONArray jAddresses = jAccount.optJSONArray("deliveryAddresses");
                // If "deliveryAddresses" is missing, no addresses are added after the delete
                // above, so the account ends up with none. The same applies to relationships.
                for (int i = 0; jAddresses != null && i < jAddresses.length(); i++) {
                    JSONObject jAddress = jAddresses.optJSONObject(i);
                    if (jAddress != null) {
                        addressDao.createOrUpdate(DeliveryAddress.fromJSON(jAddress, account));
                    }
                }
                JSONArray jRelationships = jAccount.optJSONArray("relationships");
                for (int i = 0; jRelationships != null && i < jRelationships.length(); i++) {
                    JSONObject jRelationship = jRelationships.optJSONObject(i);
                    if (jRelationship != null) {
                        relationshipDao.create(Relationship.fromJSON(jRelationship, account));
                    }
                }

                // The row is read back because the in-memory account's foreign collections are
                // empty for a new account and stale after the deletes.
                return dao.queryForId(id);
            }
        });
    }
}
