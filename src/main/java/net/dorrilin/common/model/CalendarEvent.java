package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements PLFilter.PLFilterable, Comparable<CalendarEvent>, Serializable {

    @DatabaseField(id = true, columnName = "_id")
    private String id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "calendarID")
    private Cal calendar;

    @DatabaseField
    private boolean allDay;

    public LocalDate displayDate;

    @DatabaseField
    private long start;

    @DatabaseField
    private long end;

    @DatabaseField
    private String summary;

    @DatabaseField
    private String description;

    @DatabaseField
    private String location;

    @DatabaseField
    private String eventUrl;

    @DatabaseField
    private String rrule;

    @DatabaseField
    private String notes;

    @DatabaseField
    private String accounts;

    @DatabaseField
    private String documents;


    @Override
    public int compareTo(@NonNull CalendarEvent another) {
        // Orders by local start, then summary; this is not consistent with equals, which uses id
        // only.
        return ComparisonChain.start().compare(getLocalStartDateTime(), another.getLocalStartDateTime())
                .compare(getSummary(), another.getSummary()).result();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode rest on id alone, so copies from withDisplayDate equal their
        // source; id must be set before either is called.
        return o instanceof CalendarEvent && id.equals(((CalendarEvent) o).id);
    }

    public String getAccounts() {
        return accounts;
    }


    public Intent getAddToDeviceIntent() {
        // Reading in UTC gives the same wall-clock fields updateFromJSON stored for all day
        // events.
        DateTime eventStart = getStart().withZone(DateTimeZone.UTC);
        DateTime eventEnd = getEnd().withZone(DateTimeZone.UTC);

        long startMillis;
        long endMillis;
        if (allDay) {
            eventStart = eventStart.withTimeAtStartOfDay();
            // Stored all day end times sit just before midnight; snap to the start of that day
            eventEnd = eventEnd.minusSeconds(1).withTimeAtStartOfDay();
            // Multi-day events get an exclusive end at midnight of the following day
            if (!eventStart.isEqual(eventEnd)) {
                // Single-day all day events keep end equal to start here; the EXTRA_EVENT_ALL_DAY
                // flag marks them as a whole day.
                eventEnd = eventEnd.plusDays(1);
            }

            // Keep the calendar fields but move them into the device's default time zone
            eventStart = eventStart.withZoneRetainFields(DateTimeZone.getDefault());
            eventEnd = eventEnd.withZoneRetainFields(DateTimeZone.getDefault());

            startMillis = eventStart.getMillis();
            endMillis = eventEnd.getMillis();
        } else {
            // Timed events pass their instants unchanged.
            startMillis = getStart().getMillis();
            endMillis = getEnd().getMillis();
        }

        // Events are added in the login organization's time zone
        DateTimeZone tz = DateUtil.getLoginOrgTimezone();

        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setData(CalendarContract.Events.CONTENT_URI);
        i.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
        i.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis);
        i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis);
        i.putExtra(CalendarContract.Events.TITLE, getSummary());
        i.putExtra(CalendarContract.Events.DESCRIPTION, getDescription());
        i.putExtra(CalendarContract.Events.EVENT_LOCATION, getLocation());
        i.putExtra(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());

        if (PLUtil.validateString(rrule)) {
            i.putExtra(CalendarContract.Events.RRULE, rrule);
        }

        return i;
    }

    public Cal getCalendar() {
        return calendar;
    }

    public void setCalendar(Cal calendar) {
        this.calendar = calendar;
    }

    @ColorInt
    public int getCalendarColor() {
        // Requires a calendar to be set; this throws a NullPointerException otherwise.
        return calendar.getColor();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalDate getDisplayDate() {
        // A null displayDate means the event is shown on its own start date.
        return displayDate == null ? getLocalStartDate() : displayDate;
    }

    public String getDocuments() {
        return documents;
    }

    public DateTime getEnd() {
        return new DateTime(end, DateTimeZone.UTC);
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public void setEventUrl(String eventUrl) {
        this.eventUrl = eventUrl;
    }

    @Override
    public String getFilterString() {
        return summary;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocalDate getLocalEndDate() {
        return getLocalEndDateTime().toLocalDate();
    }

    public LocalDateTime getLocalEndDateTime() {
        // All day events are read in UTC to match how updateFromJSON stored them; timed events use
        // the organization zone.
        return getEnd().withZone(isAllDay() ? DateTimeZone.UTC : DateUtil.getLoginOrgTimezone()).toLocalDateTime();
    }

    public LocalDate getLocalStartDate() {
        return getLocalStartDateTime().toLocalDate();
    }

    public LocalDateTime getLocalStartDateTime() {
        return getStart().withZone(isAllDay() ? DateTimeZone.UTC : DateUtil.getLoginOrgTimezone()).toLocalDateTime();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @NonNull
    public String getNotesShareString(@NonNull Context c, @Nullable String notes) {
        String dateStr = getStreamDateString(c, getStart(), getEnd(), isAllDay());
        String timeStr = getStreamTimeString(c, getStart(), getEnd(), isAllDay());
        String s = PLUtil.validateString(notes) ? notes : "";
        // Locale.US keeps the layout independent of the device locale; a null or invalid note
        // becomes an empty last line.
        return String.format(Locale.US, "%1$s\n%2$s %3$s\n\n%4$s", getSummary(), dateStr, timeStr, s);
    }

    @NonNull
    public String getNotesShareString(Context c) {
        return getNotesShareString(c, notes);
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public DateTime getStart() {
        return new DateTime(start, DateTimeZone.UTC);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void populateEventMap(@NonNull Map<LocalDate, List<CalendarEvent>> eventMap) {
        LocalDate localStart = getLocalStartDate();
        LocalDate localEnd = getLocalEndDate();

        // The start day is always added, even if the end falls before it
        LocalDate current = localStart;
        // A do-while so the start day is always filled even when the end date precedes the start
        // date.
        do {
            if (!eventMap.containsKey(current)) {
                eventMap.put(current, new ArrayList<CalendarEvent>());
            }
            // Containment uses equals, which compares only id, so an event already present on a
            // day, as the original or a copy, is not added twice.
            if (!eventMap.get(current).contains(this)) {
                if (!localStart.isEqual(current)) {
                    // Later days get a copy whose displayDate is that day, leaving this instance's
                    // displayDate untouched.
                    eventMap.get(current).add(withDisplayDate(current));
                } else {
                    // The instance placed on its own start day clears displayDate so
                    // getDisplayDate falls back to the start date.
                    displayDate = null;
                    eventMap.get(current).add(this);
                }
            }
            current = current.plusDays(1);
        } while (!current.isAfter(localEnd));
    }

    @Override
    public String toString() {
        return String.format("<CalendarEvent:%s>", id);
    }

    public void updateFromJSON(@NonNull JSONObject jEvent) {
        updateFromJSON(jEvent, null);
    }

    public void updateFromJSON(@NonNull JSONObject jEvent, @Nullable Cal calendar) {
        // optString gives an empty string when the key is absent, so id is never null after this
        // call.
        id = jEvent.optString("eventInstanceID");

        if (calendar == null) {
            // When no calendar is passed, the stored one is looked up by id and a bare one with
            // only that id is created and persisted if none exists.
            this.calendar = DatabaseUtil.queryForId(Cal.class, jEvent.optInt("calendarID"));
            if (this.calendar == null) {
                this.calendar = new Cal();
                this.calendar.setId(jEvent.optInt("calendarID"));
                DatabaseUtil.create(this.calendar);
            }
        } else {
            this.calendar = calendar;
        }

        allDay = jEvent.optBoolean("allDay");

        DateTime startDateTime;
        DateTime endDateTime;
        try {
            DateTimeZone zone;
            // All day times are kept as UTC wall-clock fields; every reader of start and end must
            // also use UTC for all day events or dates shift by a day.
            if (allDay) { // All day events are parsed in UTC
                zone = DateTimeZone.UTC;
            } else {
                zone = PLUtil.getLoginOrgTimezone();
            }
            startDateTime = DateUtil.parseDateTime(jEvent.optString("startDateTime"), zone);
            endDateTime = DateUtil.parseDateTime(jEvent.optString("endDateTime"), zone);

            // Move an all day end time back one second so it falls on the last day of the event
            if (allDay) {
                // The stored end is one second before the exclusive midnight, so an event ending
                // at 2024-05-03T00:00Z is kept as 05-02T23:59:59 and its last local date is May 2;
                // getAddToDeviceIntent undoes this.
                endDateTime = endDateTime.minusSeconds(1);
            }
        } catch (IllegalArgumentException e) {
            // Fall back to the "yyyy-MM-dd HH:mm:ss Z" format
            startDateTime = DateUtil.parseDateTime(jEvent.optString("startDateTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
            endDateTime = DateUtil.parseDateTime(jEvent.optString("endDateTime"), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

            // All day events not at midnight UTC are shifted to the organization's local date
            if (allDay && startDateTime.getHourOfDay() != 0) {
                // The instant is viewed in the organization zone and its wall-clock fields are
                // relabelled as UTC, so the stored date matches the organization's local date like
                // the primary parsing branch.
                startDateTime = startDateTime.withZone(PLUtil.getLoginOrgTimezone()).withZoneRetainFields(DateTimeZone.UTC);
                // Same shift as the start, plus the one second back so the end lands on the last
                // day rather than the following midnight.
                endDateTime = endDateTime.withZone(PLUtil.getLoginOrgTimezone()).withZoneRetainFields(DateTimeZone.UTC).minusSeconds(1);
            } else if (allDay) {
                // Already at midnight UTC: only the one second back, as in the primary branch
                endDateTime = endDateTime.minusSeconds(1);
            }
        }

        start = startDateTime.getMillis();
        end = endDateTime.getMillis();

        summary = jEvent.optString("summary");
        description = jEvent.optString("description");
        location = jEvent.optString("location");
        rrule = jEvent.optString("rrule");
        accounts = jEvent.optString("accounts");
        documents = jEvent.optString("documents");
        eventUrl = jEvent.optString("eventUrl");
    }

    public CalendarEvent withDisplayDate(LocalDate date) {
        // Copies every persisted field plus notes so the per-day copy shows and shares the same
        // content as the source.
        CalendarEvent copy = new CalendarEvent();

        copy.id = id;
        copy.calendar = calendar;
        copy.start = start;
        copy.end = end;
        copy.allDay = allDay;
        copy.summary = summary;
        copy.description = description;
        copy.location = location;
        copy.eventUrl = eventUrl;
        copy.rrule = rrule;
        copy.accounts = accounts;
        copy.documents = documents;
        copy.notes = notes;
        copy.displayDate = date;

        return copy;
    }

    @NonNull
    public static CalendarEvent fromJSON(@NonNull JSONObject jEvent) {
        return fromJSON(jEvent, null);
    }

    @NonNull
    public static CalendarEvent fromJSON(@NonNull JSONObject jEvent, @Nullable Cal calendar) {
        CalendarEvent event = new CalendarEvent();
        event.updateFromJSON(jEvent, calendar);
        return event;
    }

    public static Set<String> getMyEvents() {
        return SettingsManager.getStringSet(Setting.MyEvents);
    }

    public static void setMyEvents(Set<String> myEvents) {
        SettingsManager.setStringSet(Setting.MyEvents, myEvents);
    }

    public static String getStreamDateString(Context context, DateTime eventStart, DateTime eventEnd, boolean allDay) {
        DateTimeZone tz;
        if (allDay) {
            tz = DateTimeZone.UTC;
        } else {
            tz = PLUtil.getLoginOrgTimezone();
        }

        String s;
        // One minute is taken off the end so an end exactly at midnight still counts as the
        // start's day; for example 22:00 to 00:00 next day is shown as one date.
        if (DateUtil.isSameDate(eventStart, eventEnd.minusMinutes(1), tz)) {
            s = DateUtil.formatDateTime(eventStart, "EEEE, MMMM d, yyyy", tz);
        } else {
            if (allDay) {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(tz);
                s = context.getString(R.string.time_range,
                                      DateUtil.formatDateTime(eventStart, formatter),
                                      DateUtil.formatDateTime(eventEnd, formatter));
            } else {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(tz);
                s = context.getString(R.string.time_range,
                                      DateUtil.formatDateTime(eventStart, formatter),
                                      DateUtil.formatDateTime(eventEnd, formatter));
            }
        }

        return s;
    }

    public static String getStreamTimeString(Context context, DateTime eventStart, DateTime eventEnd, boolean allDay) {
        DateTimeZone tz;
        if (allDay) {
            tz = DateTimeZone.UTC;
        } else {
            tz = PLUtil.getLoginOrgTimezone();
        }

        String s;
        if (DateUtil.isSameDate(eventStart, eventEnd.minusMinutes(1), tz)) {
            if (allDay) {
                s = context.getString(R.string.all_day);
            } else {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("h:mm a").withZone(tz);
                // Zero-length events show a single time instead of a range.
                if (eventStart.getMillis() == eventEnd.getMillis()) {
                    s = DateUtil.formatDateTime(eventStart, formatter);
                } else {
                    s = context.getString(R.string.time_range,
                                          DateUtil.formatDateTime(eventStart, formatter),
                                          DateUtil.formatDateTime(eventEnd, formatter));
                }
            }
        } else {
            // Multi-day all day events show the all day label here because getStreamDateString
            // already lists both dates.
            if (allDay) {
                s = context.getString(R.string.all_day);
            } else {
                // Multi-day timed events show a date range here; getStreamDateString shows the
                // same range with times.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(tz);
                s = context.getString(R.string.time_range,
                                      DateUtil.formatDateTime(eventStart, formatter),
                                      DateUtil.formatDateTime(eventEnd, formatter));
            }
        }

        return s;
    }
}
