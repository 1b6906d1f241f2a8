/*
 * Shows one directory account's contact details, classes and calendar events. onCreate reads the
 * account from the local database, and when there is no record or it is stale it starts
 * LoadAccountTask. That task fetches the account, merges it into or creates the shared person
 * field, saves it and records the refresh time, then showInfo fills the views. Header text from
 * the intent is shown first and is replaced only when the loaded record adds a missing title or
 * org name. Tapping an event saves its calendar and event locally, then opens the event by its
 * database ID.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.DirectoryAccount;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationAccountInfo extends PLActivity {
    /**
     * The id extra from the intent; it keys both the database lookup and the staleness timestamp.
     */
    private int accountID;
    /**
     * Written by LoadAccountTask on its worker thread and read by showInfo and the click handlers
     * once loading ends.
     */
    protected DirectoryAccount person;
    private AsyncTask loadAccountTask;
    private String title, orgName;
    protected Organization organization;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Directory - Account Info";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_directory_view);
        setTitle(R.string.Account_Info);
        Bundle extras = getIntent().getExtras();
        // A title that passes validation is trimmed and given a trailing newline, so the header's
        // second part reads as title, then org name on a new line; for example "Coach " becomes
        // "Coach\n".
        title = PLUtil.validateString(extras.getString("accountTitle")) ?
                extras.getString("accountTitle", "").trim() + "\n" : "";
        orgName = getIntent().getStringExtra("orgName");
        ((TextView) findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(extras.getString("name"), title + orgName));
        accountID = extras.getInt("id");
        person = DatabaseUtil.queryForId(DirectoryAccount.class, accountID);
        // Data is refetched when there is no cached record or the stored refresh time for this
        // account's "directory" resource counts as stale; the overlay covers the screen until
        // LoadAccountTask finishes.
        if (person == null || PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, accountID, "directory")) {
            findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
            loadAccountTask = new LoadAccountTask().execute();
        } else {
            showInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt a request still in flight.
        if (loadAccountTask != null) {
            loadAccountTask.cancel(true);
        }
    }

    public void callPhone(View view) {
        PLUtil.analyticsTrackEvent(this, "Call");
        PLUtil.callPhone(person.getPhone(), this);
    }

    public void sendEmail(View view) {
        PLUtil.analyticsTrackEvent(this, "Email");
        PLUtil.sendEmail(person.getEmail(), this);
    }

    public void viewImage(View view) {
        if (person != null) {
            // The image opens from the local cache file for the person's image URL, and only once
            // a record exists.
            PLUtil.viewImage(this, PLUtil.getCachedFile(person.getImage()));
        }
    }

    protected void showInfo() {
        findViewById(R.id.loading_overlay).setVisibility(View.GONE);
        // Set by each section that has stored content; if none do, the empty view is shown at the
        // end.
        boolean hasData = false;

        // The header is rebuilt only when the intent lacked a title or org name and the loaded
        // record supplies one; then both parts come from the record.
        if ((!PLUtil.validateString(title) && PLUtil.validateString(person.getTitle())) ||
                (!PLUtil.validateString(orgName) && PLUtil.validateString(person.getOrgName()))) {
            title = PLUtil.validateString(person.getTitle()) ? person.getTitle().trim() + "\n" : "";
            orgName = person.getOrgName();
            ((TextView) findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(person.getName(), title + orgName));
        }

        if (PLUtil.validateString(person.getEmail())) {
            hasData = true;
            findViewById(R.id.email).setVisibility(View.VISIBLE);
            findViewById(R.id.email_header).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.email)).setText(person.getEmail());
        }
        if (PLUtil.validateString(person.getPhone())) {
            hasData = true;
            findViewById(R.id.phone).setVisibility(View.VISIBLE);
            findViewById(R.id.phone_header).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.phone)).setText(person.getPhone());
        }
        if (PLUtil.validateString(person.getBio())) {
            hasData = true;
            ((TextView) findViewById(R.id.bio_content)).setText(person.getBio());
            findViewById(R.id.bio_header).setVisibility(View.VISIBLE);
            findViewById(R.id.bio_content).setVisibility(View.VISIBLE);
        }

        if (PLUtil.validateString(person.getImage())) {
            ((NetworkImageView) findViewById(R.id.profileImage)).setImageUrl(person.getImage(), NetworkUtil.getSharedImageLoader());
        }

        // hasData is set as soon as the stored string passes validation, before parsing; the list
        // itself is built only when the parsed array is non-empty.
        if (PLUtil.validateString(person.getSections())) {
            hasData = true;
            JSONArray info = PLUtil.parseJsonArray(person.getSections());
            if (info != null && info.length() != 0) {
                ViewGroup classesView = (ViewGroup) findViewById(R.id.classes);
                LayoutInflater inflater = LayoutInflater.from(classesView.getContext());
                for (int i = 0; i < info.length(); i++) {
                    TextView classTitle = (TextView) inflater.inflate(R.layout.new_list_row_oneline, classesView, false);
                    classTitle.setText(info.optJSONObject(i).optString("name"));
                    classesView.addView(classTitle);
                    // Dividers go only between rows, so three sections give three rows and two
                    // dividers.
                    if (i < info.length() - 1) {
                        classesView.addView(inflater.inflate(R.layout.list_divider_manual, classesView, false));
                    }
                }
                classesView.setVisibility(View.VISIBLE);
                findViewById(R.id.classes_header).setVisibility(View.VISIBLE);
            }
        }

        // Unparseable event data becomes an empty array, so the header and container still show
        // with no rows.
        if (PLUtil.validateString(person.getCalendarEvents())) {
            hasData = true;
            JSONArray events = PLUtil.parseJsonArray(person.getCalendarEvents());
            if (events == null) {
                events = new JSONArray();
            }
            ViewGroup eventsView = (ViewGroup) findViewById(R.id.events);
            // Times read like a full weekday and month name, day, year, then hour:minute with
            // AM/PM, in the login organization's timezone.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(PLUtil.getLoginOrgTimezone());
            LayoutInflater inflater = LayoutInflater.from(eventsView.getContext());
            for (int i = 0; i < events.length(); i++) {
                final JSONObject event = events.optJSONObject(i);
                // Null entries are skipped, but the divider test below still counts them against
                // the full array length.
                if (event != null) {
                    TextView eventView = (TextView) inflater.inflate(R.layout.new_list_row_wrap, eventsView, false);
                    String dateTime = DateUtil.formatDateTime(DateUtil.parseDateTime(event.optString("startDateTime")), formatter);
                    eventView.setText(PLUtil.apply2LineStyle(event.optString("summary"), dateTime));
                    eventView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Calendars are parsed at tap time from the person record, and the
                            // event's calendar is looked up by its calendarID. Both are saved to
                            // the database first so the detail screen can load the event by ID.
                            JSONObject calendars = PLUtil.parseJsonObject(person.getCalendars());
                            if (calendars != null) {
                                PLUtil.analyticsTrackEvent(OrganizationAccountInfo.this, "View event");
                                JSONObject jCal = calendars.optJSONObject(event.optString("calendarID"));
                                Cal calendar = Cal.fromJSON(jCal);
                                calendar.insertOrUpdate();
                                CalendarEvent calendarEvent = CalendarEvent.fromJSON(event, calendar);
                                DatabaseUtil.createOrUpdate(calendarEvent);
                                Intent i = new Intent(OrganizationAccountInfo.this, CalendarEventDetail.class);
                                i.putExtra("eventID", calendarEvent.getId());
                                startActivity(i);
                            }
                        }
                    });
                    eventsView.addView(eventView);
                    // As with classes, a divider follows every row except the array's last index.
                    if (i < events.length() - 1) {
                        eventsView.addView(inflater.inflate(R.layout.list_divider_manual, eventsView, false));
                    }
                }
            }
            eventsView.setVisibility(View.VISIBLE);
            findViewById(R.id.events_header).setVisibility(View.VISIBLE);
        }
        if (!hasData) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    private class LoadAccountTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... nothing) {
            // If the fetch gives null, person stays as loaded from the database, which may be
            // null.
            JSONObject jPerson = Api.DirectoryStaffInfoGet(accountID, new VolleyFuture<JSONObject>()).getOrNull();
            if (jPerson != null) {
                // An existing record is updated in place, which keeps the same object the click
                // handlers and views already refer to.
                if (person != null) {
                    person.updateFromJson(jPerson);
                } else {
                    person = new DirectoryAccount(jPerson);
                }
                // The refresh time is recorded only when the save reports success, so a failed
                // save leaves the account stale and the next visit fetches it again.
                if (DatabaseUtil.createOrUpdate(person)) {
                    PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, accountID, "directory");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            // Person is null only when there was no cached record and the fetch also failed; the
            // dialog closes the screen when dismissed with OK.
            if (person == null) {
                PLUtil.getAlertDialogBuilder(OrganizationAccountInfo.this)
                        .setMessage(R.string.error_occurred)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
                return;
            }
            showInfo();
        }
    }
}
