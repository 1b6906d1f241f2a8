package net.dorrilin.common.model;

import android.os.AsyncTask;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.TempCache;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances of Cal represent a calendar.
 */
@DatabaseTable(tableName = "Calendar")
public class Cal implements BasicInfo, Serializable {

    /** Predefined colors for calendars. */
    private static final int[] COLORS = new int[]{
            R.color.calendar_red,
            R.color.calendar_orange,
            R.color.calendar_green,
            R.color.calendar_blue,
            R.color.calendar_purple,
            R.color.calendar_brown
    };

    /** Cache of calendars which has a TTL of 1 second. */
    private static TempCache<String, List<Cal>> cache = new TempCache<>();

    // **********************************************************************
    //region Callbacks
    // **********************************************************************

    /** Callbacks to execute when the calendars have loaded. */
    private static Map<String, CalendarsLoadedCallback> callbacks = new HashMap<>();

    /**
     * Adds a callback to the list of callbacks, replacing any callback already registered with the specified key.
     *
     * @param key      The unique key to use for the callback.
     * @param callback The CalendarsLoadedCallback callback to execute when the calendars have loaded.
     */
    private static void addCalendarsLoadedCallback(@NonNull String key, @NonNull CalendarsLoadedCallback callback) {
        // Callbacks are keyed by name, so registering again under the same key replaces the
        // earlier callback and it runs once.
        callbacks.put(key, callback);
    }

    /**
     * Cancels a CalendarsLoadedCallback callback registered with the specified key.
     *
     * @param key The unique key of the callback to cancel.
     */
    public static void cancelCalendarsLoadedCallback(@NonNull String key) {
        removeCalendarsLoadedCallback(key);
    }

    /** Removes a CalendarsLoadedCallback callback registered with the specified key. */
    private static void removeCalendarsLoadedCallback(@NonNull String key) {
        callbacks.remove(key);
    }


    /**
     * Callback interface which is executed when calendar loading has completed.
     */
    public interface CalendarsLoadedCallback {
        void calendarsLoaded(@Nullable List<Cal> calendars);
    }

    //endregion

    /** LoadCalendarsTask used to load the calendars. */
    private static LoadCalendarsTask loadCalendarsTask = null;

    /**
     * Task used to load the calendars.
     */
    public static class LoadCalendarsTask extends AsyncTask<Void, Void, List<Cal>> {

        /**
         * Set inside the database block once a server refresh has been stored.
         */
        boolean updated = false;

        public LoadCalendarsTask() {
            PLLog.debug("Initializing new LoadCalendarsTask");
        }

        @Override
        protected List<Cal> doInBackground(Void... params) {
            // A hit in the one-second cache skips both the database and the network, so several
            // callers close together share one result.
            List<Cal> ret = cache.get("cals");

            if (ret == null) {
                ret = DatabaseUtil.queryForAll(Cal.class);
                // The server is asked only when the stored list is stale or empty; otherwise the
                // local rows are used as they are.
                if (PLUtil.isResourceStale(PLUtil.Resource.CALENDARS) || !PLUtil.validateCollection(ret))  {
                    final JSONArray jCals = Api.CalendarsGetAllNative(new VolleyFuture<JSONArray>()).getOrNull();
                    if (jCals == null) {
                        PLLog.error("Error loading calendars");
                        // A failed request returns an empty list without caching it, so the next
                        // load tries again.
                        return new ArrayList<>();
                    }
                    ret = DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Cal>>() {
                        @Nullable
                        @Override
                        public List<Cal> databaseTransaction(@NonNull Data data) throws SQLException {
                            ArrayList<Cal> ret = new ArrayList<>();
                            Dao<Cal, Integer> dao = data.getCalendars();
                            Set<Integer> idsToKeep = new HashSet<>();
                            for (int i = 0; i < jCals.length(); i++) {
                                JSONObject jCal = jCals.optJSONObject(i);
                                if (jCal != null) {
                                    // Calendars the server sent but that come back null (no
                                    // organization found) are left out of idsToKeep, so their
                                    // NATIVE rows are deleted below.
                                    Cal cal = insertOrUpdate(jCal, dao);
                                    if (cal != null) {
                                        ret.add(cal);
                                        idsToKeep.add(cal.getId());
                                    }
                                }
                            }
                            DeleteBuilder<Cal, Integer> deleteBuilder = dao.deleteBuilder();
                            // Only NATIVE calendars missing from the response are removed; other
                            // types are kept regardless of the server list.
                            deleteBuilder.where().eq("type", "NATIVE").and().notIn("_id", idsToKeep);
                            int deleted = deleteBuilder.delete();
                            PLLog.debug(String.format(Locale.US, "Deleted %d native calendars not returned by server.", deleted));

                            // The update time is recorded inside the transaction, after the rows
                            // are written.
                            PLUtil.setUpdatedTime(PLUtil.Resource.CALENDARS);
                            updated = true;
                            return ret;
                        }
                    });
                }
                if (ret != null) {
                    // Only a non-null result is cached, for one second.
                    cache.put("cals", ret, 1000L);
                } else {
                    PLLog.error("Error loading calendars");
                    ret = new ArrayList<>();
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(List<Cal> cals) {
            // Cleared first so a callback that calls loadCalendarsWithCompletion again starts a
            // new task instead of attaching to this finished one.
            loadCalendarsTask = null;
            PLUtil.loadingStopped(PLUtil.Resource.CALENDARS);

            // Each callback is removed before it runs, over a copy of the keys, so a callback may
            // register a new one (kept for the next load) or cancel one not yet run.
            for (String key : new ArrayList<>(callbacks.keySet())) {
                CalendarsLoadedCallback callback = callbacks.remove(key);
                if (callback != null) {
                    PLLog.debug(String.format(Locale.US, "Executing LoadCalendarsTask callback with key %s", key));
                    callback.calendarsLoaded(cals);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            PLUtil.loadingStarted(PLUtil.Resource.CALENDARS);
        }
    }

    // **********************************************************************
    //region Properties
    // **********************************************************************

    /**
     * The Organization that this Cal instance belongs to.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    Organization organization;

    /**
     * The unique ID for this Cal.
     */
    @DatabaseField(id = true, columnName = "_id")
    private int id;

    /**
     * The calendar name.
     */
    @DatabaseField
    private String name;

    /**
     * The type of calendar, e.g. NATIVE.
     */
    @DatabaseField
    private String type;

    /**
     * The url of the calendar to load events from.
     */
    @DatabaseField
    private String url;

    /** The category of this Cal instance usually used to indicate its use. */
    @DatabaseField(defaultValue = "DEFAULT")
    private String category;

    /**
     * The color to use for the Cal instance.
     */
    @DatabaseField(columnName = "color_2")
    @ColorInt
    private int color;

    /** The name of the survey associated with this Cal. */
    @DatabaseField
    private String surveyName;

    /**
     * The url of the survey associated with this Cal.
     */
    @DatabaseField
    private String surveyUrl;

    /** Whether documents should be shown for this Cal. */
    @DatabaseField
    private boolean showDocuments;

    //endregion

    // **********************************************************************
    //region Constructors & Helpers
    // **********************************************************************

    /**
     * The Cal constructor, also used by ORMLite.
     */
    public Cal() {
        // Default constructor needed by ORMLite
    }

    private void ensureColor() {
        // Zero means no color was set, so the next one from the rotating palette is given; a
        // stored color stays as it is.
        if (this.color == 0) {
            this.color = getNextColor();
        }
    }

    //endregion

    // **********************************************************************
    //region Getters/Setters
    // **********************************************************************

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The Android color to use to display this Cal.
     */
    @ColorInt
    public int getColor() {
        return color;
    }

    /**
     * The Android color to use to display this Cal.
     */
    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    /** {@inheritDoc} */
    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** {@inheritDoc} */
    @Override
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /** Returns '' for the DEFAULT category and '_CAFETERIA' for any other category. */
    public String getSettingSuffix() {
        // Any category other than DEFAULT, including null, maps to the cafeteria suffix.
        return ("DEFAULT".equals(category)) ? "" : "_CAFETERIA";
    }

    /** Whether to show documents for this Cal. */
    public boolean getShowDocuments() {
        return showDocuments;
    }

    /** Whether to show documents for this Cal. */
    public void setShowDocuments(boolean show) {
        showDocuments = show;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    /** The type of Cal, e.g. NATIVE */
    public String getType() {
        return type;
    }

    /** The type of Cal, e.g. NATIVE */
    public void setType(String type) {
        this.type = type;
    }

    /** The url to load calendar items from. */
    public String getUrl() {
        return url;
    }

    /** The url to load calendar items from. */
    public void setUrl(String url) {
        this.url = url;
    }

    //endregion

    // **********************************************************************
    //region Implementation
    // **********************************************************************

    /** Inserts a new calendar using the specified DAO object. */
    public void insert(@NonNull Dao<Cal, Integer> dao) throws SQLException {
        ensureColor();

        dao.create(this);

        // A new NATIVE calendar is auto-selected only when the org's setting says new feeds should
        // be selected; updates never trigger this.
        if ("NATIVE".equals(this.type)) {
            if (PLUtil.newFeedShouldBeSelected(organization.getId())) {
                PLUtil.selectCalendar(this);
            }
        }
    }

    /** Inserts or updates a calendar. */
    public void insertOrUpdate() {
        DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
            @Nullable
            @Override
            public Object databaseTransaction(@NonNull Data data) throws SQLException {
                insertOrUpdate(data.getCalendars());
                return null;
            }
        });
    }

    /** Inserts or updates a calendar using the specified DAO object. */
    public void insertOrUpdate(@NonNull Dao<Cal, Integer> dao) throws SQLException {
        Cal exists = dao.queryForId(getId());
        if (exists != null) {
            // The existing row's color is kept, so an update never moves the calendar to a new
            // palette color.
            color = exists.color;
            update(dao);
        } else {
            insert(dao);
        }
    }

    /** Whether this Cal is a cafeteria calendar */
    public boolean isCafeteria() {
        return "CAFETERIA".equals(category);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return String.format("<Cal:%s>", id);
    }

    /** Updates a calendar using the specified DAO object. */
    public void update(@NonNull Dao<Cal, Integer> dao) throws SQLException {
        ensureColor();
        dao.update(this);
    }

    /** Updates this Cal's properties from the specified JSON object, looking up the organization by its ID. */
    public void updateFromJSON(JSONObject jCal) {
        updateFromJSON(jCal, null);
    }

    /** Updates this Cal's properties from the specified JSON object. */
    public void updateFromJSON(JSONObject jCal, Organization o) {
        this.id = jCal.optInt("calendarID");
        this.name = jCal.optString("name");
        this.type = jCal.optString("calendarType");
        this.url = jCal.optString("url");
        // Missing values become "DEFAULT" for category and true for showDocuments; the other
        // strings fall back to empty.
        this.category = jCal.optString("category", "DEFAULT");
        this.surveyName = jCal.optString("surveyName");
        this.showDocuments = jCal.optBoolean("showDocuments", true);
        this.surveyUrl = jCal.optString("surveyUrl");
        if (o != null) {
            this.organization = o;
        } else {
            this.organization = DatabaseUtil.queryForId(Organization.class, jCal.optInt("organizationID"));
        }
    }

    /** Creates a Cal instance from the specified JSON object, looking up the organization by its ID. */
    @Nullable
    public static Cal fromJSON(JSONObject jCal) {
        return fromJSON(jCal, null);
    }

    /** Creates a Cal instance from the specified JSON object. */
    @Nullable
    public static Cal fromJSON(JSONObject jCal, Organization organization) {
        Cal ret = new Cal();
        ret.updateFromJSON(jCal, organization);
        // Without a resolvable organization the calendar is rejected, and callers treat null as
        // skip or delete.
        if (ret.organization == null) {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns the next color to use for calendars.
     */
    @ColorInt
    public static int getNextColor() {
        // The modulo also guards against a stored index that is out of range; e.g. with 6 colors,
        // a stored 5 picks brown and saves 0 for the next call.
        int idx = SettingsManager.getInteger(Setting.CalendarColorIndex, 0) % COLORS.length;
        int color = PLApplication.getContext().getResources().getColor(COLORS[idx]);
        SettingsManager.setInteger(Setting.CalendarColorIndex, (idx + 1) % COLORS.length);
        return color;
    }

    /** Inserts or updates a calendar using the specified DAO object. */
    @Nullable
    public static Cal insertOrUpdate(JSONObject jCal, Dao<Cal, Integer> dao) throws SQLException {

        Cal ret;

        int calID = jCal.optInt("calendarID");
        boolean exists = (ret = dao.queryForId(calID)) != null;

        if (exists) {
            ret.updateFromJSON(jCal);
            // An existing row whose organization is no longer found is deleted rather than
            // updated.
            if (ret.organization == null) {
                dao.delete(ret);
                ret = null;
            } else {
                ret.update(dao);
            }
        } else {
            ret = fromJSON(jCal);
            if (ret != null) {
                ret.insert(dao);
            }
        }

        return ret;
    }

// **********************************************************************

    /** Loads calendars and calls the callback after loading has completed. */
    public static void loadCalendarsWithCompletion(@NonNull String callbackKey, @NonNull CalendarsLoadedCallback callback) {

        // The callback is registered before checking the task, so it also runs when a load is
        // already in progress; only one task runs at a time.
        addCalendarsLoadedCallback(callbackKey, callback);

        if (loadCalendarsTask == null) {
            loadCalendarsTask = new LoadCalendarsTask();
            PLUtil.executePooledAsyncTask(loadCalendarsTask);
        }
    }

    /** Stops loading calendars, if the calendars task is currently running. */
    public static void stopCalendarLoading() {
        if (loadCalendarsTask != null) {
            // Cancelling skips onPostExecute, so the registered callbacks are neither called nor
            // cleared and wait for the next load; the loading mark is cleared here.
            loadCalendarsTask.cancel(true);
            loadCalendarsTask = null;
            PLUtil.loadingStopped(PLUtil.Resource.CALENDARS);
        }
    }

    //endregion
}
