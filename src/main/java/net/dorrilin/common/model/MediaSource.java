package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * Source of media stream entries (for example a photo or video channel), keyed by the id used in
 * the stream's "mediaSources" map and belonging to an Organization.
 */
@DatabaseTable(tableName = "MediaSource")
public class MediaSource {

    /**
     * Same id as the key in the stream's "mediaSources" map.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String type;

    @DatabaseField
    private String url;

    /**
     * foreignAutoRefresh loads the organization with each source; a null org leaves the column
     * empty.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    public MediaSource() {
        // Default constructor needed by ORMLite
    }

    @Override
    public String toString() {
        return String.format("<MediaSource:%s>", id);
    }

    /**
     * Always returns a source, because the stream saves the result without a null check; the
     * organization may be null when it is not stored yet.
     */
    @NonNull
    public static MediaSource fromJSON(@NonNull JSONObject jSource, @Nullable Organization org) {
        MediaSource source = new MediaSource();
        // The stream keys its sources by id; "mediaSourceID" wins when present.
        source.id = jSource.optInt("mediaSourceID", jSource.optInt("id"));
        source.name = jSource.optString("name");
        source.type = jSource.optString("type");
        source.url = jSource.optString("url");
        source.organization = org;
        return source;
    }
}
