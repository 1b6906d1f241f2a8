/*
 * Holds the settings of one outgoing message (schedule, priority, category, delivery and
 * translation options) and the account-wide defaults and options those settings start from. Static
 * fields cache values read lazily from SettingsManager, and each setter writes through to both the
 * cache and the store. The default form comes from server JSON in setDefaultData, is serialized to
 * a private file and is reloaded by getDefaultData; new instances copy from it only if it is
 * already in memory. getOptions turns an instance into the JSON sent with a message, and the
 * nested BlackoutTime checks times against a daily blackout window built from the stored start
 * time and duration.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.jetbrains.annotations.Contract;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is a representation of a message form. It populates default fields from a JSONObject from the server
 * and store those in the object.
 */
public class SendData implements Serializable, Cloneable {
	/**
	 * Built lazily from getLanguages and keyed by each entry's "id"; setLanguages sets it back to
	 * null so it is rebuilt from the new list.
	 */
	private static HashMap<String, JSONObject> languageMap;
	private static SendData defaultData;
	private static String defaultLanguage = null;
	private static JSONArray languages;
	private static JSONObject permissions;
	private static JSONArray priorityOptions;
	/**
	 * These two stay null until their getter first reads them; after that the cached value is
	 * returned, and the setters write to SettingsManager without reading it again.
	 */
	private static Boolean ignoreBlackoutEnabled = null;
	private static Boolean translateEnabled = null;
	private Boolean ignoreBlackout;
	private Integer category = 1;
	private Organization organization;
	private Boolean translate;
	private Boolean deliverToAll;
	private boolean isPublic = false;
	private HashSet<String> selectedLanguages = new HashSet<>();
	private String timezone;
	private Integer priority;
	private Boolean sendImmediately = false;
	private Boolean sendToParents = false;
	private DateTime startDateTime;
	private DateTime endDateTime;
	private Boolean emergencyDeliverToAll;
	private Integer emergencyCategory;
	private Integer emergencyPriority;
	private Integer id;

	/**
	 * Copies the form defaults only if defaultData is already in memory. It does not call
	 * getDefaultData, so an instance made before the defaults are loaded keeps the field
	 * initializers (category 1, sendImmediately false) and null for the rest. ignoreBlackout and
	 * isPublic are reset rather than copied, and id is -1 in both cases.
	 */
	public SendData() {
		if (defaultData != null) {
			startDateTime = defaultData.startDateTime;
			endDateTime = defaultData.endDateTime;
			translate = defaultData.translate;
			deliverToAll = defaultData.deliverToAll;
			timezone = defaultData.timezone;
			priority = defaultData.priority;
			category = defaultData.category;
			emergencyDeliverToAll = defaultData.emergencyDeliverToAll;
			emergencyCategory = defaultData.emergencyCategory;
			emergencyPriority = defaultData.emergencyPriority;
			sendImmediately = defaultData.sendImmediately;
			ignoreBlackout = false;
			selectedLanguages = defaultData.selectedLanguages;
			isPublic = false;
		}
		id = -1;
	}

	/**
	 * Builds a blackout window for the given time's date and reports whether the time lies
	 * strictly inside it; the result is false when no start time is stored.
	 */
	public static boolean dateIsInBlackout(DateTime dateTime) {
		BlackoutTime blackoutTime = new BlackoutTime(dateTime);
		return blackoutTime.inBlackout();
	}

	/**
	 * This is the blackout length in minutes, which BlackoutTime adds to the window start; 0 when
	 * unset, which gives an empty window that no time can fall strictly inside.
	 */
	public static int getBlackoutDuration() {
		return SettingsManager.getInteger(Setting.BatchBlackoutDuration, 0);
	}

	public static void setBlackoutDuration(int duration) {
		SettingsManager.setInteger(Setting.BatchBlackoutDuration, duration);
	}

	/**
	 * Whether emergency sends may bypass the blackout; useEmergencySettings sets ignoreBlackout
	 * only when this is true.
	 */
	public static boolean getBlackoutEnabledOption() {
		if (ignoreBlackoutEnabled == null) {
			ignoreBlackoutEnabled = SettingsManager.getBoolean(Setting.BatchIgnoreBlackoutEnabled, false);
		}
		return ignoreBlackoutEnabled;
	}

	public static void setBlackoutEnabledOption(boolean setting) {
		ignoreBlackoutEnabled = setting;
		SettingsManager.setBoolean(Setting.BatchIgnoreBlackoutEnabled, ignoreBlackoutEnabled);
	}

	/**
	 * Formats the window built around the current time as short start and end times in the given
	 * zone, joined by " - ".
	 */
	public static String getBlackoutRangeString(DateTimeZone timeZone) {
		BlackoutTime blackoutTime = new BlackoutTime();
		DateTimeFormatter formatter = DateTimeFormat.shortTime().withZone(timeZone);
		return DateUtil.formatDateTime(blackoutTime.blackoutStart, formatter) + " - " + DateUtil.formatDateTime(blackoutTime.blackoutEnd, formatter);
	}

	/**
	 * Expected as three colon-separated numbers, hour:minute:second; a value with fewer parts
	 * leaves BlackoutTime without a window.
	 */
	public static String getBlackoutStart() {
		return SettingsManager.getString(Setting.BatchBlackoutStartTime, "");
	}

	public static void setBlackoutStart(String start) {
		SettingsManager.setString(Setting.BatchBlackoutStartTime, start);
	}

	/**
	 * Reads the defaults written by setDefaultData from the app's private file once and keeps
	 * them. Read and class errors are ignored, so this returns null until defaults have been
	 * saved, and a failed read is tried again on the next call.
	 */
	public static SendData getDefaultData() {
		if (defaultData == null) {
			try {
				ObjectInputStream ois = new ObjectInputStream(PLApplication.getContext().openFileInput("defaultData.obj"));
				try {
					defaultData = (SendData) ois.readObject();
				} finally {
					ois.close();
				}
			} catch (IOException|ClassNotFoundException ignored) {

			}
		}
		return defaultData;
	}

	/**
	 * Falls back to "en-US" when no default language is stored.
	 */
	public static String getDefaultLanguage() {
		if (defaultLanguage == null) {
			defaultLanguage = SettingsManager.getString(Setting.BatchDefaultLanguage, "en-US");
		}
		return defaultLanguage;
	}

	/**
	 * Null is ignored, keeping the current value.
	 */
	public static void setDefaultLanguage(String tmpDefaultLanguage) {
		if (tmpDefaultLanguage != null) {
			SettingsManager.setString(Setting.BatchDefaultLanguage, tmpDefaultLanguage);
			defaultLanguage = tmpDefaultLanguage;
		}
	}

	@NonNull
	public static HashMap<String, JSONObject> getLanguageMap() {
		if (languageMap == null) {
			JSONArray languages = getLanguages();
			languageMap = new HashMap<>();
			for (int i = 0; i < languages.length(); i++) {
				JSONObject language = languages.optJSONObject(i);
				languageMap.put(language.optString("id"), language);
			}
		}
		return languageMap;
	}

	@NonNull
	public static String getLanguageName(@NonNull String languageID) {
		PLLog.debug("Fetching language name for id: " + languageID);
		PLLog.debug("Language map keys: " + getLanguageMap().keySet());
		JSONObject languageDict = getLanguageMap().get(languageID);
		String name;
		if (languageDict == null) {
			name = languageID;
		} else {
			name = languageDict.optString("name");
		}
		// If the name is empty, set it to English
		if (!PLUtil.validateString(name)) {
			name = "English";
		}
		return name;
	}

	public static JSONArray getLanguages() {
		if (languages == null) {
			languages = SettingsManager.getJsonArray(Setting.BatchLanguages);
		}
		return languages;
	}

	/**
	 * Clears the derived map before storing, so getLanguageMap rebuilds it from the new list; null
	 * is ignored.
	 */
	public static void setLanguages(JSONArray tmpLanguages) {
		if (tmpLanguages != null) {
			languageMap = null;
			SettingsManager.setJsonArray(Setting.BatchLanguages, tmpLanguages);
			languages = tmpLanguages;
		}
	}

	public static JSONObject getPermissions() {
		if (permissions == null) {
			permissions = SettingsManager.getJsonObject(Setting.BatchPermissions);
		}
		return permissions;
	}

	public static void setPermissions(JSONObject tmpPermissions) {
		if (tmpPermissions != null) {
			SettingsManager.setJsonObject(Setting.BatchPermissions, tmpPermissions);
			permissions = tmpPermissions;
		}
	}

	public static JSONArray getPriorityOptions() {
		if (priorityOptions == null) {
			priorityOptions = SettingsManager.getJsonArray(Setting.BatchPriorities);
		}
		return priorityOptions;
	}

	@Contract("null -> true")
	public static boolean hasPermission(@Nullable String permission) {
		// A null permission means none is required, so the result is true; a name absent from the
		// permission object reads as false through optBoolean.
		return permission == null || getPermissions().optBoolean(permission);
	}

	public static boolean isTranslateEnabled() {
		if (translateEnabled == null) {
			translateEnabled = SettingsManager.getBoolean(Setting.BatchTranslateEnabled, false);
		}
		return translateEnabled;
	}

	public static void setTranslateEnabled(boolean setting) {
		translateEnabled = setting;
		SettingsManager.setBoolean(Setting.BatchTranslateEnabled, translateEnabled);
	}

	/**
	 * This function takes in a JSONObject and populates all necessary
	 * information for the defaultData object.
	 *
	 * @param jData JSONObject of new settings
	 */
	public static boolean setDefaultData(JSONObject jData) {
		boolean result = true;
		// new SendData copies the previous defaults first, so fields not set below, such as
		// selectedLanguages, carry over.
		defaultData = new SendData();

		// The opt getters give 0 or false for missing keys, and "" for a missing timezone id.
		defaultData.priority = jData.optInt("priority");
		defaultData.emergencyPriority = jData.optInt("emergencyPriority");
		defaultData.translate = jData.optBoolean("autoTranslate");
		defaultData.ignoreBlackout = false;
		defaultData.deliverToAll = jData.optBoolean("deliverToAll");
		defaultData.emergencyDeliverToAll = jData.optBoolean("emergencyDeliverToAll");
		defaultData.timezone = jData.optString("timezoneID");
		defaultData.category = jData.optInt("category");
		defaultData.emergencyCategory = jData.optInt("emergencyCategory");

		DateTimeZone tz = DateTimeZone.forID(defaultData.timezone);
		DateTime now = DateTime.now(tz);
		DateTime startDateTime = DateUtil.parseDateTime(jData.optString("startDateTime"), tz).withZone(tz);

		// The server start time is kept only when the account has a default start and that start
		// is still ahead; otherwise the form starts now and sends at once. For example, a stored
		// start one hour ahead stays with sendImmediately false, while one an hour past becomes
		// now with sendImmediately true.
		if (jData.optBoolean("hasDefaultBatchStartTime") && startDateTime.isAfter(now)) {
			defaultData.startDateTime = startDateTime;
			defaultData.sendImmediately = false;
		} else {
			defaultData.startDateTime = now;
			defaultData.sendImmediately = true;
		}
		defaultData.endDateTime = DateUtil.parseDateTime(jData.optString("endDateTime"), tz).withZone(tz);

		// The new defaults stay in memory even when writing the file fails; a false result only
		// reports that the copy on disk was not updated.
		try{
			ObjectOutputStream oos = new ObjectOutputStream(PLApplication.getContext().openFileOutput("defaultData.obj", Context.MODE_PRIVATE));
			try {
				oos.writeObject(defaultData);
			} finally {
				oos.close();
			}
		} catch (IOException e) {
			result = false;
		}

		return result;
	}

	public Integer getCategory() {
		return category;
	}

	public void setCategory(Integer category) {
		this.category = category;
	}

	public DateTimeZone getDateTimeZone() {
		// Goes through java.util.TimeZone, which maps an unknown id to GMT.
		return DateTimeZone.forTimeZone(getTimezone());
	}

	public DateTime getEndDateTime() {
		return endDateTime;
	}

	public void setEndDateTime(DateTime endDateTime) {
		// Converts to the form's zone and drops seconds and milliseconds, so 10:15:42.500 becomes
		// 10:15:00.
		this.endDateTime = endDateTime.withZone(DateTimeZone.forID(timezone)).withSecondOfMinute(0).withMillisOfSecond(0);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Boolean getIgnoreBlackout() {
		return ignoreBlackout;
	}

	public void setIgnoreBlackout(Boolean ignoreBlackout) {
		this.ignoreBlackout = ignoreBlackout;
	}

	/**
	 * Builds the option object sent with a message. The start time is written in the form's own
	 * zone as yyyy-MM-dd HH:mm:ss, and the raw sendImmediately field is used rather than
	 * getSendImmediately. Languages are added only when at least one is selected, so an empty set
	 * omits the key.
	 */
	public JSONObject getOptions() {
		Map<String, Object> options = new HashMap<>();
		options.put("autoTranslate", translate);
		options.put("deliverToParents", sendToParents);
		options.put("startDateTime", DateUtil.formatDateTime(startDateTime, "yyyy-MM-dd HH:mm:ss", getDateTimeZone()));
		options.put("priority", priority);
		options.put("ignoreBlackouts", ignoreBlackout);
		options.put("category", category);
		options.put("deliverToAll", deliverToAll);
		options.put("sendImmediately", sendImmediately);
		if (!selectedLanguages.isEmpty()) {
			options.put("autoTranslateLanguageIDs", selectedLanguages);
		}
		return new JSONObject(options);
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	/**
	 * Maps the stored priority id to its display name by scanning the cached options; returns null
	 * when the options are missing or no entry has that id.
	 */
	public String getPriorityName() {
		String name = null;
		getPriorityOptions();
		if (priorityOptions != null) {
			for (int i = 0; i < priorityOptions.length(); i++) {
				JSONObject o = priorityOptions.optJSONObject(i);
				if (priority == o.optInt("id")) {
					name = o.optString("name");
					break;
				}
			}
		}
		return name;
	}

	public Boolean getSendImmediately() {
		// Also true once a scheduled start has passed, even if the field still says false.
		return sendImmediately || startDateTime.isBeforeNow();
	}

	/**
	 * Never returns a past time: a start that has already gone by is replaced with the current
	 * time in the form's zone.
	 */
	public DateTime getStartDateTime() {
		DateTime now = DateTime.now(DateTimeZone.forID(timezone));
		if (!startDateTime.isBeforeNow()) {
			now = startDateTime;
		}
		return now;
	}

	public void setStartDateTime(DateTime startDateTime) {
		this.startDateTime = startDateTime.withZone(DateTimeZone.forID(timezone)).withSecondOfMinute(0).withMillisOfSecond(0);
		// A start at or before now counts as immediate; a start one minute ahead does not.
		sendImmediately = !this.startDateTime.isAfterNow();
	}

	public TimeZone getTimezone() {
		return TimeZone.getTimeZone(timezone);
	}

	public Boolean getTranslate() {
		return translate;
	}

	public void setTranslate(Boolean translate) {
		this.translate = translate;
	}

	public boolean inBlackout() {
		// Checks the effective start, so a past start is tested as now.
		return dateIsInBlackout(getStartDateTime());
	}

	/**
	 * Determine if the data in this object is the same as the default.
	 *
	 * @return true if this SendData is the same as the default, false otherwise
	 */
	public boolean isDefault() {
		// Relies on reflection over every instance field, including id, organization and the
		// language set, so adding a field changes what counts as default. defaultData must be
		// loaded, since reading an instance field from null throws; an access error is only
		// printed and leaves the previous result in place.
		boolean isDefault = true;
		// Compares each instance field with defaultData's and stops at the first that differs.
		for (Field f : getClass().getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			f.setAccessible(true);
			try {
				Object myValue = f.get(this);
				Object defaultValue = f.get(defaultData);
				if (myValue == null) {
					isDefault = (defaultValue == null);
				} else {
					isDefault = myValue.equals(defaultValue);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if (!isDefault) {
				break;
			}
		}
		return isDefault;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean aPublic) {
		isPublic = aPublic;
	}

	/**
	 * Sets the priority of this message.
	 *
	 * @param priorityIndex Index in the list of options to set
	 */
	public void setPriority(Integer priorityIndex) {
		// The argument is a position in the options list, not an id: with options [{id:3},
		// {id:5}], index 1 stores 5.
		priority = getPriorityOptions().optJSONObject(priorityIndex).optInt("id");
	}

	/**
	 * Makes adjustments to the priority, category, deliverToAll, and
	 * startDateTime fields based on the flag useEmergencySettings. If
	 * useEmergencySettings is true, then set fields to the emergency values.
	 * If useEmergencySettings is false, then set fields to the non-emergency
	 * values.
	 *
	 * @param useEmergencySettings true to set fields to the emergency values, false to set them back to the non-emergency values
	 */
	public void useEmergencySettings(Boolean useEmergencySettings) {
		// Emergency mode takes the emergency priority, delivery and category, starts now and sends
		// at once; ignoreBlackout turns on only when the blackout option is enabled and is
		// otherwise left as it was.
		if (useEmergencySettings) {
			priority = emergencyPriority;
			deliverToAll = emergencyDeliverToAll;
			category = emergencyCategory;
			if (SendData.getBlackoutEnabledOption()) {
				ignoreBlackout = true;
			}
			sendImmediately = true;
			startDateTime = DateTime.now(DateTimeZone.forID(timezone));
		} else {
			// Restores the schedule and these fields from defaultData, which must be non-null
			// here; translation, selected languages and the end time are not touched.
			startDateTime = defaultData.startDateTime;
			priority = defaultData.priority;
			deliverToAll = defaultData.deliverToAll;
			category = defaultData.category;
			ignoreBlackout = false;
			sendImmediately = defaultData.sendImmediately;
		}
	}

	/**
	 * A daily blackout window for one point in time. The window is placed on that point's date in
	 * the default timezone and moved back a day when it would start after the point, so
	 * blackoutStart is never after dateTime.
	 */
	private static class BlackoutTime {

		DateTime blackoutStart;
		DateTime blackoutEnd;
		DateTime dateTime;

		public BlackoutTime() {
			this.dateTime = DateTime.now();
			populateBlackoutTimes();
		}

		public BlackoutTime(DateTime dateTime) {
			this.dateTime = dateTime;
			populateBlackoutTimes();
		}

		public boolean inBlackout() {
			boolean inBlackout = false;
			if (blackoutStart != null && blackoutEnd != null) {
				// Tests the window and, while it has not matched, shifts it forward a day until
				// its start is no longer before dateTime. With a 22:00:00 start and 480 minutes,
				// 05:00 lies in the window from 22:00 the day before to 06:00, so it is in
				// blackout. 07:00 misses that window, and the next one starts at 22:00 the same
				// day, which is not before 07:00, so the loop ends with false.
				while (blackoutStart.isBefore(dateTime) && !inBlackout) {
					if (blackoutStart.isBefore(dateTime) && blackoutEnd.isAfter(dateTime)) {
						inBlackout = true;
					} else {
						inBlackout = false;
					}
					blackoutStart = blackoutStart.plusDays(1);
					blackoutEnd = blackoutEnd.plusDays(1);
				}
			}
			return inBlackout;
		}

		private void populateBlackoutTimes() {
			// Needs SendData.defaultData loaded whenever a start time is stored, because its
			// timezone places the window.
			List<String> timeParts = Arrays.asList(SendData.getBlackoutStart().split(":"));
			// An unset start time splits into a single empty part
			if (timeParts.size() >= 3) {
				// Hour, minute and second come from the stored start; a part that is not a number
				// makes Integer.parseInt throw.
				blackoutStart = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), Integer.parseInt(timeParts.get(0)), Integer.parseInt(timeParts.get(1)), Integer.parseInt(timeParts.get(2)), DateTimeZone.forID(SendData.defaultData.timezone));
				if (blackoutStart.isAfter(dateTime)) {
					blackoutStart = blackoutStart.minusDays(1);
				}

				blackoutEnd = blackoutStart.plusMinutes(SendData.getBlackoutDuration());
			}
		}

	}
}
