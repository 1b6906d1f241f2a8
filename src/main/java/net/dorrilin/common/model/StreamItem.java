/*
 * Represents one entry of a mixed activity stream and stores it in the "StreamItem" table through
 * ORMLite. The entry is built from a JSON detail object and a shared stream JSON whose "sources"
 * section holds calendars, feeds, media sources and menus. fromJson and updateFromJson set the
 * detail, which fills in group, key, time and id, and they resolve the owning organization.
 * CreateOrUpdateTask then writes the related records and the item rows in one database block, and
 * afterwards removes stored status rows that are missing from the batch. Static ID-keyed caches
 * are shared by all instances and by the task, so a lookup made for one item is reused for later
 * ones.
 */
package net.dorrilin.common.model;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;
import net.dorrilin.common.util.Function;

import org.jetbrains.annotations.Contract;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "StreamItem")
public class StreamItem implements Serializable, Comparable<StreamItem> {

    /**
     * The status flags are compared first, and time only breaks ties. Time is passed as (another,
     * this), which reverses the natural order so that later times sort first. For example, two
     * feed entries at 10:00 and 11:00 are ordered 11:00, then 10:00.
     */
    @Override
    public int compareTo(@NonNull StreamItem another) {
        boolean iAmStatus = getType() == Type.ORG_STATUS;
        boolean anotherIsStatus = another.getType() == Type.ORG_STATUS;
        return ComparisonChain.start()
                .compareTrueFirst(iAmStatus, anotherIsStatus)
                .compare(another.time, this.time)
                .result();
    }

    /**
     * Each constant carries the group string that appears in the JSON "group" field and in the
     * stored group column.
     */
    public enum Type {
        ORG_STATUS("status"),
        CALENDAR_EVENT("calendarEvents"),
        FEED_ENTRY("feedEntries"),
        MEDIA_ENTRY("media"),
        INBOX_MESSAGE("messages"),
        ACADEMIC_ALERT("alerts"),
        FLYER("flyers"),
        MARKETPLACE("marketplace"),
        CAFETERIA_MENU_DAY("cafeteriaMenuDays"),
        ADVERTISEMENT("ad");

        private final String group;

        Type(String group) {
            this.group = group;
        }

        /**
         * Scans every constant and compares strings exactly, so case matters. Null, input rejected
         * by PLUtil.validateString, or an unknown group all return null.
         */
        @Nullable
        @Contract("null -> null")
        public static Type fromGroup(@Nullable String group) {
            if (PLUtil.validateString(group)) {
                for (Type type : Type.values()) {
                    if (type.group.equals(group)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    /**
     * These are process-wide caches keyed by integer ID. updateFromJson reads and fills the
     * organization cache, and CreateOrUpdateTask fills the others as it resolves sources.
     */
    private static SparseArray<Organization> cachedOrgs = new SparseArray<>();
    private static SparseArray<MediaSource> cachedMediaSources = new SparseArray<>();
    private static SparseArray<Feed> cachedFeeds = new SparseArray<>();
    private static SparseArray<Cal> cachedCalendars = new SparseArray<>();
    private static SparseArray<CafeteriaMenu> cachedMenus = new SparseArray<>();

    /**
     * The primary key is built as group + " - " + key, for example "feedEntries - 42". updateIDs
     * and forAd both use this format, so deleteItems can match on it.
     */
    @DatabaseField(id = true, columnName = "_id") private String id;
    @DatabaseField private int calendarID;
    @DatabaseField private int cafeteriaMenuID;
    @DatabaseField private int feedID;
    @DatabaseField private int mediaSourceID;
    @DatabaseField(dataType = DataType.DATE_TIME, canBeNull = false) private DateTime time;
    /**
     * Group and key are declared unique together, and they are the same pair that forms id.
     */
    @DatabaseField(uniqueCombo = true, canBeNull = false) private String group;
    @DatabaseField(uniqueCombo = true, canBeNull = false) private String key;
    /**
     * Holds the persisted JSON text. The parsed detail object is rebuilt from it on demand.
     */
    @DatabaseField(dataType = DataType.LONG_STRING, canBeNull = false, columnName = "detail") private String detailStr;
    @DatabaseField(columnName = "private") private boolean isPrivate;
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    private transient JSONObject detail = null;
    /**
     * Caches the result of Type.fromGroup for the current group.
     */
    private Type type = null;
    private CalendarEvent calendarEvent;
    private CafeteriaMenu menu;
    private CafeteriaMenuDay menuDay;
    private Article feedEntry = null;
    private Cal calendar;
    private Advertisement ad;

    public Advertisement getAd() {
        return ad;
    }

    public CafeteriaMenu getCafeteriaMenu() {
        return menu;
    }

    public CafeteriaMenuDay getCafeteriaMenuDay() {
        return menuDay;
    }

    public Cal getCalendar() {
        return calendar;
    }

    public CalendarEvent getCalendarEvent() {
        return calendarEvent;
    }

    /**
     * Parses detailStr on the first call. A successful parse also runs updateIDs, which rewrites
     * group, key, time and id from the JSON. If the parse fails, the stack trace is printed and
     * null is returned, and the next call tries the parse again.
     */
    public JSONObject getDetail() {
        if (detail == null) {
            if (detailStr == null) {
                return null;
            }
            try {
                detail = new JSONObject(detailStr);
                updateIDs();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return detail;
    }

    /**
     * Keeps the object and its string form in step. Passing null clears only detailStr, and group,
     * key, time and id keep their previous values.
     */
    public void setDetail(JSONObject detail) {
        this.detail = detail;
        if (detail == null) {
            detailStr = null;
        } else {
            detailStr = detail.toString();
            updateIDs();
        }
    }

    public Article getFeedEntry() {
        return feedEntry;
    }

    public String getGroup() {
        return group;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Throws NumberFormatException for a null key or a key that is not a number. A status key,
     * which is a time string, is one example.
     */
    public Integer getKeyAsInteger() {
        return Integer.parseInt(key);
    }

    /**
     * Returns def instead of throwing, so a key such as "abc" gives def.
     */
    public Integer getKeyAsInteger(Integer def) {
        try {
            return getKeyAsInteger();
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public Organization getOrganization() {
        return organization;
    }

    public DateTime getTime() {
        return time;
    }

    /**
     * The lookup result is stored on first use. An unknown group leaves type null, so every later
     * call repeats the lookup.
     */
    public final Type getType() {
        if (type == null) {
            type = Type.fromGroup(group);
        }
        return type;
    }

    /**
     * This helper and the ones below test the raw group string, which matches the group names on
     * the Type constants.
     */
    public boolean isAd() {
        return "ad".equals(group);
    }

    public boolean isAlert() {
        return Type.ACADEMIC_ALERT.group.equals(group);
    }

    public boolean isCalendarEvent() {
        return "calendarEvents".equals(group);
    }

    public boolean isMenuDay() {
        return "cafeteriaMenuDays".equals(group);
    }

    public boolean isStatus() {
        return "status".equals(group);
    }

    @Override
    public String toString() {
        return String.format("<StreamItem:%s>", id);
    }

    /*
     * Helpers
     */

    private void updateIDs() {
        // Derives identity from the JSON. A status item keys on its time string, a calendar event
        // on eventInstanceID, and a menu day on "menuID-date", so menuID 7 gives "7-" followed by
        // the date text. Every other type keys on "id". optString returns "" for a missing field,
        // so the key can be empty and id then ends with " - ".
        group = detail.optString("group");
        if (this.getType() == Type.ORG_STATUS) {
            key = detail.optString("time");
            // The time is parsed with the pattern "yyyy-MM-dd HH:mm:ss Z" in UTC. Every branch
            // uses the same "time" field and pattern.
            time = DateUtil.parseDateTime(detail.optString("time"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
        } else {
            if (isCalendarEvent()) {
                key = detail.optString("eventInstanceID");
            } else if (isMenuDay()) {
                key = String.format("%s-%s", detail.optString("menuID"), detail.optString("date"));
            } else if (isStatus()) {
                key = detail.optString("time");
            } else {
                key = detail.optString("id");
            }
            time = DateUtil.parseDateTime(detail.optString("time"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
        }
        // A group of "feedEntries" with key "42" gives the id "feedEntries - 42".
        id = group + " - " + key;
    }

    /*
     * Persistence
     */

    public static int deleteAllItems() {
        // Removes every row through DatabaseUtil, logs the count and returns it.
        int deleted = DatabaseUtil.deleteAll(StreamItem.class);
        PLLog.debug("Deleted " + deleted + " (all) stream items.");
        return deleted;
    }

    public static Integer deleteItems(final List<String> ids) {
        // A null or empty list returns 0 without touching the database. Otherwise a single DELETE
        // with an IN clause over _id runs, and the number of affected rows is returned.
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Nullable
            @Override
            public Integer databaseTransaction(@NonNull Data db) throws SQLException {
                if (ids != null && !ids.isEmpty()) {
                    Dao<StreamItem, String> streamItemDao = db.getStreamItems();
                    DeleteBuilder<StreamItem, String> deleteBuilder = streamItemDao.deleteBuilder();
                    deleteBuilder.where().in("_id", ids);
                    PreparedDelete<StreamItem> query = deleteBuilder.prepare();
                    PLLog.debug("[Query] " + query.getStatement());
                    int deleted = streamItemDao.delete(query);
                    PLLog.debug("[Query] Deleted " + deleted + " stream items");
                    return deleted;
                }
                return 0;
            }
        });
    }

    /**
     * Deletes stored alert rows whose detail mentions alertType, then broadcasts their ids so
     * listeners can remove them.
     */
    public static Integer deleteItemsForAlertType(final String alertType) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Integer>() {
            @Nullable
            @Override
            public Integer databaseTransaction(@NonNull Data db) throws SQLException {
                Dao<StreamItem, String> streamItemDao = db.getStreamItems();
                // LIKE with % on both sides matches alertType anywhere in the stored JSON text,
                // not only in a type field. Any % or _ inside alertType also acts as a wildcard.
                List<StreamItem> streamItems = streamItemDao.queryBuilder().where().eq("group", "alerts").and().like("detail", "%" + alertType + "%").query();
                // The count comes from the fetched list, not from the return value of delete.
                int deleted = streamItems.size();
                streamItemDao.delete(streamItems);
                PLLog.debug("[Query] Deleted" + deleted + " rows");
                // The broadcast is sent only when at least one row was found. Its ids go under the
                // extra "streamItemIDs" with the action "BROADCAST_STREAM_ITEMS_DELETED".
                if (!streamItems.isEmpty()) {
                    ArrayList<String> ids = PLUtil.map(streamItems, new Function<StreamItem, String>() {
                        @Nullable
                        @Override
                        public String apply(@Nullable StreamItem input) {
                            return input != null ? input.getId() : null;
                        }
                    });
                    Intent i = new Intent("BROADCAST_STREAM_ITEMS_DELETED");
                    i.putStringArrayListExtra("streamItemIDs", ids);
                    PLUtil.sendBroadcast(i);
                }
                return deleted;
            }
        });
    }

    /*
     * Initialization
     */

    public static StreamItem forAd(Advertisement ad, DateTime simulatedTime) {
        // Ad items are built in memory with a caller-supplied time and no detail.
        // CreateOrUpdateTask skips storing them because isAd is true.
        StreamItem item = new StreamItem();
        item.group = "ad";
        item.time = simulatedTime;
        item.key = String.valueOf(ad.getId());
        item.id = item.group + " - " + item.key;
        item.ad = ad;
        return item;
    }

    /**
     * Returns null whenever no organization was resolved. That covers an unknown group, an
     * organization ID of 0, or an ID found in neither the cache nor the database.
     */
    @Nullable
    public static StreamItem fromJson(@NonNull JSONObject detail, @NonNull JSONObject stream) {
        StreamItem item = new StreamItem();
        updateFromJson(item, detail, stream);
        return item.organization == null ? null : item;
    }

    /**
     * Runs on an AsyncTask background thread. Items passed to execute are appended to the
     * collection given to the constructor, so that collection must accept addAll. The stream
     * object provides the source JSON used to create missing calendars, feeds, media sources and
     * menus.
     */
    public static class CreateOrUpdateTask extends AsyncTask<StreamItem, Void, Void> {

        private Collection<StreamItem> items;
        private JSONObject stream;

        public CreateOrUpdateTask(Collection<StreamItem> items, JSONObject stream) {
            this.items = items;
            this.stream = stream;
        }

        @Override
        protected Void doInBackground(StreamItem... newItems) {
            if (newItems != null && newItems.length > 0) {
                items.addAll(PLUtil.newArrayList(newItems));
            }
            // The item loop and the status cleanup run together inside one
            // DatabaseUtil.executeTransactionBlock call.
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Void>() {
                @Nullable
                @Override
                public Void databaseTransaction(@NonNull Data db) throws SQLException {
                    Dao<Feed, Integer> feedDao = db.getFeeds();
                    Dao<Article, Integer> articleDao = db.getArticles();
                    Dao<Cal, Integer> calendarDao = db.getCalendars();
                    Dao<MediaSource, Integer> mediaSourceDao = db.getMediaSources();
                    Dao<InboxMessage, Integer> inboxMessageDao = db.getInboxMessages();
                    Dao<StreamItem, String> streamItemDao = db.getStreamItems();
                    Dao<CafeteriaMenu, Integer> menuDao = db.getCafeteriaMenus();
                    Dao<CafeteriaMenuDay, String> menuDayDao = db.getCafeteriaMenuDays();

                    // Collects the ids of status items in this batch, which become the keep-list
                    // for the cleanup delete at the end.
                    List<String> statusIDs = new ArrayList<>();
                    for (StreamItem item : items) {
                        // Cancellation is checked before each item. Returning here also skips the
                        // status cleanup below.
                        if (isCancelled()) {
                            return null;
                        }
                        // getDetail is called first because parsing the detail is what sets group
                        // and therefore the type.
                        JSONObject detail = item.getDetail();
                        Type type = item.getType();
                        switch (type) {
                            case ORG_STATUS:
                                statusIDs.add(item.getId());
                                break;
                            case INBOX_MESSAGE:
                                // The message is merged with any stored copy, marked as not
                                // deleted, and saved.
                                InboxMessage message = InboxMessage.mergeWithJson(inboxMessageDao, detail);
                                message.setDeleted(false);
                                inboxMessageDao.createOrUpdate(message);
                                break;
                            case CALENDAR_EVENT:
                                // The calendar is taken from the cache. On a miss it is inserted
                                // or updated from the stream source and then cached. If neither
                                // source has it, the event is built with a null calendar.
                                int calendarID = detail.optInt("calendarID");
                                Cal calendar = cachedCalendars.get(calendarID);
                                if (calendar == null) {
                                    JSONObject calendarObj = getSource("calendars", String.valueOf(calendarID), stream);
                                    if (calendarObj != null) {
                                        calendar = Cal.insertOrUpdate(calendarObj, calendarDao);
                                        cachedCalendars.put(calendarID, calendar);
                                    }
                                }
                                CalendarEvent event = CalendarEvent.fromJSON(detail, calendar);
                                db.getEvents().createOrUpdate(event);
                                item.calendar = calendar;
                                item.calendarEvent = event;
                                break;
                            case CAFETERIA_MENU_DAY:
                                // The menu is resolved from the cache first, then by database ID,
                                // and only then from the stream source. The stream path saves the
                                // new menu before the day is built.
                                CafeteriaMenu menu = cachedMenus.get(item.cafeteriaMenuID);
                                if (menu == null) {
                                    menu = menuDao.queryForId(item.cafeteriaMenuID);
                                    if (menu == null) {
                                        JSONObject menuObj = getSource("cafeteriaMenus", String.valueOf(item.cafeteriaMenuID), stream);
                                        menu = CafeteriaMenu.fromJSON(menuObj, getOrFetchOrg(menuObj.optInt("organizationID"), db));
                                        menuDao.createOrUpdate(menu);
                                    }
                                }
                                CafeteriaMenuDay menuDay = CafeteriaMenuDay.fromJSON(detail, menu);
                                menuDayDao.createOrUpdate(menuDay);
                                item.menu = menu;
                                item.menuDay = menuDay;
                                break;
                            case MEDIA_ENTRY:
                                // This branch only makes sure the media source row exists. The
                                // item keeps just mediaSourceID in its own column.
                                MediaSource mediaSource = cachedMediaSources.get(item.mediaSourceID);
                                if (mediaSource == null) {
                                    mediaSource = mediaSourceDao.queryForId(item.mediaSourceID);
                                    if (mediaSource == null) {
                                        JSONObject sourceObj = getSource("mediaSources", String.valueOf(item.mediaSourceID), stream);
                                        mediaSource = MediaSource.fromJSON(sourceObj, getOrFetchOrg(sourceObj.optInt("organizationID"), db));
                                        mediaSourceDao.createOrUpdate(mediaSource);
                                    }
                                }
                                break;
                            case FEED_ENTRY:
                                // The feed source is read on every pass, even when the feed is
                                // cached, because feedObj is also passed to Article.updateFromJson
                                // below.
                                int feedID = detail.optInt("feedID");
                                Feed feed = cachedFeeds.get(feedID);
                                JSONObject feedObj = getSource("feeds", String.valueOf(feedID), stream);
                                if (feed == null && feedObj != null) {
                                    feed = Feed.fromJSON(feedObj, getOrFetchOrg(feedObj.optInt("organizationID"), db));
                                    if (feed != null) {
                                        feedDao.createOrUpdate(feed);
                                        cachedFeeds.put(feedID, feed);
                                    }
                                }
                                // The article is matched by its numeric key, and a non-numeric key
                                // falls back to ID 0. A match is updated in place, and otherwise a
                                // new article is created from the detail.
                                item.feedEntry = articleDao.queryForId(item.getKeyAsInteger(0));
                                if (item.feedEntry == null) {
                                    item.feedEntry = Article.fromJSON(detail, feed);
                                    articleDao.create(item.feedEntry);
                                } else {
                                    Article.updateFromJson(item.feedEntry, detail, feedObj, feed);
                                    articleDao.update(item.feedEntry);
                                }
                                break;
                        }
                        // Ad items are never written as stream rows. Every other type is created
                        // or updated by its id.
                        if (!item.isAd()) {
                            streamItemDao.createOrUpdate(item);
                        }
                    }
                    // Drop stored status items that are no longer part of this stream
                    DeleteBuilder<StreamItem, String> deleteBuilder = streamItemDao.deleteBuilder();
                    // Only rows in the "status" group are affected, and rows of other groups stay
                    // as they are.
                    deleteBuilder.where().eq("group", "status").and().notIn("_id", statusIDs);
                    deleteBuilder.delete();
                    return null;
                }
            });
        }

        /**
         * Checks the cache before the database. A missing organization is cached as null, and
         * because the check is for null, the next call queries again.
         */
        private Organization getOrFetchOrg(int orgID, @NonNull Data db) throws SQLException {
            Organization org = cachedOrgs.get(orgID);
            if (org == null) {
                org = db.getOrganizations().queryForId(orgID);
                cachedOrgs.put(orgID, org);
            }
            return org;
        }
    }

    /**
     * setDetail derives group, key, time and id first. The organization ID then depends on the
     * type. Status, alert, inbox, flyer and marketplace items read it from the detail itself,
     * while calendar, media, feed and menu items read it from their source object in stream. Ads
     * match no branch, so their ID stays 0 and no organization is set.
     */
    public static void updateFromJson(StreamItem item, JSONObject detail, JSONObject stream) {
        item.setDetail(detail);
        Type type = item.getType();
        if (item.detail != null) {
            int organizationID = 0;
            // Privacy is reset on each call. Alerts are always private, and an inbox message is
            // private unless its detail has an "anonymous" key, whatever that key's value.
            item.isPrivate = false;

            // An unknown group has no type and no organization, so fromJson drops it.
            if (type != null) switch (type) {
                case ORG_STATUS:
                    organizationID = item.detail.optInt("displayOrgID", 0);
                    break;
                case ACADEMIC_ALERT:
                    organizationID = item.detail.optInt("organizationID", 0);
                    item.isPrivate = true;
                    break;
                case INBOX_MESSAGE:
                    organizationID = item.detail.optInt("organizationID", 0);
                    item.isPrivate = !item.detail.has("anonymous");
                    break;
                case FLYER:
                    organizationID = item.detail.optInt("orgID", 0);
                    break;
                case MARKETPLACE:
                    organizationID = item.detail.optInt("organizationID", 0);
                    break;
                case CALENDAR_EVENT:
                    item.calendarID = item.detail.optInt("calendarID", 0);
                    JSONObject json = getSource("calendars", String.valueOf(item.calendarID), stream);
                    if (json != null) {
                        organizationID = json.optInt("organizationID", 0);
                    }
                    break;
                case MEDIA_ENTRY:
                    item.mediaSourceID = item.detail.optInt("sourceID", 0);
                    JSONObject source = getSource("mediaSources", String.valueOf(item.mediaSourceID), stream);
                    if (source != null) {
                        organizationID = source.optInt("organizationID", 0);
                    }
                    break;
                case FEED_ENTRY:
                    item.feedID = item.detail.optInt("feedID", 0);
                    JSONObject feed = getSource("feeds", String.valueOf(item.feedID), stream);
                    if (feed != null) {
                        organizationID = feed.optInt("organizationID", 0);
                    }
                    break;
                case CAFETERIA_MENU_DAY:
                    item.cafeteriaMenuID = item.detail.optInt("menuID", 0);
                    JSONObject menu = getSource("cafeteriaMenus", String.valueOf(item.cafeteriaMenuID), stream);
                    if (menu != null) {
                        organizationID = menu.optInt("organizationID", 0);
                    }
                    break;
            }

            // A cache hit is reused. An ID of 0 is never looked up, so the organization is left
            // unchanged. Only non-null database results are added to the cache here.
            Organization org = cachedOrgs.get(organizationID);
            if (org != null) {
                item.organization = cachedOrgs.get(organizationID);
            } else if (organizationID != 0) {
                // The database lookup is timed under the label "lookupOrganization".
                PLUtil.startTiming("lookupOrganization");
                item.organization = DatabaseUtil.queryForId(Organization.class, organizationID);
                if (item.organization != null) {
                    cachedOrgs.put(organizationID, item.organization);
                }
                PLUtil.stopTiming("lookupOrganization");
            }
        }
    }

    /**
     * Reads stream["sources"][group][key]. For example, ("feeds", "12") returns the JSON object
     * for feed 12. A missing group object or a missing key returns null.
     */
    @Nullable
    public static JSONObject getSource(@NonNull String group, @NonNull String key, @NonNull JSONObject stream) {
        JSONObject groupObject = stream.optJSONObject("sources").optJSONObject(group);
        return groupObject != null ? groupObject.optJSONObject(key) : null;
    }
}
