/*
 * Shows one calendar event, found by the "eventID" intent extra, as a list of typed rows in a
 * recycler view. onCreate waits for calendars to load, then reads the event from the database, and
 * setupEvent builds the rows into the adapter: colored title and date headings, location, calendar
 * and organization, description, actions, notes, accounts and documents. onItemSelected handles a
 * tapped row by its type: it opens an account or document screen, runs the click listener stored
 * in the row's tag, toggles the event in the stored my-events set, or opens the notes editor. The
 * notes editor returns the edited event, which replaces the field and refreshes only the notes
 * row.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.FontUtil;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class CalendarEventDetail extends PLRecyclerViewActivity {
	
	/**
	 * Null until the database lookup in the calendars-loaded callback finishes; replaced by the
	 * copy that the notes screen returns.
	 */
	private CalendarEvent event;
	private String eventID;
	private EventDetailAdapter mAdapter;
    /**
     * Request code for the notes screen; onActivityResult reacts only to results that carry it.
     */
    private static final int NOTES_RESULT_CODE = 11;
	
	@Override
	protected String getAnalyticsViewTitle() {
		return "Event Details";
	}

	/**
	 * Builds the notes row label. With stored notes, newlines become spaces and anything past 50
	 * characters is cut and followed by "...", so a 120-character note shows its first 50
	 * characters plus the ellipsis under the My notes heading. With no valid notes it shows the
	 * Add notes prompt. Requires event to be loaded.
	 */
	public CharSequence getNotesText() {
		CharSequence notesStr;
		String notes = event.getNotes();
		if (PLUtil.validateString(notes)) {
			notes = notes.replaceAll("\n", " ");
            int numChars = 50;
			if (notes.length() > numChars) {
				notes = notes.substring(0, numChars) + "...";
            }
			notesStr = PLUtil.apply2LineStyle(getString(R.string.My_notes), notes);
		} else {
			notesStr = getString(R.string.Add_notes);
        }
		return notesStr;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A back press on the notes screen sets RESULT_OK with the event in the "event" extra; any
		// other result leaves the current event untouched.
		if (resultCode == RESULT_OK) {
			if (requestCode == NOTES_RESULT_CODE) {
				// The returned event is a deserialized copy that carries the new notes, so it
				// replaces the field before the label is recomputed.
				event = (CalendarEvent) data.getSerializableExtra("event");				
				mAdapter.setNotesText(getNotesText());
			}
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.Event_Details));
		
		// The ID serves both for the database lookup and as the member stored in the my-events
		// set.
		eventID = getIntent().getStringExtra("eventID");					

		mAdapter = new EventDetailAdapter();
		setAdapter(mAdapter);

		// The loading state stays on until setupEvent fills the adapter; if the event is missing,
		// showError is called instead.
		showLoading(true);		
		// The tag string registers the callback so onDestroy can cancel it by the same name; the
		// event and its calendar are read only after calendars are loaded.
		Cal.loadCalendarsWithCompletion("CalendarEventDetail", new Cal.CalendarsLoadedCallback() {
            @Override
            public void calendarsLoaded(@Nullable List<Cal> calendars) {
                event = DatabaseUtil.queryForId(CalendarEvent.class, eventID);
                if (event == null) {
                    showError("Error loading event.");
                } else {
                    setupEvent();
                }
            }
        });
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending callback so it cannot run setupEvent on this activity after it is
		// destroyed.
		Cal.cancelCalendarsLoadedCallback("CalendarEventDetail");
		super.onDestroy();
	}

	@Override
	public void onItemSelected(RecyclerView parent, final RecyclerView.ViewHolder holder, final int position, long id) {
		@SuppressWarnings("SpellCheckingInspection")
        final EventDetailRow row = mAdapter.getRow(position);
        View v = holder.itemView;
        switch (row.rowType) {
		case ACCOUNT:
			CharSequence accountName = row.text;
			// For ACCOUNT rows the tag holds the boxed int account ID set in setupEvent.
			int accountID = (int)row.tag;
			PLUtil.analyticsTrackEvent(this, "View account", accountName.toString());
			Intent i = new Intent(CalendarEventDetail.this, AccountInfo.class);
			i.putExtra("accountID", accountID);
			i.putExtra("inDirectory", true);
			startActivity(i);
			break;
		case ACTION:
			// ACTION rows carry their behaviour as a click listener in the tag, set when the row
			// was built.
			View.OnClickListener listener = (View.OnClickListener)row.tag;				
			listener.onClick(v);
			break;
		case DOCUMENT:
			// DOCUMENT rows carry the whole JSON document object, whose "name" and "url" feed the
			// link screen.
			JSONObject document = (JSONObject)row.tag;
			PLUtil.analyticsTrackEvent(this, "View document", document.optString("name"));
			Intent intent = new Intent(CalendarEventDetail.this, CustomLink.class);
			intent.putExtra("url", document.optString("url"));
			intent.putExtra("title", document.optString("name"));
            startActivity(intent);
			break;
		case MY_EVENTS:
			// Toggles membership: if the ID is in the set it is removed, otherwise it is added.
			// The set is then written back, and a broadcast announces the change.
			Set<String> myEventIDs = CalendarEvent.getMyEvents();
			boolean added = myEventIDs.contains(eventID);
            if (added) {
                PLUtil.analyticsTrackEvent(this, "Remove from my events", event.getSummary());
                myEventIDs.remove(eventID);
            } else {
                PLUtil.analyticsTrackEvent(this, "Add to my events", event.getSummary());
                myEventIDs.add(eventID);
            }
            // After the flip, added means the event is now in the set, which selects the
            // highlighted star.
            added = !added;
			CalendarEvent.setMyEvents(myEventIDs);
			PLUtil.sendBroadcast("BROADCAST_MY_EVENTS_CHANGED");
            row.drawableRes = added ? R.drawable.star_highlighted : R.drawable.star;
            mAdapter.notifyItemChanged(position);
			break;
			
		case NOTES:
			Intent notesIntent = new Intent(this, CalendarEventNotes.class);
			// The event is passed serialized; the notes screen returns its edited copy through
			// onActivityResult.
			notesIntent.putExtra("event", event);							
			startActivityForResult(notesIntent, NOTES_RESULT_CODE);
			break;
		default:
            break;
        }
	}

    /**
     * Holds the intent that the add-to-device row's listener starts; it is set only when some
     * activity can handle that intent.
     */
    private Intent addToDeviceCalendarIntent;

	/**
	 * Builds the full row list from the loaded event and its calendar, hands it to the adapter and
	 * hides the loading state. Must run after event is non-null, and rows appear in the order they
	 * are added here.
	 */
	private void setupEvent() {			
		List<EventDetailRow> rows = new ArrayList<>();
		
		event.getRrule();				
		
		// setup Title text
		Cal cal = event.getCalendar();
		// A calendar color of 0 means none is set, so light gray is used instead; the same color
		// backs the title, date, location and calendar headings.
		int color = cal.getColor();
		if (color == 0)
			color = PLUtil.getColor(R.color.pl_light_gray);
		String title = event.getSummary();		
		rows.add(new EventDetailRow(EventDetailRowType.HEADING_TITLE, title, color, 0));


		// setup Date text
		DateTime start = event.getStart();
		DateTime end = event.getEnd();
		
		boolean isAllDay = event.isAllDay();

		DateTimeZone zone;
		String dateText = "";
		// All-day events are formatted in UTC so their dates do not shift; timed events use the
		// login organization's zone.
		if (isAllDay)
			zone = DateTimeZone.UTC;
		else
			zone = PLUtil.getLoginOrgTimezone();
		
		// Comparing start with end minus one minute treats an event that ends exactly at midnight
		// as same-day. For example, an all-day event from midnight to the next midnight shows one
		// date with "(All Day)", and a 9:00 to 10:00 event shows one date line plus "From 9:00 AM
		// to 10:00 AM".
		if (DateUtil.isSameDate(start, end.minusMinutes(1), zone)) {
			if (isAllDay) {
				dateText += DateUtil.formatDateTime(start, "EEEE, MMMM d, yyyy", zone) + " (All Day)";
			} else {
				dateText += DateUtil.formatDateTime(start, "EEEE, MMMM d, yyyy", zone);
				dateText += "\nFrom " + DateUtil.formatDateTime(start, "h:mm a", zone) +  " to " + DateUtil.formatDateTime(end, "h:mm a", zone);
			}				
		} else {
			// Multi-day events print the start and end on separate lines, with times only when the
			// event is not all-day.
			if (isAllDay) {
				DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(zone);
				dateText = DateUtil.formatDateTime(start, fmt) + " to\n" +
						DateUtil.formatDateTime(end, fmt) + " (All Day)";
			} else {
				DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(zone);
				dateText += DateUtil.formatDateTime(start, fmt);
				dateText += "\n" + DateUtil.formatDateTime(end, fmt);
			}					
		}									
													
		rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, dateText, color, 0));
		
		// setup location text, if any		
		String location = event.getLocation();		
		if (PLUtil.validateString(location)) {
			rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, location, color, 0));
		}

		String calName = cal.getName();
		// A missing organization gives an empty name, which the validity check below drops.
		String orgName = cal.getOrganization() != null ? cal.getOrganization().getName() : "";

		String calAndOrg = "";
		// A calendar name equal to "calendar", in any letter case, is left out. The organization
		// name goes on a new line only when a calendar name is already present.
		if (PLUtil.validateString(calName) && !"calendar".equalsIgnoreCase(calName))
			calAndOrg = calName;

		if (PLUtil.validateString(orgName)) {
			calAndOrg += (calAndOrg.isEmpty() ? "" : "\n") + orgName;
		}

		if (PLUtil.validateString(calAndOrg))
			rows.add(new EventDetailRow(EventDetailRowType.HEADING_TEXT, calAndOrg, color, 0));
		
		// setup description text, if any
		String description = event.getDescription();
		if (PLUtil.validateString(description)) {
			rows.add(new EventDetailRow(EventDetailRowType.HEADER, getString(R.string.Description)));							
			rows.add(new EventDetailRow(EventDetailRowType.DESCRIPTION, description.trim()));
		}

		// The Actions header is always added; the notes row added further down always follows it.
		rows.add(new EventDetailRow(EventDetailRowType.HEADER, getString(R.string.Actions)));				
		
		// setup My Events actions
		if (SettingsManager.getBoolean(Setting.MyEventsEnabled, false)) {
			Set<String> myEventIDs = CalendarEvent.getMyEvents();
			boolean added = myEventIDs.contains(eventID);

		
			// The row text is always the Add to my events string; only the star icon shows whether
			// the event is already in the set.
			rows.add(new EventDetailRow(EventDetailRowType.MY_EVENTS, getString(R.string.Add_to_my_events), 0, added ? R.drawable.star_highlighted : R.drawable.star));			
		}

		// Add to device calendar
		Intent addIntent = event.getAddToDeviceIntent();
		// The add-to-device row appears only if some installed activity resolves the event's
		// intent.
		List<ResolveInfo> intentList = getPackageManager().queryIntentActivities(addIntent, 0);
		if (!intentList.isEmpty()) {
			addToDeviceCalendarIntent = addIntent;
            PLLog.error("intent: " + addIntent);
			EventDetailRow row = new EventDetailRow(EventDetailRowType.ACTION, getString(R.string.Add_to_device_calendar));
			row.tag = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "Add to device calendar", event.getSummary());
                    startActivity(addToDeviceCalendarIntent);
                }
            };
			rows.add(row);
		}
		
		// add Survey url, if any
		if (PLUtil.validateString(cal.getSurveyUrl())) {
			String surveyLabel = getString(R.string.Evaluate_this_event);
			EventDetailRow row = new EventDetailRow(EventDetailRowType.ACTION, surveyLabel);
			row.tag = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "Evaluate", event.getSummary());
                    try {
                        PLUtil.visitWebsite(cal.getSurveyUrl() + "&rn=" + URLEncoder.encode(event.getSummary(), "utf8"), CalendarEventDetail.this);
                    } catch (UnsupportedEncodingException e) {
                        // An encoding failure shows a short error toast and logs the stack trace
                        // instead of opening the page.
                        Toast.makeText(CalendarEventDetail.this, getString(R.string.error_occurred_short), Toast.LENGTH_SHORT).show();
                        PLLog.printStackTrace(e);
                    }
                }
            };
			rows.add(row);
		}

		// add Event Url, if any
		if (PLUtil.validateString(event.getEventUrl())) {
			String visitUrlLabel = getString(R.string.visit_event_url);
			EventDetailRow row = new EventDetailRow(EventDetailRowType.ACTION, visitUrlLabel);

			row.tag = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(CalendarEventDetail.this, CustomLink.class);
					i.putExtra("url", event.getEventUrl());
					i.putExtra("title", event.getSummary());
					startActivity(i);
				}
			};
			rows.add(row);
		}
		
		// add Notes row
		rows.add(new EventDetailRow(EventDetailRowType.NOTES, getNotesText()));				
								
		// accounts
		JSONArray accounts;
		String accountsJson = event.getAccounts();
		// Accounts arrive as a JSON array string. Entries that are not objects are skipped, and
		// each kept row stores its "accountID" as its tag. A parse error drops the rest of this
		// section but keeps the rows already built.
		if (PLUtil.validateString(accountsJson)) {				
			try {
				accounts = new JSONArray(accountsJson);
				if (accounts.length() != 0) {
					// The heading text comes from settings and falls back to the Accounts string.
					CharSequence accountsLabel = SettingsManager.getString(Setting.CalendarEventLabelsAccounts, getString(R.string.Accounts));
					rows.add(new EventDetailRow(EventDetailRowType.HEADER, accountsLabel));
					for (int i = 0; i < accounts.length(); i++) {
						JSONObject account = accounts.optJSONObject(i);
						if (account != null) {
							EventDetailRow row = new EventDetailRow(EventDetailRowType.ACCOUNT, account.optString("name"));
							row.tag = account.optInt("accountID");
							rows.add(row);
						}
					}
				}
			} catch (JSONException e) {					
				PLLog.error(e);
			}
		}
		
		// add documents, if any
		String documentsJson = event.getDocuments();
		// Documents are listed only when the calendar allows it; each row keeps its JSON object as
		// its tag.
		if (PLUtil.validateString(documentsJson) && cal.getShowDocuments()) {
			try {
				accounts = new JSONArray(documentsJson);
				if (accounts.length() != 0) {
					CharSequence documentsLabel = SettingsManager.getString(Setting.CalendarEventLabelsDocuments, getString(R.string.Documents));
					rows.add(new EventDetailRow(EventDetailRowType.HEADER, documentsLabel));
					for (int i = 0; i < accounts.length(); i++) {
						JSONObject document = accounts.optJSONObject(i);
						if (document != null) {
							EventDetailRow row = new EventDetailRow(EventDetailRowType.DOCUMENT, document.optString("name"));
							row.tag = document;
							rows.add(row);
						}
					}
				}
			} catch (JSONException e) {
				PLLog.printStackTrace(e);
			}
		}
		
		mAdapter.setRows(rows);
		showLoading(false);
	}

	/**
	 * Finds the text view, plus an image view for MY_EVENTS, and styles heading rows once, when
	 * the holder is created.
	 */
	private class EventDetailViewHolder extends PLHeaderItemRecyclerViewHolder<EventDetailRow> {

        private TextView textView;
        private final EventDetailRowType rowType;
		private ImageView imageView;

		EventDetailViewHolder(View itemView, EventDetailRowType rowType) {
            super(itemView);
            this.rowType = rowType;
            // MY_EVENTS layouts hold a text child and an image child; for every other layout the
            // root view is itself the TextView.
            switch (rowType) {
                case MY_EVENTS:
                    textView = (TextView) itemView.findViewById(android.R.id.text1);
					imageView = (ImageView) itemView.findViewById(R.id.image);
					break;
                default:
                    textView = (TextView) itemView;
                    break;

            }
			// Heading rows get white text and 5dp of vertical padding over the calendar color; the
			// title row also uses a large bold font.
			int padding5 = PLUtil.dipsToPixels(itemView.getContext(), 5f);
			switch (rowType) {
                case HEADING_TEXT:
                    PLUtil.setTextAppearance(textView, R.style.TextAppearance_ParentLink_Medium);
                    textView.setTextColor(PLUtil.getColor(android.R.color.white));
					textView.setPadding(textView.getPaddingLeft(), padding5, textView.getPaddingRight(), padding5);
					break;
                case HEADING_TITLE:
                    PLUtil.setTextAppearance(textView, R.style.TextAppearance_ParentLink_Large);
                    textView.setTypeface(FontUtil.mainFont(Typeface.BOLD));
                    textView.setTextColor(PLUtil.getColor(android.R.color.white));
					textView.setPadding(textView.getPaddingLeft(), padding5, textView.getPaddingRight(), padding5);
					break;
            }
        }

        @Override
        @NonNull
        protected PLRecyclerViewAdapter<EventDetailRow, ?> getAdapter() {
            return mAdapter;
        }

        /**
         * Header, heading title and heading text rows count as header rows for the base holder.
         */
        @Override
        protected boolean rowIsHeader(@NonNull EventDetailRow row) {
            return row.rowType == EventDetailRowType.HEADER ||
                    row.rowType == EventDetailRowType.HEADING_TEXT ||
                    row.rowType == EventDetailRowType.HEADING_TITLE;
        }
    }

	/**
	 * Uses the row type's ordinal as the view type, so onCreateViewHolder can map it back to a
	 * layout.
	 */
	private class EventDetailAdapter extends PLRecyclerViewAdapter<EventDetailRow, EventDetailViewHolder> {

		@Override
		public int getItemViewType(int position) {
			return getRow(position).rowType.ordinal();
		}

		@Override
		public boolean isRowEnabled(int position) {
			EventDetailRowType rowType = getRow(position).rowType;
			// Only types built with enabled set to true are selectable; description and heading
			// rows are not.
			return rowType.enabled;
		}

		@Override
		public void onBindViewHolder(EventDetailViewHolder holder, int position) {
			EventDetailRow row = getRow(position);
			switch (row.rowType) {
				case MY_EVENTS:
                    holder.textView.setText(row.text);
                    holder.imageView.setImageResource(row.drawableRes);
					break;
                default:
					holder.textView.setText(row.text);
					break;
			}
			switch (row.rowType) {
				case DESCRIPTION:
					// Web addresses and email addresses in the description become tappable links.
					Linkify.addLinks(holder.textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    break;
            }

			// Rows with no color (0) keep the layout's own background.
			if (row.backgroundColor != 0)
				holder.itemView.setBackgroundColor(row.backgroundColor);
		}

		@Override
		public EventDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			EventDetailViewHolder holder = null;
			// Turns the ordinal back into the row type; every type has a case, and each case picks
			// a layout.
			EventDetailRowType rowType = PLUtil.enumFromOrdinal(viewType, EventDetailRowType.class);
			switch (rowType) {
                case ACCOUNT:
                case DOCUMENT:
                case ACTION:
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);
                    break;
				case NOTES:
				case DESCRIPTION:
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_wrap, parent, false), rowType);
					break;
				case MY_EVENTS:
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_drawable, parent, false), rowType);
                    break;
                case HEADER:
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
					break;
                case HEADING_TEXT:
                case HEADING_TITLE:
                    holder = new EventDetailViewHolder(inflater.inflate(R.layout.new_list_row_wrap_compact, parent, false), rowType);
					break;
            }
			return holder;
		}

		/**
		 * Sets the text of the first NOTES row and redraws only that item; does nothing if there
		 * is no such row.
		 */
		public void setNotesText(CharSequence text) {
			for (int i = 0; i < rows.size(); i++) {
				EventDetailRow row = rows.get(i);
				if (row.rowType == EventDetailRowType.NOTES) {
					row.text = text;
					notifyItemChanged(i);
					break;
                }
			}
		}
	}
	
	private enum EventDetailRowType {
        ACTION(true),
        DESCRIPTION(false),
        HEADER(false), HEADING_TITLE(false), HEADING_TEXT(false),
        /**
         * Ordinals serve as view types, so reordering these constants changes the view type
         * numbers.
         */
        MY_EVENTS(true), ACCOUNT(true), DOCUMENT(true), NOTES(true),;
		boolean enabled;
		
		EventDetailRowType(boolean enabled) {
			this.enabled = enabled;
		}
	}
		
	
	/**
	 * One list entry. Its type decides the layout and the tap behaviour, and tag carries
	 * type-specific data: an account ID, a JSON document or a click listener.
	 */
	private class EventDetailRow {		
		private final EventDetailRowType rowType;
		@DrawableRes private int drawableRes;
		@ColorInt private int backgroundColor;
		private CharSequence text;		
		private Object tag;

		EventDetailRow(EventDetailRowType rowType, CharSequence text) {
			this(rowType, text, 0, 0);			
		}
		
		/**
		 * A backgroundColor or drawable of 0 means none.
		 */
		EventDetailRow(EventDetailRowType rowType, CharSequence text, @ColorInt int backgroundColor, @DrawableRes int drawable) {
			this.rowType = rowType;				
			this.text = text;
			this.drawableRes = drawable;
			this.backgroundColor = backgroundColor;
		}

		public EventDetailRow setTag(Object tag) {
			this.tag = tag;
			return this;
		}
	}


}
