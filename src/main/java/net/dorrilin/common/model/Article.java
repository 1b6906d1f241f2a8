package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * A feed entry shown in the stream, keyed by the entry's "id". The feed is kept as its id plus the
 * copied display data, so the article stays Serializable together with its StreamItem.
 */
@DatabaseTable(tableName = "Article")
public class Article implements Serializable {

    /**
     * Primary key from the entry's "id", so a later entry with the same id describes the same row.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private int feedID;

    @DatabaseField
    private String feedName;

    @DatabaseField
    private String feedType;

    @DatabaseField
    private String title;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String content;

    @DatabaseField
    private String url;

    @DatabaseField
    private String imageUrl;

    @DatabaseField
    private String author;

    /**
     * Null when the entry has no "time".
     */
    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime date;

    public Article() {
        // Default constructor needed by ORMLite
    }

    @Override
    public String toString() {
        return String.format("<Article:%s>", id);
    }

    /** Never returns null, because the stream creates the row without a check. */
    @NonNull
    public static Article fromJSON(@NonNull JSONObject detail, @Nullable Feed feed) {
        Article a = new Article();
        updateFromJson(a, detail, null, feed);
        return a;
    }

    /**
     * Copies the entry fields from detail. The feed's name and type come from the stream's source
     * entry feedObj when given, otherwise from the stored feed; with neither they stay unchanged.
     */
    public static void updateFromJson(@NonNull Article a, @NonNull JSONObject detail, @Nullable JSONObject feedObj, @Nullable Feed feed) {
        // optInt gives 0 when "id" is missing, so such entries all share key 0.
        a.id = detail.optInt("id");
        a.feedID = detail.optInt("feedID");
        a.title = detail.optString("title");
        a.content = detail.optString("content");
        a.url = detail.optString("url");
        a.imageUrl = detail.optString("imageUrl");
        a.author = detail.optString("author");
        String time = detail.optString("time");
        // The stream's entry times carry an explicit offset, as in StreamItem.
        a.date = PLUtil.validateString(time) ? DateUtil.parseDateTime(time, "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC) : null;

        // feedObj takes precedence over the stored feed even when both are given.
        if (feedObj != null) {
            a.feedName = feedObj.optString("name");
            a.feedType = feedObj.optString("type");
        } else if (feed != null) {
            a.feedName = feed.getName();
            a.feedType = feed.getType();
        }
    }
}
