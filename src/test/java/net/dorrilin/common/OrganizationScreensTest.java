/*
 * Drives the organisation screens under Robolectric against a local server loaded from
 * org-data.json: the organisation page, the filtered organisation list and the staff member page
 * with its events and photo. Setup logs in and stores the token; each test then opens an activity
 * with the inherited open helper, waits for visible text with row, checks launched intents with
 * started and opens them with follow. Stored records and update stamps are set up before opening a
 * screen to choose whether it reads the database or asks the server. The configuration gives the
 * screen a 2000dp height, leaving lists room to lay out their rows.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.DirectoryAccount;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Organisations and the directory (J16-J19, F9) against the stub server with org-data.json. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrganizationScreensTest extends LaunchSupport {

    @Before
    @Override
    public void startServer() throws Exception {
        // The server must start before the host and login lines, which both build on server.url().
        startServer("/org-data.json");
        PLUtil.setVirtualHost(server.url() + "/d/o");
        // Every test begins logged in, with the token stored for the screens' own requests.
        PLUtil.setAuthToken(done(Api.UserGet("me", "pw", new VolleyFuture<JSONObject>())).getString("token"));
    }

    /** J16 from an orgID alone: the org is loaded, then its rows and directory; role group and VIP taps. */
    @Test
    public void orgInfoShowsTheOrgAndOpensItsDirectory() throws Exception {
        // Only ids are passed, so the page has to load organisation 11 itself before its rows can
        // appear.
        Activity o = open(OrganizationInfo.class, new Intent().putExtra("orgID", 11).putExtra("directoryID", 7));
        // Waiting for the VIP row means both the organisation and its directory have arrived
        // before the field checks.
        row(o, "Bo Park");
        assertEquals("Go Owls", text(o, R.id.description));
        // startsWith lets the status carry more text after the closure reason.
        assertTrue(text(o, R.id.status).startsWith("Closed\nSnow day"));
        assertEquals("555-0111", text(o, R.id.organization_phone));
        assertEquals("office@north.example", text(o, R.id.organization_email));
        assertEquals("http://north.example", text(o, R.id.organization_url));
        assertEquals("1 Main St\nNorthville, OR 97001", text(o, R.id.organization_address));
        // The Facebook group stays hidden because this page was not opened as a business.
        assertEquals(View.GONE, o.findViewById(R.id.facebookGroup).getVisibility());
        row(o, "Front desk");
        row(o, "555-0199");
        row(o, "Bo Park").performClick();
        // The VIP row opens the account page with account 702 and the flag marking it as reached
        // from the directory.
        Intent vip = started(o, AccountInfo.class);
        assertEquals(702, vip.getIntExtra("accountID", 0));
        assertTrue(vip.getBooleanExtra("inDirectory", false));

        row(o, "Teachers").performClick();
        // follow launches the started intent's activity so the role group list can be checked and
        // tapped too.
        Activity list = follow(started(o, OrganizationAccountList.class));
        assertEquals("Teachers", list.getTitle().toString());
        row(list, "Ann Lee").performClick();
        Intent person = started(list, OrganizationAccountInfo.class);
        // The person intent carries the id plus the title and organisation name taken from the
        // list.
        assertEquals(701, person.getIntExtra("id", 0));
        assertEquals("Math", person.getStringExtra("accountTitle"));
        assertEquals("North High", person.getStringExtra("orgName"));
    }

    /** J16: a business's refresh fetches it again; the Facebook row shows for businesses only. */
    @Test
    public void businessRefreshFetchesTheBusiness() throws Exception {
        // Organisation 90 exists only in the intent and is never written to the database.
        Organization old = new Organization(new JSONObject("{organizationID: 90, name: 'Old Cafe'}"));
        Activity o = open(OrganizationInfo.class, new Intent().putExtra("org", old).putExtra("isBusiness", true));
        assertEquals("Old Cafe", text(o, R.id.organization_name));
        // Refresh fetches the business again, and the server's record replaces the old name.
        shadowOf(o).clickMenuItem(R.id.menu_refresh);
        row(o, "Corner Cafe");
        assertEquals("http://fb.example/cafe", text(o, R.id.facebookUrl));

        final boolean[] reloaded = {false}; // the stored orgs, reloaded, lack the business: it stays
        // The broadcast makes the open page reload the stored organisations.
        PLUtil.sendBroadcast("ORGS_UPDATED");
        Organization.loadOrganizationsWithCompletion("test", new Organization.OrganizationsLoadedCallback() {
            @Override
            public void organizationsLoaded(List<Organization> orgs) {
                reloaded[0] = true;
            }
        });
        // Waiting for this separate load of the stored organisations gives the page's
        // broadcast-driven reload time to finish before the name is read.
        await("the reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reloaded[0];
            }
        });
        // Business 90 is not among the stored organisations, so the reload leaves the fetched name
        // in place.
        assertEquals("Corner Cafe", text(o, R.id.organization_name));
    }

    /** J16: ORGS_UPDATED reloads the organisations and the page shows the new record. */
    @Test
    public void orgsUpdatedReloadsThePage() throws Exception {
        // A stored record with an outdated name is shown first; the broadcast reload then brings
        // in the server's name.
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject("{organizationID: 11, name: 'Old High'}")));
        Activity o = open(OrganizationInfo.class, new Intent().putExtra("orgID", 11));
        assertEquals("Old High", text(o, R.id.organization_name));
        PLUtil.sendBroadcast("ORGS_UPDATED");
        row(o, "North High");
    }

    /** J17: headers with their orgs; a filter keeps only the header above a match; a tap opens the org. */
    @Test
    public void orgListFiltersAndOpensAnOrg() throws Exception {
        // Stored out of order with one district, so the expected rows show the adapter grouping
        // districts first and sorting names within each group.
        for (String org : new String[]{"12, name: 'South Middle'", "1, name: 'Valley District', type: DISTRICT", "11, name: 'North High'"}) {
            DatabaseUtil.createOrUpdate(new Organization(new JSONObject("{organizationID: " + org + "}")));
        }
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter is built with a null argument and hosted in a bare activity; directoryID is
        // set directly so it is passed on when an organisation opens.
        final OrganizationRecyclerViewAdapter adapter = new OrganizationRecyclerViewAdapter(null);
        adapter.directoryID = 7;
        final ListRecyclerView list = new ListRecyclerView(host);
        list.setOnItemSelectedListener(adapter);
        list.setAdapter(adapter);
        host.setContentView(list);
        row(host, "District");
        // Rows are header strings and organisation names, in order: the District header and its
        // organisation, then the Schools header and its two schools by name.
        assertEquals("[District, Valley District, Schools, North High, South Middle]", rows(adapter));

        shadowOf(Looper.getMainLooper()).idle(); // the filter is set on the main thread
        // SOUTH matches South Middle despite the case difference, and the District header is
        // dropped because nothing below it matches.
        adapter.filter("SOUTH");
        await("the filtered rows laid out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the adapter's filtered flag and a laid-out holder at position 1,
                // the first organisation row under the Schools header.
                return adapter.filtered && list.findViewHolderForAdapterPosition(1) != null;
            }
        });
        assertEquals("[Schools, South Middle]", rows(adapter));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = started(host, OrganizationInfo.class);
        // The tap passes on the adapter's directoryID 7 and the organisation object itself.
        assertEquals(7, open.getIntExtra("directoryID", 0));
        assertEquals("South Middle", ((Organization) open.getSerializableExtra("org")).getName());
        assertEquals("South Middle", text(follow(open), R.id.organization_name));
    }

    /** J18 with no stored record: the server's record, shown in full; J19 event tap; F9 the photo opens full screen. */
    @Test
    public void personIsFetchedAndShown() throws Exception {
        // Only the organisation is stored; person 701 is not, so the page has to fetch the record.
        DatabaseUtil.createOrUpdate(new Organization(new JSONObject("{organizationID: 11, name: 'North High'}")));
        Activity p = person(701);
        row(p, "Teaches algebra.");
        assertEquals("lee@north.example", text(p, R.id.email));
        assertEquals("555-0170", text(p, R.id.phone));
        row(p, "Geometry");
        // The classes container ends up with three children for the fetched classes.
        assertEquals(3, ((android.view.ViewGroup) p.findViewById(R.id.classes)).getChildCount());
        // A successful fetch stamps the account for the directory, which is what later opens rely
        // on to read from storage.
        assertFalse(PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, 701, "directory"));

        row(p, "Math night").performClick();
        assertEquals("e-9", started(p, CalendarEventDetail.class).getStringExtra("eventID"));
        // The event is stored together with its calendar, named Math.
        assertEquals("Math", DatabaseUtil.queryForId(CalendarEvent.class, "e-9").getCalendar().getName());

        // The photo's cache file is keyed by its URL; the test waits for it before opening the
        // full-screen viewer.
        final File image = PLUtil.getCachedFile(server.url() + "/files/dot.png");
        await("the photo's cache file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.exists();
            }
        });
        ((OrganizationAccountInfo) p).viewImage(null);
        final Activity full = follow(started(p, FullScreenImage.class));
        await("the full-screen photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Child 1 of the flipper being displayed is taken as the photo having been shown.
                return ((ViewFlipper) full.findViewById(R.id.flipper)).getDisplayedChild() == 1;
            }
        });
    }

    /** J18: a fresh stored record is shown without asking; a stale one is refreshed from the server. */
    @Test
    public void storedPersonIsUsedWhileFresh() throws Exception {
        // A stored record with a distinctive bio; stamping it for the directory marks it fresh.
        DatabaseUtil.createOrUpdate(new DirectoryAccount(new JSONObject("{accountID: 701, name: 'Ann Lee', bio: 'Stored bio'}")));
        PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, 701, "directory");
        assertEquals("Stored bio", text(person(701), R.id.bio_content));
        // Clearing every stamp makes the same stored record stale, so the second open fetches the
        // server's bio.
        PLUtil.clearUpdatedTimes();
        row(person(701), "Teaches algebra.");
    }

    /** J18: the staff request failing with nothing stored shows the error; OK closes the screen. */
    @Test
    public void unknownPersonShowsTheError() throws Exception {
        // Account 799 is neither stored nor served, so the staff request fails with nothing to
        // fall back on.
        Activity p = person(799);
        AlertDialog d = dialog();
        assertEquals(p.getString(R.string.error_occurred), shadowOf(d).getMessage().toString());
        // Pressing OK and then idling the main looper lets the button's handler run and finish the
        // activity.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
    }

    /**
     * Opens the staff page with the same extras the account list passes, for the given id.
     */
    private static Activity person(int id) {
        return open(OrganizationAccountInfo.class, new Intent().putExtra("id", id).putExtra("name", "Ann Lee")
                .putExtra("accountTitle", "Math").putExtra("orgName", "North High"));
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id), 0);
    }

    /**
     * Flattens the adapter into a bracketed string, organisation rows by name and header rows by
     * their data's toString, so one assertEquals checks both order and grouping.
     */
    private static String rows(OrganizationRecyclerViewAdapter adapter) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            OrganizationAdapterRow row = adapter.getRow(i);
            rows.add(row.data instanceof Organization ? row.getAsOrganization().getName() : row.data.toString());
        }
        return rows.toString();
    }
}
