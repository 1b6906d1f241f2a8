/*
 * Fetches the list of ads from the server, saves it to the local table and hands each requester
 * only the ads flagged for its screen location. loadAdvertisementsFromServer is the entry point:
 * it joins a running LoadAdvertisementsTask, answers at once from the in-memory allAds list while
 * that is fresh, or starts a new task. In the background the task parses the JSON, then in one
 * transaction upserts each ad and deletes rows missing from the new list. onPostExecute clears the
 * shared task, caches the list on success and drains the per-location callback queues with
 * filtered ads or the error. removeCachedAds forces the next call back to the server.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.AdvertisementDetail;
import net.dorrilin.common.Api;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Advertisement")
public class Advertisement {

    // Constants
    //
    public enum Location {
        /**
         * ALL matches every ad in showInLocation, whatever its flags.
         */
        NEWS, TOP_STORIES, STREAM, ALL
    }
    public enum Event {
        IMPRESSION, TAP, CONVERSION
    }

    // Defaults
    //
    // Keeps a local copy of the full list of ads; it is filtered per location on request.
    private static List<Advertisement> allAds;

    // The active AsyncTask (static so all activities can share the results).
    private static LoadAdvertisementsTask loadAdvertisementsTask;


    // Subclasses
    //
    public static class LoadAdvertisementsTask extends AsyncTask<Void, Void, List<Advertisement>> {

        // Data
        //
        private Exception error;
        /**
         * One queue of waiting callbacks per location, so onPostExecute filters the ad list once
         * per location and not once per callback.
         */
        private Map<Location, Queue<PLUtil.Callback<List<Advertisement>>>> callbackQueueMap = new ConcurrentHashMap<>();
        /**
         * Lets a caller cancel by a string key without keeping the callback; a later addCallback
         * with the same key replaces the earlier pair.
         */
        private Map<String, Pair<Location, PLUtil.Callback<List<Advertisement>>>> keyedCallbackMap = new ConcurrentHashMap<>();

        // Constructor
        //
        public LoadAdvertisementsTask(PLUtil.Callback<List<Advertisement>> callback, Location filterLocation, String key) {
            addCallback(callback, filterLocation, key);
        }

        // Methods
        //
        public void addCallback(PLUtil.Callback<List<Advertisement>> callback, Location filterLocation, String key) {
            // The first callback for a location creates that location's queue.
            if (!callbackQueueMap.containsKey(filterLocation)) {
                Queue<PLUtil.Callback<List<Advertisement>>> q = new ConcurrentLinkedQueue<>();
                callbackQueueMap.put(filterLocation, q);
            }

            if (key != null) {
                Pair<Location, PLUtil.Callback<List<Advertisement>>> value = new Pair<>(filterLocation, callback);
                keyedCallbackMap.put(key, value);
            }

            // Adding the same callback twice for one location queues it twice, so it is called
            // twice.
            callbackQueueMap.get(filterLocation).offer(callback);
        }

        public void cancelCallback(String key) {
            Pair<Location, PLUtil.Callback<List<Advertisement>>> value = keyedCallbackMap.get(key);
            if (value != null) {
                // Only removes the callback from its location's queue; after onPostExecute has
                // drained the queues this has no effect.
                cancelCallback(value.first, value.second);
            }
        }

        public void cancelCallback(Location filterLocation, PLUtil.Callback<List<Advertisement>> callback) {
            Queue<PLUtil.Callback<List<Advertisement>>> queue = callbackQueueMap.get(filterLocation);
            if (queue != null) {
                // Queue.remove takes out a single matching entry.
                queue.remove(callback);
            }
        }

        // AsyncTask Overrides
        //
        @Override
        protected List<Advertisement> doInBackground(Void... params) {
            VolleyFuture<JSONObject> future = new VolleyFuture<>();
            // The request result arrives through the future; get() below waits for it on this
            // background thread and reports a failed request as ExecutionException.
            Api.AdvertisementsGet(future);
            List<Advertisement> ads = new ArrayList<>();

            try {
                JSONArray adsArr = future.get().optJSONArray("ads");

                // A response without an "ads" array, or entries that are not objects, are skipped,
                // leaving fewer ads or an empty list.
                if (adsArr != null) {
                    for (int i = 0; i < adsArr.length(); ++i) {
                        JSONObject adObj = adsArr.optJSONObject(i);
                        if (adObj != null) {
                            Advertisement ad = Advertisement.fromJson(adObj);
                            ads.add(ad);
                        }
                    }
                }

                // Both steps run in one transaction so the table never holds a mix of old and new
                // lists.
                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Nullable
                    @Override
                    public Object databaseTransaction(@NonNull Data db) throws SQLException {
                        Dao<Advertisement, Integer> dao = db.getAdvertisements();
                        List<Integer> idsToKeep = new ArrayList<>();

                        for (Advertisement ad : ads) {
                            // The server id is the primary key, so an ad already stored is updated
                            // in place instead of duplicated.
                            dao.createOrUpdate(ad);
                            idsToKeep.add(ad.getId());
                        }

                        DeleteBuilder<Advertisement, Integer> deleteBuilder = dao.deleteBuilder();
                        // Removes every stored ad whose id is absent from this response, so the
                        // table mirrors the server list.
                        deleteBuilder.where().notIn("_id", idsToKeep);
                        deleteBuilder.delete();
                        return null;
                    }
                });

            } catch (InterruptedException|ExecutionException e) {
                // Kept so onPostExecute reports the failure through onError.
                error = e;
            }

            // Returned even after a failure; it then holds only what was parsed before the
            // exception, and onPostExecute reports the error instead of using it.
            return ads;
        }

        @Override
        protected void onPostExecute(List<Advertisement> advertisements) {
            // Cleared first so any load request made from now on, including from the callbacks
            // below, uses the cache or a new task and does not join this finished one.
            loadAdvertisementsTask = null;
            // This cached list is reused by later calls until the resource is marked stale or
            // removeCachedAds clears it; a failed load is neither cached nor marked fresh, so the
            // next call asks the server again.
            if (error == null) {
                allAds = advertisements;
                PLUtil.setUpdatedTime(PLUtil.Resource.ADVERTISEMENTS);
            }

            // Filter and send appropriate callbacks.
            for (Map.Entry<Location, Queue<PLUtil.Callback<List<Advertisement>>>> entry : callbackQueueMap.entrySet()) {
                Location filterLocation = entry.getKey();
                Queue<PLUtil.Callback<List<Advertisement>>> callbacks = entry.getValue();
                List<Advertisement> filteredAds = new ArrayList<>();

                // Example: ads A (news) and B (news, stream) give NEWS [A, B], STREAM [B] and ALL
                // [A, B].
                if (advertisements != null) {
                    for (Advertisement ad : advertisements) {
                        if (ad.showInLocation(filterLocation)) {
                            filteredAds.add(ad);
                        }
                    }
                }

                // Polls until empty, so each queued callback is called once and the queue ends
                // empty.
                while (!callbacks.isEmpty()) {
                    PLUtil.Callback<List<Advertisement>> callback = callbacks.poll();

                    if (callback != null) {
                        // A failed request reaches every waiter as onError.
                        if (error != null) {
                            callback.onError(error);
                        } else {
                            callback.onSuccess(filteredAds);
                        }
                    }
                }
            }
        }

    }


    // Object Variables
    //
    @DatabaseField
    private String content;
    /**
     * Uses the server's id as the key (not generated), which is what createOrUpdate matches on.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private String link;
    @DatabaseField
    private String sponsorImageUrl;
    @DatabaseField
    private String sponsorName;
    @DatabaseField
    private String sponsorThumbnailImageUrl;
    @DatabaseField
    private String thumbnailImageUrl;
    @DatabaseField
    private String title;

    // Flags for which locations to display the ad in
    @DatabaseField
    private boolean news;
    @DatabaseField
    private boolean topStories;
    @DatabaseField
    private boolean stream;

    // Object Methods
    //
    @Override
    public String toString() {
        return String.format("<Advertisement:%s>", id);
    }

    // Getters
    //
    public String getContent() {
        return content;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }

    public String getSponsorImageUrl() {
        return sponsorImageUrl;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public String getSponsorThumbnailImageUrl() {
        return sponsorThumbnailImageUrl;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null location throws NullPointerException from the switch.
     */
    public boolean showInLocation(Location location) {
        switch (location) {
            case NEWS:
                return showInNews();
            case STREAM:
                return showInStream();
            case TOP_STORIES:
                return showInTopStories();
            case ALL:
                return true;
            default:
                return false;
        }
    }

    public boolean showInNews() {
        return news;
    }

    public boolean showInStream() {
        return stream;
    }

    public boolean showInTopStories() {
        return topStories;
    }

    // Class Methods
    //
    public static void cancelLoadAdvertisementsCallback(String key) {
        if (loadAdvertisementsTask != null) {
            loadAdvertisementsTask.cancelCallback(key);
        }
    }

    public static void cancelLoadAdvertisementsCallback(Location filterLocation, PLUtil.Callback<List<Advertisement>> callback) {
        if (loadAdvertisementsTask != null) {
            loadAdvertisementsTask.cancelCallback(filterLocation, callback);
        }
    }

    public static Advertisement fromJson( JSONObject obj ) {
        Advertisement ad = new Advertisement();
        updateFromJson(ad, obj);
        return ad;
    }

    /**
     * Reads per-location counts from the AdvertisementFrequencies setting; optInt gives 0 for a
     * missing key. Example: {"news": 5} gives 5 for NEWS and 0 for STREAM. ALL, or a missing
     * setting, also yields 0.
     */
    public static int getFrequency(Location location) {
        JSONObject frequencies = SettingsManager.getJsonObject(Setting.AdvertisementFrequencies);

        if (frequencies != null) {
            switch (location) {
                case NEWS:
                    return frequencies.optInt("news");
                case STREAM:
                    return frequencies.optInt("stream");
                case TOP_STORIES:
                    return frequencies.optInt("top_stories");
            }
        }

        return 0;
    }

    public static void loadAdvertisementsFromServer(PLUtil.Callback<List<Advertisement>> callback, Location filterLocation, String key) {
        // While a task is running, new callers always wait for it, even when a fresh cached list
        // exists.
        if (loadAdvertisementsTask != null) {
            loadAdvertisementsTask.addCallback(callback, filterLocation, key);
        }
        else if (allAds != null && !PLUtil.isResourceStale(PLUtil.Resource.ADVERTISEMENTS)) {
            List<Advertisement> filteredAds = new ArrayList<>();
            for (Advertisement ad : allAds) {
                if (ad.showInLocation(filterLocation)) {
                    filteredAds.add(ad);
                }
            }
            callback.onSuccess(filteredAds);
        }
        else {
            // Stored in the static field first so later callers join this task rather than
            // starting another.
            loadAdvertisementsTask = new LoadAdvertisementsTask(callback, filterLocation, key);
            PLUtil.executeSerialAsyncTask(loadAdvertisementsTask);
        }
    }

    public static void loadAdvertisementsFromServer(PLUtil.Callback<List<Advertisement>> callback) {
        // Passes no key, so the callback can only be cancelled by passing it with Location.ALL.
        loadAdvertisementsFromServer(callback, Location.ALL, null);
    }

    public static void removeCachedAds() {
        // Leaves the table and a running task untouched; only the next load without a running task
        // goes back to the server.
        allAds = null;
    }

    /**
     * opt* defaults apply to missing keys: 0 for id, an empty string for text and false for the
     * location flags. The JSON uses "top_stories" while the field is topStories.
     */
    public static void updateFromJson( Advertisement ad, JSONObject obj ) {
        ad.id = obj.optInt("id");
        ad.content = obj.optString("content");
        ad.imageUrl = obj.optString("imageUrl");
        ad.thumbnailImageUrl = obj.optString("thumbnailImageUrl");
        ad.sponsorName = obj.optString("sponsorName");
        ad.sponsorImageUrl = obj.optString("sponsorImageUrl");
        ad.sponsorThumbnailImageUrl = obj.optString("sponsorThumbnailImageUrl");
        ad.title = obj.optString("title");
        ad.link = obj.optString("link");
        ad.news = obj.optBoolean("news");
        ad.topStories = obj.optBoolean("top_stories");
        ad.stream = obj.optBoolean("stream");
    }

    /**
     * Copies the display fields into extras for AdvertisementDetail; the location flags are not
     * passed, and "title" is the localized Sponsor string, not the ad's title.
     */
    public static Intent viewDetailIntent(Context context, Advertisement ad) {
        Intent i = new Intent(context, AdvertisementDetail.class);
        i.putExtra("adID", ad.getId());
        i.putExtra("adContent", ad.getContent());
        i.putExtra("adTitle", ad.getTitle());
        i.putExtra("adImageUrl", ad.getImageUrl());
        i.putExtra("adThumbnailImageUrl", ad.getThumbnailImageUrl());
        i.putExtra("adSponsorName", ad.getSponsorName());
        i.putExtra("adSponsorImageUrl", ad.getSponsorImageUrl());
        i.putExtra("adSponsorThumbnailImageUrl", ad.getSponsorThumbnailImageUrl());
        i.putExtra("adLink", ad.getLink());
        i.putExtra("title", context.getString(R.string.Sponsor));
        return i;
    }

}
