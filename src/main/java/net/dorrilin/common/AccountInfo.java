/*
 * Shows one account's profile as a single RecyclerView list of typed rows: headers, text rows,
 * icon rows and account rows with network images. onCreate connects the list, the adapter and a
 * change receiver. accountLoaded then clears the adapter and rebuilds every row from the loaded
 * account in a fixed order, finishing with one notifyDataSetChanged. Each AccountInfoRow carries
 * an AccountInfoRowType, which the adapter uses to pick a layout and the view holder uses to find
 * its views, plus an optional click listener. Taps reach onItemSelected, which runs the tapped
 * row's listener to open another screen or an outside action such as a call, email or browser
 * view.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Relationship;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but declared nowhere in this class, such as account, accountID and isMyAccount,
 * are inherited from PLAccountActivity.
 */
public class AccountInfo extends PLAccountActivity implements OnRecyclerViewItemSelectedListener {

	/**
	 * Created in onCreate before any rows are added; every section method appends to it in screen
	 * order, and onItemSelected and shouldDecorate read rows back from it.
	 */
	private AccountInfoAdapter adapter;
	/**
	 * Registered for BROADCAST_ACCOUNT_CHANGED in onCreate and unregistered in onDestroy, so the
	 * two calls must stay paired.
	 */
	private BroadcastReceiver accountChangedReceiver = new AccountChangedReceiver();
	/**
	 * Read from the launching intent's inDirectory extra, defaulting to false; when true the Edit
	 * menu item is not added.
	 */
	private boolean inDirectory = false;

	/**
	 * Rows are not click targets themselves. The list reports a position, and this method looks up
	 * that row and runs its stored listener with the tapped item view. Rows without a listener,
	 * such as headers, value rows or relatives who can't be viewed, do nothing.
	 */
	@Override
	public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder itemView, int position, long id) {
		AccountInfoRow row = adapter.getRow(position);
		if (row.onClickListener != null) {
			row.onClickListener.onClick(itemView.itemView);
		}
	}

	/**
	 * Rebuilds the whole list each time it runs; clearing first keeps a repeated load from
	 * appending duplicate rows. Rows are added in screen order: profile header, academic rows,
	 * then (outside the parent app) delivery preferences, contact sections, directory, social
	 * media, websites, classes and events, and in every app the family groups and bio.
	 */
	@Override
	protected void accountLoaded() {
		PLLog.debug(this, "** accountLoaded()");
		adapter.clear();
		setupOptionsMenu();
		boolean isParentApp = PLUtil.isParentApp();

		List<Map<String, String>> orgList = account.getOrganizations();
		Map<String, Map<String, String>> orgMap = new HashMap<>();

		// Must run before setupAcademicInfo, because it fills orgMap by org id and the cafeteria
		// and library rows look up org names there.
		setupHeader(orgList, orgMap);

		setupAcademicInfo(orgList, orgMap, isParentApp);

		// *** Gather the contact info ***
		if (!isParentApp) {
			// The delivery preferences entry appears only on the user's own account, outside the
			// admin app, and only with the editMyDeliveryPreferences permission.
			if (isMyAccount && !PLUtil.isAdminApp()) {
				if (PLUtil.checkPermission("editMyDeliveryPreferences")) {
					adapter.add(AccountInfoRow.headerRow(getString(R.string.delivery_preferences)));
					AccountInfoRow r = AccountInfoRow.onelineRow(getString(R.string.edit_delivery_preferences));
					r.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							editDeliverySettings(v);
						}
					});
					adapter.add(r);
				}
			}

			// *** Contact information ***
			List<DeliveryAddress> phone = new ArrayList<>(),
				sms = new ArrayList<>(),
				email = new ArrayList<>(),
				physical = new ArrayList<>();

			// An address whose type matches none of the four branches lands in no list and is not
			// shown.
			for (DeliveryAddress ci : account.getDeliveryAddresses()) {
				if (ci.getType() == DeliveryAddress.Type.PHONE) {
					phone.add(ci);
				}
				else if (ci.getType() == DeliveryAddress.Type.SMS) {
					sms.add(ci);
				}
				else if (ci.getType() == DeliveryAddress.Type.EMAIL) {
					email.add(ci);
				}
				else if (ci.getType() == DeliveryAddress.Type.ADDRESS) {
					physical.add(ci);
				}
			}

			// *** Sort each type of contact info by its order ***
			Comparator<DeliveryAddress> sortByOrder = new Comparator<DeliveryAddress>() {
				// Comparing boxed Integers instead of subtracting avoids overflow on extreme order
				// values. Collections.sort is stable, so equal orders keep the order returned by
				// getDeliveryAddresses; orders 2, 0, 1 come out as 0, 1, 2.
				@Override
				public int compare(DeliveryAddress lhs, DeliveryAddress rhs) {
					return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
				}
			};
			Collections.sort(phone, sortByOrder);
			Collections.sort(sms, sortByOrder);
			Collections.sort(email, sortByOrder);
			Collections.sort(physical, sortByOrder);

			// Each call adds nothing for an empty list, so a section appears only for address
			// types the account has.
			populateDeliveryAddressSection(R.string.Phone_Numbers, phone);
			populateDeliveryAddressSection(R.string.TextSMS_Numbers, sms);
			populateDeliveryAddressSection(R.string.Email_Addresses, email);
			populateDeliveryAddressSection(R.string.Street_and_Mailing_Addresses, physical);

			final String directoryPhone = account.getDirectoryPhone();
			final String directoryEmail = account.getDirectoryEmail();

			// *** Display a message if no contact info is available
			if (phone.isEmpty() && sms.isEmpty() && email.isEmpty() && physical.isEmpty()
					&& !PLUtil.validateString(directoryPhone) && !PLUtil.validateString(directoryEmail)) {
				// Reached only when all four lists are empty and neither directory value passes
				// validateString. Social media, websites, classes and events are not checked, so
				// those sections can still follow this message.
				adapter.add(AccountInfoRow.headerRow(getString(R.string.Contact_Information)));
				adapter.add(AccountInfoRow.onelineRow(getString(R.string.No_contact_information)));
			}

			// One Directory Information header serves either value; the phone row calls on tap and
			// the email row composes mail.
			if (PLUtil.validateString(directoryPhone) || PLUtil.validateString(directoryEmail)) {
				adapter.add(AccountInfoRow.headerRow(getString(R.string.Directory_Information)));

				if (PLUtil.validateString(directoryPhone)) {
					AccountInfoRow row = AccountInfoRow.multilineRow(directoryPhone);
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PLUtil.callPhone(directoryPhone, AccountInfo.this);
						}
					});
					adapter.add(row);
				}
				if (PLUtil.validateString(directoryEmail)) {
					AccountInfoRow row = AccountInfoRow.multilineRow(directoryEmail);
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PLUtil.sendEmail(directoryEmail, AccountInfo.this);
						}
					});
					adapter.add(row);
				}
			}

			final JSONObject directoryTwitter = account.getDirectoryTwitter();
			final JSONObject directoryLinkedIn = account.getDirectoryLinkedIn();
			if (directoryTwitter != null || directoryLinkedIn != null) {
				adapter.add(AccountInfoRow.headerRow(getString(R.string.Social_Media)));

				// The Twitter row puts the handle on its second line, or an empty string when
				// there is none. Both social rows open the object's url, which is empty when the
				// key is missing.
				if (directoryTwitter != null) {
					AccountInfoRow row = AccountInfoRow.multilineRow(
							PLUtil.apply2LineStyle("Twitter", directoryTwitter.optString("handle", "")));
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PLUtil.visitWebsite(directoryTwitter.optString("url", ""), AccountInfo.this);
						}
					});
					adapter.add(row);
				}
				if (directoryLinkedIn != null) {
					AccountInfoRow row = AccountInfoRow.multilineRow("LinkedIn");
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PLUtil.visitWebsite(directoryLinkedIn.optString("url", ""), AccountInfo.this);
						}
					});
					adapter.add(row);
				}
			}

			// The header is added only when the string parses to a non-empty array. An entry
			// without a valid url still gets a row, but with no listener, so tapping it does
			// nothing.
			if (PLUtil.validateString(account.getDirectoryUrls())) {
				final JSONArray urls = PLUtil.parseJsonArray(account.getDirectoryUrls());
				if (urls != null && urls.length() != 0) {
					adapter.add(AccountInfoRow.headerRow(getString(R.string.Websites)));
					for (int i = 0; i < urls.length(); i++) {
						final JSONObject url = urls.optJSONObject(i);
						AccountInfoRow row = AccountInfoRow.multilineRow(url.optString("name"));
						if (PLUtil.validateString(url.optString("url"))) {
							row.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									PLUtil.visitWebsite(url.optString("url"), AccountInfo.this);
								}
							});
						}
						adapter.add(row);
					}
				}
			}

			// Built the same way as websites, under the classes header: a row per entry, clickable
			// only when it has a valid url.
			if (PLUtil.validateString(account.getSections())) {
				final JSONArray sections = PLUtil.parseJsonArray(account.getSections());
				if (sections != null && sections.length() != 0) {
					adapter.add(AccountInfoRow.headerRow(getString(R.string.classes)));
					for (int i = 0; i < sections.length(); i++) {
						final JSONObject section = sections.optJSONObject(i);
						AccountInfoRow row = AccountInfoRow.multilineRow(section.optString("name"));
						if (PLUtil.validateString(section.optString("url"))) {
							row.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									PLUtil.visitWebsite(section.optString("url"), AccountInfo.this);
								}
							});
						}
						adapter.add(row);
					}
				}
			}

			if (PLUtil.validateString(account.getCalendarEvents())) {
				final JSONArray events = PLUtil.parseJsonArray(account.getCalendarEvents());
				// Start times show the full weekday, full month name, day and year, then a 12-hour
				// time with AM or PM, in the zone returned by getLoginOrgTimezone.
				final DateTimeFormatter formatter = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a")
					.withZone(PLUtil.getLoginOrgTimezone());

				adapter.add(AccountInfoRow.headerRow(getString(R.string.Events)));
				if (events != null) {
					// Null entries are skipped; each event row passes its own JSON object to
					// openEventDetails on tap.
					for (int i = 0; i < events.length(); i++) {
						final JSONObject event = events.optJSONObject(i);
						if (event != null) {
							String time = DateUtil.formatDateTime(DateUtil.parseDateTime(event.optString("startDateTime")), formatter);
							AccountInfoRow row = AccountInfoRow.multilineRow(
									PLUtil.apply2LineStyle(event.optString("summary"), time));
							row.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openEventDetails(event);
								}
							});
							adapter.add(row);
						}
					}
				}
			}
		}
		// *** Family ***
		List<Relationship> family = PLUtil.newArrayList(account.getRelationships());

		// Relatives are grouped by relationship type, with one header per type labelled by its
		// toString. The groups come out in HashMap key order, so their order is not tied to the
		// order of getRelationships.
		if (!family.isEmpty()) {
			Map<Relationship.Type, List<Relationship>> familyDict = new HashMap<>();
			for (final Relationship relationship : family) {
				if (!familyDict.containsKey(relationship.getType())) {
					familyDict.put(relationship.getType(), new ArrayList<Relationship>());
				}
				familyDict.get(relationship.getType()).add(relationship);
			}
			for (Relationship.Type type : familyDict.keySet()) {
				adapter.add(AccountInfoRow.headerRow(type.toString()));
				for (Relationship r : familyDict.get(type)) {
					final int relativeAccountID = r.getRelativeAccountID();
					String imgUrl = r.getThumbnail();
					// When a stored Account for the relative has a valid picture url or a locally
					// saved picture, its url replaces the relationship's thumbnail as the image
					// source.
					Account relationAccount = DatabaseUtil.queryForId(Account.class, relativeAccountID);
					if (relationAccount != null && (PLUtil.validateString(relationAccount.getProfilePicUrl()) || relationAccount.isProfilePictureLocallySaved())) {
						imgUrl = relationAccount.getProfilePicUrl();
					}
					AccountInfoRow row = AccountInfoRow.accountRow(r.getRelativeName(), imgUrl);
					// A viewable relative opens a new AccountInfo with that relative's id. Others
					// get no listener and are marked disabled, which onBindViewHolder shows as
					// gray text.
					if (r.isViewable()) {
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(AccountInfo.this, AccountInfo.class);
								i.putExtra("accountID", relativeAccountID);
								startActivity(i);
							}
						});
					}
					else {
						row.setDisabled(true);
					}
					adapter.add(row);
				}
			}
		}

		// Unlike the contact sections, the bio is added in every app, the parent app included.
		if (PLUtil.validateString(account.getBio())) {
			adapter.add(AccountInfoRow.headerRow(getString(R.string.bio)));
			adapter.add(AccountInfoRow.multilineRow(account.getBio()));
		}

		// A single notify after all rows are added, followed by showContentChild.
		adapter.notifyDataSetChanged();
		showContentChild();
	}

	/**
	 * The View parameter matches a click-handler signature; the dialog is shown under the tag
	 * Change Password.
	 */
	public void changePassword(View v) {
		ChangePasswordDialogFragment passwordDialog = new ChangePasswordDialogFragment();
		passwordDialog.show(getSupportFragmentManager(), "Change Password");
	}

	public void editDeliverySettings(View v) {
		Intent i = new Intent(this, UserDeliveryPreferences.class);
		startActivity(i);
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Account Info";
	}

	public void launchAttendance(View v) {
		startActivity(getAccountIntent(AccountAttendance.class));
	}

	/**
	 * Classes and grades open the same AccountClasses screen; only the showStandards extra
	 * differs, false here and true in launchGrades.
	 */
	public void launchClasses(View v) {
		Intent i = getAccountIntent(AccountClasses.class);
		i.putExtra("showStandards", false);
		startActivity(i);
	}

	public void launchGrades(View v) {
		Intent i = getAccountIntent(AccountClasses.class);
		i.putExtra("showStandards", true);
		startActivity(i);
	}

	/**
	 * Missing and upcoming assignments share AccountAssignments and differ only in which boolean
	 * extra is set to true.
	 */
	public void launchMissingAssignments(View v) {
		Intent intent = getAccountIntent(AccountAssignments.class);
		intent.putExtra("missing", true);
		startActivity(intent);
	}

	public void launchUpcomingAssignments(View v) {
		Intent intent = getAccountIntent(AccountAssignments.class);
		intent.putExtra("upcoming", true);
		startActivity(intent);
	}

	/**
	 * Sets up the list from the layout's android.R.id.list view with dividers and makes this
	 * activity its selection listener before registering for account-change broadcasts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_info);
		setTitle(R.string.Account_Info);

		ListRecyclerView listView = (ListRecyclerView)findViewById(android.R.id.list);
		adapter = new AccountInfoAdapter();
		listView.setAdapter(adapter);
		listView.setAddDividers(true);
		listView.setOnItemSelectedListener(this);

		PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");

		inDirectory = getIntent().getBooleanExtra("inDirectory", false);
	}

	/**
	 * Edit is added only outside the directory. setupOptionsMenu also runs from accountLoaded, so
	 * it is reached both when the menu is built and when data loads.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!inDirectory) {
			menu.add(0, R.id.menu_edit, 0, R.string.Edit)
					.setIcon(R.drawable.ic_menu_edit)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		setupOptionsMenu();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		PLUtil.unregisterReceiver(accountChangedReceiver);
	}

	/**
	 * Edit opens AccountEdit; the item is still passed to super, and that result is what is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == R.id.menu_edit) {
			startActivity(getAccountIntent(AccountEdit.class));
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing when the account's calendars string doesn't parse to an object. Otherwise the
	 * calendar keyed by the event's calendarID is saved first, then the event is built against
	 * that Cal and saved. The detail screen receives only the event id, so both writes have to
	 * happen before startActivity.
	 */
	protected void openEventDetails(JSONObject jEvent) {
		JSONObject calendars = PLUtil.parseJsonObject(account.getCalendars());
		if (calendars != null) {
			PLUtil.analyticsTrackEvent(this, "View event");
			JSONObject jCal = calendars.optJSONObject(jEvent.optString("calendarID"));
			Cal cal = Cal.fromJSON(jCal);
			cal.insertOrUpdate();
			CalendarEvent event = CalendarEvent.fromJSON(jEvent, cal);
			DatabaseUtil.createOrUpdate(event);

			Intent i = new Intent(this, CalendarEventDetail.class);
			i.putExtra("eventID", event.getId());
			startActivity(i);
		}
	}

	/**
	 * Adds a header and one row per address, or nothing for an empty list. ADDRESS rows show the
	 * full address and others show the raw value. On tap the address type picks a call, an SMS, an
	 * email, or viewAddress with the single-line address and the account name.
	 */
	protected void populateDeliveryAddressSection(final @StringRes int headerTextRes, @NonNull final List<DeliveryAddress> addresses) {
		if (!addresses.isEmpty()) {
			adapter.add(AccountInfoRow.headerRow(getString(headerTextRes)));
			for (final DeliveryAddress deliveryAddress : addresses) {
				AccountInfoRow row = AccountInfoRow.multilineRow(deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS
						? deliveryAddress.getFullAddress()
						: deliveryAddress.getValue());
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (deliveryAddress.getType()) {
							case PHONE:
								PLUtil.callPhone(deliveryAddress.getValue(), AccountInfo.this);
								break;
							case SMS:
								PLUtil.sendSMS(deliveryAddress.getValue(), AccountInfo.this);
								break;
							case EMAIL:
								PLUtil.sendEmail(deliveryAddress.getValue(), AccountInfo.this);
								break;
							case ADDRESS:
								PLUtil.viewAddress(deliveryAddress.getSingleLineAddress(), account.getName(), AccountInfo.this);
								break;
						}
					}
				});
				adapter.add(row);
			}
		}
	}

	/**
	 * Adds the Academic Information header when any of assignments (with upcoming or missing
	 * enabled), classes, attendance or top-level uploaded info is present, then one icon row per
	 * available item. Outside the parent app it also adds attendance, the top-level uploaded items
	 * and the Misc Information section. The org names for cafeteria and library rows come from
	 * orgMap, which setupHeader must already have filled.
	 */
	protected void setupAcademicInfo(List<Map<String, String>> orgList, Map<String, Map<String, String>> orgMap,
			boolean isParentApp) {
		final JSONArray toplevel = account.getTopUploadedStudentInfo();
		if ((account.canViewAssignments() && (account.upcomingAssignmentsEnabled() || account.missingAssignmentsEnabled()))
				|| account.canViewClasses() || account.canViewAttendance() || toplevel != null) {
			adapter.add(AccountInfoRow.headerRow(getString(R.string.Academic_Information)));
		}
		if (account.canViewAssignments() && account.upcomingAssignmentsEnabled()) {
			adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Upcoming_Assignments), R.drawable.account_assignments)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							launchUpcomingAssignments(v);
						}
					}));
		}
		if (account.canViewAssignments() && account.missingAssignmentsEnabled()) {
			adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Missing_Assignments), R.drawable.account_assignments_missing)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							launchMissingAssignments(v);
						}
					}));
		}
		if (account.canViewClasses()) {
			adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Classes), R.drawable.account_classes)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							launchClasses(v);
						}
					}));
			// The Grades row needs both classes access and a true standardsBasedGrades flag in the
			// account's info dictionary.
			if (account.getInfoDict().optBoolean("standardsBasedGrades")) {
				adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Grades), R.drawable.account_grades)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								launchGrades(v);
							}
						}));
			}
		}
		if (!isParentApp) {
			if (account.canViewAttendance()) {
				adapter.add(AccountInfoRow.textDrawableRow(getString(R.string.Attendance), R.drawable.account_attendance)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								launchAttendance(v);
							}
						}));
			}

			// Each uploaded item becomes one row chosen by its first valid field. A url gives a
			// tappable row; a value gives a row showing it as details with no listener; values
			// gives a row that opens UploadedStudentInfo. An item with none of these adds no row.
			// getJSONObject and getString throw when an entry or its name is missing, which ends
			// the loop but keeps the rows already added.
			if (toplevel != null) {
				try {
					for (int i = 0; i < toplevel.length(); i++) {
						JSONObject obj = toplevel.getJSONObject(i);
						final String name = obj.getString("name");
						AccountInfoRow row = null;
						if (PLUtil.validateString(obj.optString("url"))) {
							final String url = obj.optString("url");
							row = AccountInfoRow.textDrawableRow(obj.getString("name"), R.drawable.studentinfo_item);
							row.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// guessContentTypeFromName goes by the file name's extension,
									// so a url ending in .pdf opens the in-app PDFViewer and
									// anything else goes to an ACTION_VIEW intent. If no activity
									// handles the intent, the exception is caught and logged.
									String contentType = URLConnection.guessContentTypeFromName(url);
									System.out.println("~~~~~~~~" + contentType + "~~~~~~~");
									Intent i;
									if ("application/pdf".equals(contentType)) {
										i = new Intent(AccountInfo.this, PDFViewer.class);
										i.putExtra("url", url);
										i.putExtra("title", name);
									}
									else {
										i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(url));
									}
									try {
										startActivity(i);
									}
									catch (android.content.ActivityNotFoundException e) {
										PLLog.debug("Url must start with http or https");
										e.printStackTrace();
									}
								}
							});
						}
						else if (PLUtil.validateString(obj.optString("value"))) {
							final String value = obj.optString("value");
							row = AccountInfoRow.textDrawableDetailsRow(obj.getString("name"), R.drawable.studentinfo_item, value);
						}
						else if (PLUtil.validateString(obj.optString("values"))) {
							final String values = obj.optString("values");
							row = AccountInfoRow.textDrawableRow(obj.getString("name"), R.drawable.studentinfo_item);
							row.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									System.out.println("~~~~~~~~ Redirect to details screen here ~~~~~~~");
									Intent intent = new Intent(AccountInfo.this, UploadedStudentInfo.class);
									intent.putExtra("values", values);
									intent.putExtra("title", name);
									startActivity(intent);
								}
							});
						}
						if (row != null) {
							adapter.add(row);
						}
					}
				}
				catch (JSONException e) {
					PLLog.debug("Unable to parse item from top level json array");
					e.printStackTrace();
				}
			}
			final List<Map<String, String>> cafeteriaInfo = account.getCafeteriaInfoList();
			final List<Map<String, String>> libraryInfo = account.getLibraryInfoList();
			final ArrayList<Map<String, String>> busRoutes = account.getBusRoutes();
			final JSONArray additional = account.getAdditionalUploadedStudentInfo();
			// The Misc Information header appears when any of the four sources has data; the rows
			// below follow in the order additional info, cafeteria, library, bus.
			if (!cafeteriaInfo.isEmpty() || !libraryInfo.isEmpty() || !busRoutes.isEmpty() || additional != null) {
				adapter.add(AccountInfoRow.headerRow(getString(R.string.Misc_Information)));
			}
			// The whole additional array is passed as its JSON string under the items extra, with
			// the localized heading as title.
			if (additional != null) {
				final String additionalInformation = getString(R.string.Additional_Information);
				AccountInfoRow row = AccountInfoRow.textDrawableRow(additionalInformation, R.drawable.studentinfo_info);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(AccountInfo.this, UploadedStudentInfo.class);
						i.putExtra("items", additional.toString());
						i.putExtra("title", additionalInformation);
						startActivity(i);
					}
				});
				adapter.add(row);
			}
			if (!cafeteriaInfo.isEmpty()) {
				for (final Map<String, String> cafeteria : cafeteriaInfo) {
					String balance;
					// A valid balance is appended after a colon and a dollar sign: balance 12.50
					// shows as the cafeteria label followed by ": $12.50". Without a balance only
					// the label shows.
					if (PLUtil.validateString(cafeteria.get("balance"))) {
						balance = String.format(": $%s", cafeteria.get("balance"));
					}
					else {
						balance = "";
					}

					CharSequence text;
					// With more than one cafeteria entry, a second line names each entry's org,
					// looked up in orgMap by the entry's orgID.
					if (cafeteriaInfo.size() > 1) {
						text = PLUtil.apply2LineStyle(getString(R.string.Cafeteria_Balance) + balance,
								orgMap.get(cafeteria.get("orgID")).get("name"));
					}
					else {
						text = getString(R.string.Cafeteria_Balance) + balance;
					}

					AccountInfoRow row = AccountInfoRow.textDrawableRow(text, R.drawable.account_cafeteria);
					// An app key takes precedence over url, and containsKey counts the key even
					// when its value is null. With neither, the row gets no listener. A missing
					// handler for the url intent is caught and ignored.
					if (cafeteria.containsKey("app")) {
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ExternalApp.launch(cafeteria.get("app"), AccountInfo.this);
							}
						});
					}
					else if (PLUtil.validateString(cafeteria.get("url"))) {
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(cafeteria.get("url")));
								try {
									startActivity(i);
								}
								catch (ActivityNotFoundException e) {
									// No activity can handle the URL
								}
							}
						});
					}
					adapter.add(row);
				}
			}
			if (!libraryInfo.isEmpty()) {
				for (final Map<String, String> library : libraryInfo) {
					String suffix;
					// The suffix uses balance first, then bookCount, then nothing. Balance 3 gives
					// ": $3"; bookCount 4 alone gives ": " followed by the number_of_books string
					// formatted with 4.
					if (PLUtil.validateString(library.get("balance"))) {
						suffix = String.format(": $%s", library.get("balance"));
					}
					else if (PLUtil.validateString(library.get("bookCount"))) {
						suffix = String.format(": %s", getString(R.string.number_of_books, library.get("bookCount")));
					}
					else {
						suffix = "";
					}

					CharSequence text;
					if (libraryInfo.size() > 1) {
						text = PLUtil.apply2LineStyle(getString(R.string.Library) + suffix, orgMap.get(library.get("orgID")).get("name"));
					}
					else {
						text = getString(R.string.Library) + suffix;
					}
					AccountInfoRow row = AccountInfoRow.textDrawableRow(text, R.drawable.account_library);
					// On tap, a valid bookCount opens the Library screen with the account id,
					// orgID parsed as an int, url, balance and app when present. Otherwise an app
					// key launches the external app, and failing that the url opens through
					// ACTION_VIEW.
					if (PLUtil.validateString(library.get("url")) || PLUtil.validateString(library.get("bookCount"))
							|| library.containsKey("app")) {
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (PLUtil.validateString(library.get("bookCount"))) {
									Intent i = new Intent(AccountInfo.this, Library.class);
									i.putExtra("accountID", accountID);
									i.putExtra("orgID", Integer.parseInt(library.get("orgID")));
									i.putExtra("url", library.get("url"));
									if (library.containsKey("app")) {
										i.putExtra("app", library.get("app"));
									}
									i.putExtra("balance", library.get("balance"));
									startActivity(i);
								}
								else {
									if (library.containsKey("app")) {
										ExternalApp.launch(library.get("app"), AccountInfo.this);
									}
									else {
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(library.get("url")));
										try {
											startActivity(i);
										}
										catch (android.content.ActivityNotFoundException e) {
											// No activity can handle the URL
										}
									}
								}
							}
						});
					}
					adapter.add(row);
				}
			}

			// All routes share one row. On tap each route map becomes a JSONObject, and the
			// array's string is passed in the busRoutes extra.
			if (!busRoutes.isEmpty()) {
				AccountInfoRow row = AccountInfoRow.textDrawableRow(getString(R.string.Bus_Info), R.drawable.account_bus);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(AccountInfo.this, AccountBusRoutes.class);
						JSONArray routesArr = new JSONArray();
						for (Map<String, String> route : busRoutes) {
							JSONObject routeObj = new JSONObject(route);
							routesArr.put(routeObj);
						}
						i.putExtra("busRoutes", routesArr.toString());
						startActivity(i);
					}
				});
				adapter.add(row);
			}
		}
	}

	/**
	 * Fills orgMap with each org keyed by its id and joins the org names. Title, grade level and
	 * student IDs each add a further line when valid. The account name forms the first part of the
	 * two-line style and the picture url goes to the PROFILE row, which becomes the list's first
	 * row.
	 */
	protected void setupHeader(List<Map<String, String>> orgList, Map<String, Map<String, String>> orgMap) {
		String sep = "";
		String orgNames = "";
		for (int i = 0; i < orgList.size(); i++) {
			Map<String, String> org = orgList.get(i);
			orgMap.put(org.get("id"), org);
			orgNames += sep;
			orgNames += org.get("name");
			// sep is empty for the first name and ", " from then on, so orgs A, B, C give "A, B,
			// C" with no leading or trailing separator.
			if (i == 0) {
				sep = ", ";
			}
		}
		String detailText = orgNames;
		if (PLUtil.validateString(account.getTitle())) {
			detailText += "\n" + account.getTitle();
		}
		if (PLUtil.validateString(account.getGradeLevel())) {
			detailText += "\n" + getString(R.string.Grade_Level, account.getGradeLevel());
		}
		if (PLUtil.validateString(account.getStudentIDs())) {
			detailText += "\n" + getString(R.string.Student_ID, account.getStudentIDs());
		}
		CharSequence headerText = PLUtil.apply2LineStyle(account.getName(), detailText);

		adapter.add(AccountInfoRow.profileHeaderRow(headerText, account.getProfilePicUrl()));
	}

	private void setupOptionsMenu() {

	}

	/**
	 * Opens the account's profile picture url through PLUtil.viewImage.
	 */
	@Override
	public void viewImage(View v) {
		PLUtil.viewImage(this, account.getProfilePicUrl());
	}

	/**
	 * Maps each row type to a layout. The view holder finds views by the same type, and
	 * onBindViewHolder fills only the views that type has.
	 */
	private class AccountInfoAdapter extends PLRecyclerViewAdapter<AccountInfoRow, AccountInfoViewHolder> {
		@Override
		public AccountInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// viewType is turned back into an AccountInfoRowType by PLUtil.enumFromOrdinal. Each
			// of the seven constants has a case below; a type without one would leave holder null.
			AccountInfoRowType rowType = PLUtil.enumFromOrdinal(viewType, AccountInfoRowType.class);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			AccountInfoViewHolder holder = null;
			switch (rowType) {
				case PROFILE:
					holder = new AccountInfoViewHolder(inflater.inflate(R.layout.list_row_profileheader, parent, false), rowType);
					break;
				case HEADER:
					holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
					break;
				case TEXTVIEW_DRAWABLE:
					holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_row_drawable, parent, false), rowType);
					break;
				case TEXTVIEW_DRAWABLE_DETAILS:
					holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_row_drawable_details, parent, false), rowType);
					break;
				case TEXT_ONELINE:
					holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType);
					break;
				case TEXT_MULTILINE:
					holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_row_wrap, parent, false), rowType);
					break;
				case ACCOUNT:
					holder = new AccountInfoViewHolder(inflater.inflate(R.layout.new_list_row_oneline_leftimage, parent, false), rowType);
					break;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(AccountInfoViewHolder holder, int position) {
			AccountInfoRow row = getRow(position);
			switch (row.type) {
				case PROFILE:
					// Images load through the shared Volley image loader, and the holder's default
					// and error images show while loading or when loading fails.
					holder.networkImageView.setImageUrl(row.getImageUrl(), NetworkUtil.getSharedImageLoader());
					holder.textView.setText(row.getAsCharSequence());
					break;
				case HEADER:
					holder.header.setText(row.getAsCharSequence());
					break;
				case TEXTVIEW_DRAWABLE:
					holder.textView.setText(row.getAsCharSequence());
					holder.drawableImageView.setImageResource(row.getDrawableRes());
					break;
				case TEXTVIEW_DRAWABLE_DETAILS:
					holder.textView.setText(row.getAsCharSequence());
					holder.detailsView.setText(row.getDetails());
					holder.drawableImageView.setImageResource(row.getDrawableRes());
					break;
				case TEXT_ONELINE:
					holder.textView.setText(row.getAsCharSequence());
					break;
				case TEXT_MULTILINE:
					holder.textView.setText(row.getAsCharSequence());
					break;
				case ACCOUNT:
					holder.networkImageView.setImageUrl(row.getImageUrl(), NetworkUtil.getSharedImageLoader());
					holder.textView.setText(row.getAsCharSequence());
					if (row.isDisabled()) {
						holder.textView.setTextColor(getResources().getColor(R.color.Gray));
					} else {
						// The layout's list item appearance again, as a recycled holder may show gray.
						TypedValue listItem = new TypedValue();
						getTheme().resolveAttribute(android.R.attr.textAppearanceListItem, listItem, true);
						PLUtil.setTextAppearance(holder.textView, listItem.resourceId);
					}
					break;
			}
		}

		/**
		 * Only headers are reported as not enabled; disabled relative rows stay enabled and simply
		 * have no listener.
		 */
		@Override
		public boolean isRowEnabled(int position) {
			return getRow(position).type != AccountInfoRowType.HEADER;
		}
	}

	/**
	 * A holder keeps references only for its own row type and leaves the rest null, so binding
	 * must use the type it was created with.
	 */
	private class AccountInfoViewHolder extends PLRecyclerViewHolder {
		final AccountInfoRowType rowType;
		NetworkImageView networkImageView;
		TextView textView;
		TextView header;
		ImageView drawableImageView;
		TextView detailsView;

		AccountInfoViewHolder(View itemView, AccountInfoRowType rowType) {
			super(itemView);
			this.rowType = rowType;

			switch (rowType) {
				case PROFILE:
					networkImageView = (NetworkImageView)itemView.findViewById(R.id.profileImage);
					networkImageView.setDefaultImageResId(R.drawable.account_default_full);
					networkImageView.setErrorImageResId(R.drawable.account_default_full);
					textView = (TextView)itemView.findViewById(R.id.headerText);
					break;
				case HEADER:
					header = (TextView)itemView;
					break;
				case TEXTVIEW_DRAWABLE:
					drawableImageView = (ImageView)itemView.findViewById(R.id.image);
					textView = (TextView)itemView.findViewById(android.R.id.text1);
					break;
				case TEXTVIEW_DRAWABLE_DETAILS:
					drawableImageView = (ImageView)itemView.findViewById(R.id.image);
					textView = (TextView)itemView.findViewById(android.R.id.text1);
					detailsView = (TextView)itemView.findViewById(android.R.id.text2);
					break;
				case TEXT_ONELINE:
					textView = (TextView)itemView;
					break;
				case TEXT_MULTILINE:
					textView = (TextView)itemView;
					break;
				case ACCOUNT:
					networkImageView = (NetworkImageView)itemView.findViewById(R.id.image);
					networkImageView.setDefaultImageResId(R.drawable.account_default);
					networkImageView.setErrorImageResId(R.drawable.account_default);
					textView = (TextView)itemView.findViewById(android.R.id.text1);
					break;
			}
		}

		/**
		 * A divider is drawn only under a content row that has a next row which is not a header:
		 * none under headers or the profile row, none before a new section, and none under the
		 * last row.
		 */
		@Override
		public boolean shouldDecorate() {
			boolean isHeader = (rowType == AccountInfoRowType.HEADER || rowType == AccountInfoRowType.PROFILE);
			AccountInfoRow nextRow = getNextItem(adapter);
			return !isHeader && nextRow != null && nextRow.type != AccountInfoRowType.HEADER;
		}
	}

	/**
	 * data holds the displayed text; each factory sets the extra fields its type needs and leaves
	 * the rest at their defaults.
	 */
	private static class AccountInfoRow extends RecyclerViewRow<AccountInfoRowType> {

		/**
		 * Stays 0 for types without an icon; only TEXTVIEW_DRAWABLE and TEXTVIEW_DRAWABLE_DETAILS
		 * rows read it.
		 */
		@DrawableRes
		int drawableRes = 0;
		String details = null;
		String imageUrl = null;
		/**
		 * When null, tapping the row does nothing; onItemSelected is what runs it.
		 */
		View.OnClickListener onClickListener;
		/**
		 * Read only when binding ACCOUNT rows, where true turns the text gray.
		 */
		boolean disabled = false;

		protected AccountInfoRow(@NonNull AccountInfoRowType type, @Nullable Object data) {
			super(type, data);
		}

		public static AccountInfoRow headerRow(CharSequence header) {
			return new AccountInfoRow(AccountInfoRowType.HEADER, header);
		}

		public static AccountInfoRow onelineRow(CharSequence text) {
			return new AccountInfoRow(AccountInfoRowType.TEXT_ONELINE, text);
		}

		public static AccountInfoRow textDrawableRow(CharSequence text, @DrawableRes int drawableRes) {
			AccountInfoRow row = new AccountInfoRow(AccountInfoRowType.TEXTVIEW_DRAWABLE, text);
			row.drawableRes = drawableRes;
			return row;
		}

		public static AccountInfoRow textDrawableDetailsRow(CharSequence text, @DrawableRes int drawableRes, String details) {
			AccountInfoRow row = new AccountInfoRow(AccountInfoRowType.TEXTVIEW_DRAWABLE_DETAILS, text);
			row.drawableRes = drawableRes;
			row.details = details;
			return row;
		}

		public static AccountInfoRow profileHeaderRow(CharSequence headerText, String imageUrl) {
			AccountInfoRow row = new AccountInfoRow(AccountInfoRowType.PROFILE, headerText);
			row.imageUrl = imageUrl;
			return row;
		}

		public static AccountInfoRow multilineRow(CharSequence text) {
			return new AccountInfoRow(AccountInfoRowType.TEXT_MULTILINE, text);
		}

		public static AccountInfoRow accountRow(CharSequence name, String imageUrl) {
			AccountInfoRow row = new AccountInfoRow(AccountInfoRowType.ACCOUNT, name);
			row.imageUrl = imageUrl;
			return row;
		}

		@DrawableRes
		public int getDrawableRes() {
			return drawableRes;
		}

		public String getDetails() {
			return details;
		}

		public void setDetails(String details) {
			this.details = details;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		/**
		 * Returns the row itself so the call can be chained inside adapter.add.
		 */
		public AccountInfoRow setOnClickListener(View.OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
			return this;
		}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		public boolean isDisabled() {
			return disabled;
		}
	}

	/**
	 * View type numbers are converted back to these constants through PLUtil.enumFromOrdinal. A
	 * new constant needs a case in onCreateViewHolder, onBindViewHolder and the holder
	 * constructor.
	 */
	private enum AccountInfoRowType {
		PROFILE,
		HEADER,
		TEXTVIEW_DRAWABLE,
		TEXTVIEW_DRAWABLE_DETAILS,
		TEXT_ONELINE,
		TEXT_MULTILINE,
		ACCOUNT,
	}
}
