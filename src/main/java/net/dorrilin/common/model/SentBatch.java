/*
 * Stores one sent message batch in an ORMLite table, with its schedule, priority name, counts and
 * organization. Rows come either from server JSON through fromJSON, which runs inside a database
 * block to find the organization by name, or from a local SendData and a message id right after
 * sending; updateFromJSON later refreshes only the progress and status fields. Identity rests on
 * the id alone, used by both equals and hashCode. The activeConnect flag, time zone and method
 * counts have no @DatabaseField, so they hold values only on objects built from JSON in the
 * current run, not on rows read back from the table.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

@DatabaseTable(tableName = "SentBatch")
public class SentBatch implements Serializable, PLFilter.PLFilterable {
	@DatabaseField
	private Boolean active, deleted;
	@DatabaseField
	private Integer attemptedCount, deliveredCount, messageID;
	@DatabaseField
	private String name, sender;
	@DatabaseField
	private Integer totalCount;
	@DatabaseField
	private String priority;
	@DatabaseField
	private String category;
	/**
	 * Stored as serialized bytes in a single column rather than as a separate table, so the list
	 * is read back whole.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<String> languages;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<String> deliveryMethods;
	@DatabaseField(dataType = DataType.DATE_TIME)
	private DateTime start;
	@DatabaseField(dataType = DataType.DATE_TIME)
	private DateTime expire;
	/**
	 * Only the organization's id is kept in this row; foreignAutoRefresh loads the full
	 * organization when the batch is queried.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Organization organization;
	/**
	 * The server's batch id doubles as the primary key, stored in the column _id.
	 */
	@DatabaseField(columnName = "_id", id = true)
	private Integer id;
	@DatabaseField
	private String refID;
	@DatabaseField
	private Integer creatorAccountID;

	/**
	 * These fields are not annotated, so they are not written to the table and hold default values
	 * on rows loaded from it.
	 */
	private Map<String, Map<String, Integer>> methodCounts;
	private boolean activeConnect;
	private DateTimeZone timeZone;

	public static SentBatch fromJSON(JSONObject jb) {
		return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<SentBatch>() {
			@Override
			@Nullable
			public SentBatch databaseTransaction(@NonNull Data db) throws SQLException {
				Dao<Organization, Integer> orgs = db.getOrganizations();

				SentBatch b = new SentBatch();
				// Missing keys fall back to 0, false or the empty string through the opt getters.
				b.id = jb.optInt("id");
				b.name = jb.optString("name");
				b.sender = jb.optString("sender");
				b.messageID = jb.optInt("messageID");
				b.totalCount = jb.optInt("totalMessages");
				b.deliveredCount = jb.optInt("deliveredCount");
				b.attemptedCount = jb.optInt("attemptedCount");
				b.timeZone = DateTimeZone.forID(jb.optString("timezoneID"));
				// Times are parsed with the pattern yyyy-MM-dd H:mm:ss Z in the batch's zone; the
				// hour may be a single digit.
				b.start = DateUtil.parseDateTime(jb.optString("startDateTime"), "yyyy-MM-dd H:mm:ss Z", b.timeZone);
				b.expire = DateUtil.parseDateTime(jb.optString("expireDateTime"), "yyyy-MM-dd H:mm:ss Z", b.timeZone);
				b.active = jb.optBoolean("active");
				b.deleted = jb.optBoolean("deleted");
				b.priority = jb.optString("priority");
				b.creatorAccountID = jb.optInt("creatorAccountID");
				b.activeConnect = jb.optBoolean("activeConnect");
				// Uses the first stored organization with a matching name; when none matches, an
				// unsaved Organization carrying only the name is attached.
				List<Organization> matchingOrgs = orgs.queryForEq("name", jb.optString("organization"));
				if (!matchingOrgs.isEmpty()) {
					b.organization = matchingOrgs.get(0);
				} else {
					b.organization = new Organization();
					b.organization.setName(jb.optString("organization"));
				}

				return b;
			}
		});
	}

	/**
	 * Records a batch just sent from the form. The priority is stored as its display name, the
	 * start goes through getStartDateTime so a past start becomes now, and id, name and counts
	 * stay unset until server data arrives.
	 */
	public static SentBatch fromNewBatch(SendData nb, Message message) {
		SentBatch sb = new SentBatch();
		sb.messageID = message.getId();
		sb.priority = nb.getPriorityName();
		sb.start = nb.getStartDateTime();
		sb.expire = nb.getEndDateTime();
		return sb;
	}

	/**
	 * Same as the overload above, but takes the message id directly.
	 */
	public static SentBatch fromNewBatch(SendData nb, Integer messageID) {
		SentBatch sb = new SentBatch();
		sb.messageID = messageID;
		sb.priority = nb.getPriorityName();
		sb.start = nb.getStartDateTime();
		sb.expire = nb.getEndDateTime();
		return sb;
	}

	/**
	 * Refreshes only the counts and status flags; id, name, dates and organization keep their
	 * values.
	 */
	public void updateFromJSON(JSONObject jb) {
		deliveredCount = jb.optInt("deliveredCount");
		attemptedCount = jb.optInt("attemptedCount");
		active = jb.optBoolean("active");
		deleted = jb.optBoolean("deleted");
		activeConnect = jb.optBoolean("activeConnect");
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof SentBatch) {
			// Two batches are equal when their ids are equal, which needs this batch's id to be
			// non-null.
			if (this.id.equals(((SentBatch) o).id)) {
				equal = true;
			}
		}
		return equal;
	}

	/**
	 * Built from the id alone, like equals, so equal batches get equal codes.
	 */
	@Override
	public int hashCode() {
		return this.id * 123;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Integer getAttemptedCount() {
		return attemptedCount;
	}

	public void setAttemptedCount(Integer attemptedCount) {
		this.attemptedCount = attemptedCount;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getDeliveredCount() {
		return deliveredCount;
	}

	public void setDeliveredCount(Integer deliveredCount) {
		this.deliveredCount = deliveredCount;
	}

	public ArrayList<String> getDeliveryMethods() {
		return deliveryMethods;
	}

	public void setDeliveryMethods(ArrayList<String> deliveryMethods) {
		this.deliveryMethods = deliveryMethods;
	}

	public DateTime getExpire() {
		return expire;
	}

	public void setExpire(DateTime expire) {
		this.expire = expire;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public ArrayList<String> getLanguages() {
		return languages;
	}

	public void setLanguages(ArrayList<String> languages) {
		this.languages = languages;
	}

	public Integer getMessageID() {
		return messageID;
	}

	public void setMessageID(Integer messageID) {
		this.messageID = messageID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public DateTime getStart() {
		return start;
	}

	public void setStart(DateTime start) {
		this.start = start;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public String getRefID() {
		return refID;
	}

	public void setRefID(String refID) {
		this.refID = refID;
	}

	public Integer getCreatorAccountID() {
		return creatorAccountID;
	}

	public void setCreatorAccountID(Integer creatorAccountID) {
		this.creatorAccountID = creatorAccountID;
	}

	@Override
	public String getFilterString() {
		return name;
	}

	/**
	 * Set only by fromJSON and updateFromJSON; false on batches loaded from the table or built by
	 * fromNewBatch.
	 */
	public boolean isActiveConnect() {
		return activeConnect;
	}

	/**
	 * Set only by fromJSON, and null otherwise.
	 */
	public DateTimeZone getTimeZone() {
		return timeZone;
	}
}
