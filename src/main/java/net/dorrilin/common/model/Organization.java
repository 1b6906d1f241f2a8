package net.dorrilin.common.model;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A district, school or business, keyed by its organizationID. It is Serializable because
 * activities pass it as the "org" extra and other Serializable models hold it.
 */
@DatabaseTable(tableName = "Organization")
public class Organization implements Serializable, PLFilter.PLFilterable {

    // **********************************************************************
    //region Callbacks
    // **********************************************************************

    /** Callbacks to execute when the organizations have loaded. */
    private static Map<String, OrganizationsLoadedCallback> callbacks = new HashMap<>();

    /**
     * Cancels an OrganizationsLoadedCallback callback registered with the specified key.
     *
     * @param key The unique key of the callback to cancel.
     */
    public static void cancelOrgLoadedCallback(@NonNull String key) {
        // A callback removed before onPostExecute is never called; removing an absent key does
        // nothing.
        callbacks.remove(key);
    }

    /**
     * Callback interface which is executed when organization loading has completed.
     */
    public interface OrganizationsLoadedCallback {
        /**
         * Receives the list from doInBackground: the stored rows, the fresh server rows, or an
         * empty list when storing failed.
         */
        void organizationsLoaded(@Nullable List<Organization> orgs);
    }

    //endregion

    /** LoadOrganizationsTask used to load the organizations. */
    private static LoadOrganizationsTask loadOrganizationsTask = null;

    /**
     * Task used to load the organizations.
     */
    public static class LoadOrganizationsTask extends AsyncTask<Void, Void, List<Organization>> {

        /** Set inside the database block once a server refresh has been stored. */
        boolean updated = false;

        public LoadOrganizationsTask() {
            PLLog.debug("Initializing new LoadOrganizationsTask");
        }

        @Override
        protected List<Organization> doInBackground(Void... params) {
            // Stored rows come first, so they are returned when the server need not, or cannot, be
            // asked.
            List<Organization> ret = DatabaseUtil.queryForAll(Organization.class);
            // The server is asked only when the stored list is stale or empty.
            if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS) || !PLUtil.validateCollection(ret)) {
                // Waited for on this background thread; null is treated as a failed request.
                final JSONArray jOrgs = Api.OrganizationsGet(new VolleyFuture<JSONArray>()).getOrNull();
                if (jOrgs == null) {
                    // A failed request keeps the stored organizations, and the next load tries again.
                    PLLog.error("Error loading organizations");
                    return ret;
                }
                ret = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Organization>>() {
                    @Nullable
                    @Override
                    public List<Organization> databaseTransaction(@NonNull Data data) throws SQLException {
                        List<Organization> ret = new ArrayList<>();
                        Dao<Organization, Integer> dao = data.getOrganizations();
                        Set<Integer> idsToKeep = new HashSet<>();
                        for (int i = 0; i < jOrgs.length(); i++) {
                            JSONObject jOrg = jOrgs.optJSONObject(i);
                            // Array elements that are not objects are skipped.
                            if (jOrg != null) {
                                Organization org = new Organization(jOrg);
                                // createOrUpdate replaces the row with this id, so in-memory
                                // changes such as setName or setImage on stored rows are
                                // overwritten.
                                dao.createOrUpdate(org);
                                ret.add(org);
                                idsToKeep.add(org.getId());
                            }
                        }
                        // Organizations the server no longer returns are removed.
                        DeleteBuilder<Organization, Integer> deleteBuilder = dao.deleteBuilder();
                        deleteBuilder.where().notIn("_id", idsToKeep);
                        int deleted = deleteBuilder.delete();
                        PLLog.debug(String.format(Locale.US, "Deleted %d organizations not returned by server.", deleted));

                        // Marked fresh only inside the block, so a failed store leaves the
                        // resource stale and the next load asks again.
                        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
                        // Read in onPostExecute, which AsyncTask runs after this method returns.
                        updated = true;
                        return ret;
                    }
                });
                // A null result means the block failed; callbacks then get an empty list, not the
                // rows read earlier.
                if (ret == null) {
                    PLLog.error("Error storing organizations");
                    ret = new ArrayList<>();
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(List<Organization> orgs) {
            // Cleared first so a callback that loads again starts a new task.
            loadOrganizationsTask = null;
            // Pairs with loadingStarted in onPreExecute, on every path including errors.
            PLUtil.loadingStopped(PLUtil.Resource.SCHOOLS);

            Iterator<Map.Entry<String, OrganizationsLoadedCallback>> it = callbacks.entrySet().iterator();
            // Each callback runs once and is then removed through the iterator.
            while (it.hasNext()) {
                Map.Entry<String, OrganizationsLoadedCallback> pair = it.next();
                PLLog.debug(String.format(Locale.US, "Executing LoadOrganizationsTask callback with key %s", pair.getKey()));
                // Runs on the main thread, in the map's iteration order, which is not registration
                // order.
                pair.getValue().organizationsLoaded(orgs);
                it.remove();
            }

            // Sent only after a server refresh that stored organizations. Receivers reload, which
            // then reads the fresh table without asking the server, so the two do not loop.
            if (updated && !orgs.isEmpty()) {
                PLUtil.sendBroadcast("ORGS_UPDATED");
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground starts.
            PLUtil.loadingStarted(PLUtil.Resource.SCHOOLS);
        }
    }

    // **********************************************************************
    //region Properties
    // **********************************************************************

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    /** Looked up by this exact column name in SentBatch. */
    @DatabaseField(columnName = "name")
    private String name;

    /** DISTRICT, SCHOOL or BUSINESS. */
    @DatabaseField
    private String type;

    @DatabaseField
    private String phone;

    @DatabaseField
    private String fax;

    @DatabaseField
    private String email;

    @DatabaseField
    private String url;

    @DatabaseField
    private String facebookUrl;

    @DatabaseField
    private String address1;

    @DatabaseField
    private String address2;

    @DatabaseField
    private String city;

    @DatabaseField
    private String state;

    @DatabaseField
    private String zip;

    /** HTML. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String description;

    /** The JSON text of an array of strings, e.g. ["Math","Art"]. */
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String tags;

    /** The JSON text of an array of {type, label, value, externalApp}. */
    @DatabaseField(columnName = "directoryInfo", dataType = DataType.LONG_STRING)
    private String directoryInfoString;

    @DatabaseField
    private String statusName;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String statusDescription;

    /**
     * Null when the JSON has no "statusStartTime".
     */
    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime statusStartTime;

    @DatabaseField
    private String image;

    @DatabaseField
    private String thumbnail;

    /** Parsed directoryInfoString; transient so the org can be put in an Intent. */
    private transient JSONArray directoryInfo;

    //endregion

    // **********************************************************************
    //region Constructors
    // **********************************************************************

    /**
     * The Organization constructor, also used by ORMLite.
     */
    public Organization() {
        // Default constructor needed by ORMLite
    }

    /** Builds an organization from its JSON; a business's "imageURL" is applied by the caller. */
    public Organization(@NonNull JSONObject jOrg) {
        // 0 when the JSON has no "organizationID".
        id = jOrg.optInt("organizationID");
        name = jOrg.optString("name");
        type = jOrg.optString("type");
        phone = jOrg.optString("phone");
        fax = jOrg.optString("fax");
        email = jOrg.optString("email");
        url = jOrg.optString("url");
        facebookUrl = jOrg.optString("facebookUrl");
        address1 = jOrg.optString("address1");
        address2 = jOrg.optString("address2");
        city = jOrg.optString("city");
        state = jOrg.optString("state");
        zip = jOrg.optString("zip");
        description = jOrg.optString("description");
        // The arrays are stored as their JSON text; a missing key stores "".
        tags = jOrg.optString("tags");
        directoryInfoString = jOrg.optString("directoryInfo");
        statusName = jOrg.optString("statusName");
        statusDescription = jOrg.optString("statusDescription");
        String start = jOrg.optString("statusStartTime");
        // Read with DateUtil's default pattern, unlike the explicit pattern for article times.
        statusStartTime = PLUtil.validateString(start) ? DateUtil.parseDateTime(start) : null;
        image = jOrg.optString("image");
        thumbnail = jOrg.optString("thumbnail");
    }

    //endregion

    // **********************************************************************
    //region Getters/Setters
    // **********************************************************************

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Changes this object only; the row changes when the object is stored again.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    /** The address on several lines, or on one line for a map search. */
    public String getAddress(boolean singleLine) {
        return DeliveryAddress.formatAddress(address1, address2, city, state, zip, singleLine);
    }

    public String getDescription() {
        return description;
    }

    public String getTags() {
        return tags;
    }

    @Nullable
    public JSONArray getDirectoryInfo() {
        // A null parse result is not cached, so parsing is tried again on each call.
        if (directoryInfo == null) {
            directoryInfo = PLUtil.parseJsonArray(directoryInfoString);
        }
        return directoryInfo;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getStatusName() {
        return statusName;
    }

    /** The full status of this organization: name, description and start time. */
    public CharSequence getStatusText() {
        return getStatusText(statusName, statusDescription, statusStartTime, true);
    }

    @Override
    public String getFilterString() {
        return name;
    }

    //endregion

    // **********************************************************************
    //region Implementation
    // **********************************************************************

    @Override
    public String toString() {
        return String.format("<Organization:%s>", id);
    }

    /** The stored organization with this id, or null. */
    @Nullable
    public static Organization get(int id) {
        // Reads the database on the calling thread.
        return DatabaseUtil.queryForId(Organization.class, id);
    }

    /** The display text of a status name alone. */
    public static CharSequence getStatusText(String statusName) {
        return getStatusText(statusName, null, null, false);
    }

    /**
     * The status name, followed when showDetails is set by a second line with the description and
     * the start time, e.g. "Closed" over "Snow day\nSince Monday, January 6, 7:00 AM".
     */
    public static CharSequence getStatusText(String status, @Nullable String statusDescription, @Nullable DateTime statusStartTime, boolean showDetails) {
        if (!showDetails) {
            // Without details only the name is shown; a null name gives "".
            return status == null ? "" : status;
        }
        List<String> details = new ArrayList<>();
        // Blank descriptions are left out, so the second line can hold only the start time, or be
        // "".
        if (PLUtil.validateString(statusDescription)) {
            details.add(statusDescription);
        }
        if (statusStartTime != null) {
            details.add(PLApplication.getContext().getString(R.string.model_status_since,
                    DateUtil.formatDateTime(statusStartTime, "EEEE, MMMM d, h:mm a")));
        }
        return PLUtil.apply2LineStyle(status, TextUtils.join("\n", details));
    }

    /**
     * The stored organizations matching query (all when null), sorted by name, with the district
     * first under a "District" header and the rest under the plural organization label. Returns an
     * empty list on error.
     */
    @NonNull
    public static List<Object> getSortedOrgList(@Nullable final PreparedQuery<Organization> query) {
        List<Organization> orgs = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Organization>>() {
            @Nullable
            @Override
            public List<Organization> databaseTransaction(@NonNull Data data) throws SQLException {
                Dao<Organization, Integer> dao = data.getOrganizations();
                // A null query means every stored organization.
                return query == null ? dao.queryForAll() : dao.query(query);
            }
        });
        List<Object> ret = new ArrayList<>();
        if (orgs == null) {
            return ret;
        }
        Collections.sort(orgs, new Comparator<Organization>() {
            @Override
            public int compare(Organization lhs, Organization rhs) {
                // Null names sort as "", ahead of all others; case is ignored, e.g. "art" before
                // "Biology".
                String l = lhs.name == null ? "" : lhs.name;
                String r = rhs.name == null ? "" : rhs.name;
                return l.compareToIgnoreCase(r);
            }
        });
        List<Organization> districts = new ArrayList<>();
        List<Organization> others = new ArrayList<>();
        // Only an exact "DISTRICT" counts; SCHOOL, BUSINESS and null go to the second group, still
        // in name order.
        for (Organization o : orgs) {
            ("DISTRICT".equals(o.type) ? districts : others).add(o);
        }
        // Headers are Strings mixed with Organizations, hence List<Object>; e.g. ["District", D,
        // plural label, A, B]. An empty group gets no header.
        if (!districts.isEmpty()) {
            ret.add(PLApplication.getContext().getString(R.string.model_district_header));
            ret.addAll(districts);
        }
        if (!others.isEmpty()) {
            ret.add(PLUtil.getOrgLabel(true));
            ret.addAll(others);
        }
        return ret;
    }

    /** Loads organizations and calls the callback after loading has completed. */
    public static void loadOrganizationsWithCompletion(@NonNull String callbackKey, @NonNull OrganizationsLoadedCallback callback) {
        // Registered before checking the task, so it also runs when a load is already in
        // progress; a second registration under the same key replaces the first.
        callbacks.put(callbackKey, callback);

        // The task field and the callback map are not synchronized; onPostExecute changes both on
        // the main thread.
        if (loadOrganizationsTask == null) {
            loadOrganizationsTask = new LoadOrganizationsTask();
            PLUtil.executePooledAsyncTask(loadOrganizationsTask);
        }
    }

    //endregion
}
