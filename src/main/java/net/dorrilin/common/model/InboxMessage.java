/*
 * Holds one inbox message both as a row of the InboxMessage table and as a Parcelable, filled from
 * server JSON. fromJSON builds a new message, while mergeWithJson first looks up the stored row by
 * messageID; both then call updateFromJson, which overwrites the fields present in the JSON.
 * Attachments exist in two forms: JSON text in the attachments column and a parsed JSONArray
 * cache, which getAttachments and setAttachments keep in step. Parceling goes through a Bundle, so
 * the keys in writeToParcel and createFromParcel must match.
 */
package net.dorrilin.common.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage implements Parcelable {
    /**
     * Rebuilds a message from the Bundle that writeToParcel wrote. Every key read here must match
     * a key written there, so a new field needs a line in both places.
     */
    public static final Creator<InboxMessage> CREATOR = new Creator<InboxMessage>() {
        @Override
        public InboxMessage createFromParcel(Parcel source) {
            InboxMessage message = new InboxMessage();
            Bundle data = source.readBundle();
            message.id = data.getInt("id");
            message.sender = data.getString("sender");
            message.subject = data.getString("subject");
            message.regarding = data.getString("regarding");
            message.plainText = data.getString("plainText");
            message.content = data.getString("content");
            message.audioLength = data.getDouble("audioLength");
            // The date travels as UTC milliseconds and is placed in the login organization's zone
            // on arrival, so the instant stays the same while the zone may differ from the
            // sender's.
            message.date = new DateTime(data.getLong("date"), DateTimeZone.UTC).withZone(PLUtil.getLoginOrgTimezone());
            message.anonymous = data.getBoolean("anonymous");
            message.deleted = data.getBoolean("deleted");
            message.read = data.getBoolean("read");
            // Only the JSON text crosses the parcel; the parsed cache starts empty and
            // getAttachments rebuilds it on first use.
            message.attachments = data.getString("attachments");
            message.orgName = data.getString("orgName");
            message.orgThumbnailUrl = data.getString("orgThumbnailUrl");
            message.regardingInitials = data.getString("regardingInitials");
            message.regardingPictureUrl = data.getString("regardingPictureUrl");

            return message;
        }

        @Override
        public InboxMessage[] newArray(int size) {
            return new InboxMessage[size];
        }
    };

    /**
     * The server's messageID is the primary key, so merging JSON with the same messageID updates
     * the same row.
     */
    @DatabaseField(columnName = "_id", id = true) private int id;
    @DatabaseField private String sender;
    @DatabaseField private String subject;
    @DatabaseField private String regarding;

    /**
     * content, plainText, audioLength and read start with non-null defaults. updateFromJson
     * changes the first three only when their keys are present, and it tests read before assigning
     * it.
     */
    @DatabaseField private String content = "";

    @DatabaseField private String plainText = "";

    @DatabaseField private Double audioLength = 0.0;
    @DatabaseField(dataType = DataType.DATE_TIME) private DateTime date;
    @DatabaseField private Boolean anonymous;
    @DatabaseField private Boolean deleted;
    @DatabaseField private Boolean read = false;
    @DatabaseField private String attachments;
    @DatabaseField private String orgName;
    @DatabaseField private String orgThumbnailUrl;
    @DatabaseField private String regardingInitials;
    @DatabaseField private String regardingPictureUrl;
    /**
     * Parsed copy of attachments. It is not a column, so a message read from the table has it null
     * until getAttachments fills it.
     */
    private JSONArray attachmentsArr;
    @Override
    public String toString() {
        return String.format("<InboxMessage:%s>", id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(Boolean anonymous) {
        this.anonymous = anonymous;
    }

    public Double getAudioLength() {
        return audioLength;
    }

    public void setAudioLength(Double audioLength) {
        this.audioLength = audioLength;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getRegarding() {
        return regarding;
    }

    public void setRegarding(String regarding) {
        this.regarding = regarding;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @NonNull
    public JSONArray getAttachments() {
        // Parsed once and then reused, so any later change must go through setAttachments to keep
        // the text and the cache in step.
        if (attachmentsArr == null) {
            attachmentsArr = PLUtil.parseJsonArray(attachments, true);
        }

        return attachmentsArr;
    }

    /**
     * Updates the cache and the stored text together. Passing null stores "[]" and leaves the
     * cache null, so the next getAttachments parses that text again.
     */
    public void setAttachments(@Nullable JSONArray attachments) {
        attachmentsArr = attachments;

        if( attachments != null ) {
            this.attachments = attachments.toString();
        }
        else {
            this.attachments = "[]";
        }
    }

    public String getOrgThumbnailUrl() {
        return orgThumbnailUrl;
    }

    public void setOrgThumbnailUrl(String orgThumbnailUrl) {
        this.orgThumbnailUrl = orgThumbnailUrl;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getRegardingInitials() {
        return regardingInitials;
    }

    public void setRegardingInitials(String regardingInitials) {
        this.regardingInitials = regardingInitials;
    }

    public String getRegardingPictureUrl() {
        return regardingPictureUrl;
    }

    public void setRegardingPictureUrl(String regardingPictureUrl) {
        this.regardingPictureUrl = regardingPictureUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();

        data.putInt("id", this.id);
        data.putString("sender", this.sender);
        data.putString("subject", this.subject);
        data.putString("regarding", this.regarding);
        data.putString("plainText", this.plainText);
        data.putString("content", this.content);
        data.putDouble("audioLength", this.audioLength);
        data.putLong("date", this.date.withZone(DateTimeZone.UTC).getMillis());
        data.putBoolean("anonymous", this.anonymous);
        data.putBoolean("deleted", this.deleted);
        data.putBoolean("read", this.read);
        data.putString("attachments", this.attachments);
        data.putString("orgName", this.orgName);
        data.putString("orgThumbnailUrl", this.orgThumbnailUrl);
        data.putString("regardingInitials", this.regardingInitials);
        data.putString("regardingPictureUrl", this.regardingPictureUrl);

        // All fields go into one Bundle, so createFromParcel makes a single readBundle call and
        // looks values up by key rather than by order.
        dest.writeBundle(data);
    }

    public static InboxMessage fromJSON(JSONObject jMessage) {
        InboxMessage message = new InboxMessage();
        updateFromJson(message, jMessage);
        return message;
    }

    /**
     * Reuses the stored row with the JSON's messageID, so fields missing from the JSON keep their
     * stored values. It falls back to a new message when messageID is absent (read as -1), when no
     * row matches (get(0) on an empty result throws), or when the query fails.
     */
    public static InboxMessage mergeWithJson(Dao<InboxMessage, Integer> dao, JSONObject jMessage) {
        InboxMessage message;
        QueryBuilder<InboxMessage, Integer> queryBuilder = dao.queryBuilder();

        int messageId = jMessage.optInt("messageID", -1);
        if(messageId == -1) {
            message = new InboxMessage();
        } else {
            try {
                queryBuilder.where().eq("_id", messageId);
                message = queryBuilder.query().get(0);
            } catch (Exception e) {
                message = new InboxMessage();
            }
        }

        updateFromJson(message, jMessage);
        return message;
    }

    /**
     * Always overwrites id, subject, sender, date, regarding and anonymous; the other fields
     * change only when their keys are present, so partial JSON keeps earlier values. A missing
     * messageID gives id 0, and a missing subject becomes an empty string.
     */
    public static void updateFromJson(InboxMessage message, JSONObject jMessage) {
        message.id = jMessage.optInt("messageID");
        message.subject = jMessage.optString("subject");
        message.sender = jMessage.optString("sender");
        // Falls back to "time" when "date" is absent or empty, since optString returns an empty
        // string for a missing key.
        String dateString = jMessage.optString("date");
        if(dateString == null || dateString.isEmpty()) {
            dateString = jMessage.optString("time");
        }
        message.date = DateUtil.parseDateTime(dateString);
        // read only moves from false to true. A message already read stays read; an unread one
        // becomes read when "new" equals 0, so {"new":0} marks it read, while {"new":1} or no key
        // leaves it unread.
        if(!message.read)
            message.read = jMessage.has("new") && (jMessage.optInt("new") == 0);
        message.regarding = jMessage.optString("regarding");
        // The key's presence alone sets anonymous, whatever value it carries.
        message.anonymous = jMessage.has("anonymous");
        if(jMessage.has("deleted")) {
            message.deleted = jMessage.optBoolean("deleted");
        } else {
            // Without a "deleted" key the stored value is kept, and a fresh message gets false
            // instead of null.
            if(message.deleted == null) {
                message.deleted = false;
            }
        }
        if(jMessage.has("audioLength"))
            //Parse to double
            message.audioLength = jMessage.optDouble("audioLength", 0.0);
        if(jMessage.has("message"))
            message.content = jMessage.optString("message");
        if(jMessage.has("plaintext"))
            message.plainText = jMessage.optString("plaintext");
        if(jMessage.has("attachments")) {
            message.setAttachments(jMessage.optJSONArray("attachments"));
        }

        // orgName wins over organizationName; when neither key is present, the earlier name is
        // kept.
        if( jMessage.has("orgName") ) {
            message.setOrgName(jMessage.optString("orgName"));
        } else if( jMessage.has("organizationName") ) {
            message.setOrgName(jMessage.optString("organizationName"));
        }

        if( jMessage.has("orgThumbnailUrl") ) {
            message.setOrgThumbnailUrl(jMessage.optString("orgThumbnailUrl"));
        }

        if( jMessage.has("regardingInitials") ) {
            message.setRegardingInitials(jMessage.optString("regardingInitials"));
        }

        if( jMessage.has("regardingPictureUrl") ) {
            message.setRegardingPictureUrl(jMessage.optString("regardingPictureUrl"));
        }
    }
}
