/*
 * Runs against a local server loaded with standards-data.json. The help screen tests sign in to a
 * district, open the activity with class or person extras, and wait for the flipper to show child
 * 0 before reading rows, decorations and the error path. StandardsGradesAdapter is fed JSON
 * directly to check one level of sub-standards, header marking, binding and rejection of malformed
 * input. An anonymous FilterableRecyclerViewAdapter checks case-insensitive filtering that keeps a
 * header only before a kept row.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** J28 (grading help screen), J29 (standards grades rows) and the filter rule of the filterable lists. */
@RunWith(RobolectricTestRunner.class)
public class StandardsGradesTest extends LaunchSupport {

    @Before
    @Override
    public void startServer() throws Exception {
        // Overrides the inherited setup so the server answers from this data file.
        startServer("/standards-data.json");
    }

    /** J28: the class's groups as header and rating rows; description in user language, org default, first found, else none. */
    @Test
    @Config(qualifiers = "h1000dp")
    public void helpShowsTheRatingsOfTheClass() throws Exception {
        // The user language picks which description text a rating shows, here the Spanish one for
        // row 1.
        SettingsManager.setString(Setting.SelectedLanguageID, "es");
        final StandardsBasedGradesHelpActivity a = help("s", new Intent().putExtra("classID", 41));
        // Six rows: headers at positions 0 and 4, with ratings at 1 to 3 and 5.
        assertEquals(6, a.listView.getAdapter().getItemCount());
        assertEquals("Scale", text(row(a, 0), 0));
        View exceeds = row(a, 1);
        assertEquals("4", text(exceeds, R.id.abbreviation));
        // The rating color reaches the abbreviation as an SRC_IN color filter on its background;
        // PorterDuffColorFilter compares by color and mode.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#2E7D32"), PorterDuff.Mode.SRC_IN),
                exceeds.findViewById(R.id.abbreviation).getBackground().getColorFilter());
        assertEquals("Exceeds", text(exceeds, R.id.label));
        assertEquals("Supera.", text(exceeds, android.R.id.text1));
        assertEquals("Atteint.", text(row(a, 2), android.R.id.text1));
        assertEquals("Near.", text(row(a, 3), android.R.id.text1));
        assertEquals("Habits", text(row(a, 4), 0));
        // The last rating has no description, so its text view is hidden rather than left blank.
        assertEquals(View.GONE, row(a, 5).findViewById(android.R.id.text1).getVisibility());
        // dividers only between two ratings
        boolean[] decorated = new boolean[6];
        for (int i = 0; i < 6; i++) {
            decorated[i] = ((PLRecyclerViewHolder) a.listView.findViewHolderForAdapterPosition(i)).shouldDecorate();
        }
        // Rows 1 and 2 are each followed by another rating; row 3 is followed by a header and row
        // 5 is last, so only the first two are decorated.
        assertEquals("[false, true, true, false, false, false]", Arrays.toString(decorated));

        // no extras: the ratings of the signed-in user
        StandardsBasedGradesHelpActivity mine = help("s", new Intent());
        // Without a class or person, the user's own ratings give one header and one rating.
        assertEquals(2, mine.listView.getAdapter().getItemCount());
        assertEquals("Habits", text(row(mine, 0), 0));
    }

    /** J28 error path: a failed request hides the spinner and leaves the list empty. */
    @Test
    public void helpServerErrorLeavesTheListEmpty() throws Exception {
        // The "broken" district makes the request fail, yet help still returns once the flipper
        // shows child 0.
        StandardsBasedGradesHelpActivity a = help("broken", new Intent().putExtra("personID", 7));
        assertEquals(0, a.listView.getAdapter().getItemCount());
    }

    /** J29: each standard then its direct subs; header = has subs; bad JSON keeps the previous rows. */
    @Test
    public void gradesRowsHoldStandardsAndOneLevelOfSubs() throws Exception {
        StandardsGradesAdapter adapter = new StandardsGradesAdapter();
        // org.json accepts unquoted keys and single-quoted strings, which keeps this input short.
        adapter.buildRows(new JSONArray("[{name: 'Reading', subs: [{name: 'Fluency', abbreviation: 'P', color: '#FF0000',"
                + " subs: [{name: 'Deep'}]}, {name: 'Vocabulary'}]}, {name: 'Writing', abbreviation: 'B'}]"));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            labels.add(adapter.getRow(i).label + (adapter.getRow(i).header ? "*" : ""));
        }
        // Fluency has its own subs, so it is a header, but Deep is not added because only one
        // level of subs becomes rows.
        assertEquals(Arrays.asList("Reading*", "Fluency*", "Vocabulary", "Writing"), labels);
        // The '#FF0000' color string is parsed into Color.RED for the row.
        assertEquals(Color.RED, adapter.getRow(1).colorInt);

        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        StandardsGradesViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        // Reading has no color or abbreviation: the color view goes INVISIBLE, keeping its space,
        // while the abbreviation goes GONE.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.INVISIBLE, holder.colorView.getVisibility());
        assertEquals(View.GONE, holder.abbreviationTextView.getVisibility());
        // Writing, the fourth row, has a color and the abbreviation "B", so both are shown.
        adapter.onBindViewHolder(holder, 3);
        assertEquals(View.VISIBLE, holder.colorView.getVisibility());
        assertEquals("B", holder.abbreviationTextView.getText().toString());

        // A non-object entry in subs makes this build fail, and the four rows from the previous
        // build stay.
        adapter.buildRows(new JSONObject("{name: 'Math', subs: [{name: 'Counting'}, 'bad']}"));
        assertEquals(4, adapter.getItemCount());
        // A single JSON object also works as the root: Math becomes row 0 and Counting row 1.
        adapter.buildRows(new JSONObject("{name: 'Math', subs: [{name: 'Counting'}]}"));
        assertEquals("Counting", adapter.getRow(1).label);
    }

    /** Filterable lists: case-insensitive substring; a header stays only before its first kept row. */
    @Test
    public void filterKeepsMatchingRowsUnderTheirHeaders() throws Exception {
        // Two header groups, so the filter can show one header dropped and one kept.
        List<HeaderItemRow<Organization>> rows = new ArrayList<>();
        rows.add(HeaderItemRow.<Organization>headerRow("Schools"));
        rows.add(HeaderItemRow.itemRow(new Organization(new JSONObject("{organizationID: 1, name: 'North High'}"))));
        rows.add(HeaderItemRow.itemRow(new Organization(new JSONObject("{organizationID: 2, name: 'South Middle'}"))));
        rows.add(HeaderItemRow.<Organization>headerRow("Districts"));
        rows.add(HeaderItemRow.itemRow(new Organization(new JSONObject("{organizationID: 3, name: 'East'}"))));
        final FilterableRecyclerViewAdapter<HeaderItemRow<Organization>, RecyclerView.ViewHolder> adapter =
                new FilterableRecyclerViewAdapter<HeaderItemRow<Organization>, RecyclerView.ViewHolder>(rows) {
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        return null;
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    }
                };
        // The adapter's filter is only used once getFilter returns non-null.
        await("the filter", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getFilter() != null;
            }
        });
        // Mixed case "hIG" matches "North High" only, since matching ignores case.
        adapter.filter("hIG");
        await("the results", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Results are only read once filtering has run and no pass is still in progress.
                return adapter.filtered && !adapter.isCurrentlyFiltering();
            }
        });
        // East does not match, so the Districts header is dropped too, leaving Schools followed by
        // North High.
        assertEquals(2, adapter.getItemCount());
        assertEquals("Schools", adapter.getRow(0).getHeader());
        assertEquals("North High", adapter.getRow(1).getItem().getName());
        adapter.resetFilter();
        // resetFilter restores all five original rows.
        assertEquals(5, adapter.getItemCount());
    }

    /** Signs in to the district, then opens the help screen with the extras and waits for the load. */
    private StandardsBasedGradesHelpActivity help(String district, Intent extras) throws Exception {
        // Each district is a path under the same server, so "s" and "broken" serve different
        // responses.
        PLUtil.setVirtualHost(server.url() + "/d/" + district);
        // done blocks on the VolleyFuture until the sign-in response arrives; its token authorizes
        // the help request.
        PLUtil.setAuthToken(done(Api.UserGet("parent", "pw", new VolleyFuture<JSONObject>())).getString("token"));
        final StandardsBasedGradesHelpActivity a = open(StandardsBasedGradesHelpActivity.class, extras);
        await("the ratings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Child 0 is taken as the loaded state, reached on success and on failure alike.
                return a.viewFlipper.getDisplayedChild() == 0;
            }
        });
        return a;
    }
}
