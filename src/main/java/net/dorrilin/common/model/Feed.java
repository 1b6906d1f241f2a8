/*
 * Row model for an organization's content feed, built from server JSON and offered to filtering by
 * its name. fromJSON ties each feed to the Organization found by organizationID and returns null
 * when there is none, so a feed is never built without its owner. getTypeImageResource maps a feed
 * type string to its small icon resource.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.R;

import org.jetbrains.annotations.Contract;
import org.json.JSONObject;

@DatabaseTable(tableName = "Feed")
public class Feed implements PLFilter.PLFilterable, BasicInfo {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String url;

    @DatabaseField
    private Integer mashID;

    @DatabaseField
    private String type;

    /**
     * Stored as the organizationID column; foreignAutoRefresh loads the full Organization whenever
     * a Feed is read from the table.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "organizationID")
    private Organization organization;

    @Override
    public String toString() {
        return String.format("<Feed:%s>", id);
    }

    @Nullable
    public static Feed fromJSON(@NonNull JSONObject jFeed) {
        // Looks up the organization through DatabaseUtil; a missing organizationID reads as 0.
        return fromJSON(jFeed, DatabaseUtil.queryForId(Organization.class, jFeed.optInt("organizationID")));
    }

    /**
     * Matching is exact and case-sensitive, and any other value gets the default small icon; for
     * example, "rss" in lower case falls back. The switch on a String needs a non-null type.
     */
    @Contract(pure = true)
    public static int getTypeImageResource(String type) {
        switch (type) {
            case "TWITTER":
                return R.drawable.ic_twitter_small;

            case "FACEBOOK":
                return R.drawable.ic_facebook_small;

            case "YOUTUBE":
                return R.drawable.ic_youtube_small;

            case "INSTAGRAM":
                return R.drawable.ic_instagram_small;

            case "FLICKR":
                return R.drawable.ic_flickr_small;

            case "RSS":
                return R.drawable.ic_rss_small;

            case "SCHOOLWIRES":
                return R.drawable.ic_website_small;
        }
        return R.drawable.ic_parentlink_small;
    }

    @Contract("_, null -> null; _, !null -> !null")
    public static Feed fromJSON(@NonNull JSONObject jFeed, @Nullable Organization org) {
        Feed f = null;
        if (org != null) {
            f = new Feed();
            f.id = jFeed.optInt("feedID");
            f.name = jFeed.optString("name");
            f.url = jFeed.optString("url");
            f.mashID = jFeed.optInt("mashID");
            f.type = jFeed.optString("type");
            f.organization = org;
        }

        return f;
    }

    @Override
    public String getFilterString() {
        return name;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getMashID() {
        return mashID;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
