/*
 * Lists one account's assignments under one filter. onCreate reads the filter flag before the base
 * class starts loading, and request() asks the server for that filter off the UI thread.
 * showRecords then sorts the records by due date and turns each into a two-line row: the name over
 * the class, date and score.
 */
package net.dorrilin.common;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's missing assignments (extra "missing") or upcoming ones (extra "upcoming"), by due
 * date; Setting.AssignmentsReverseSort puts the latest first.
 */
public class AccountAssignments extends AccountRecordsActivity {
    private boolean missing;

    @Override
    protected String getAnalyticsViewTitle() {
        return missing ? "Missing Assignments" : "Upcoming Assignments";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because the base onCreate already queues the load task whose
        // request() uses this flag.
        missing = getIntent().getBooleanExtra("missing", false);
        super.onCreate(savedInstanceState);
        setTitle(missing ? R.string.Missing_Assignments : R.string.Upcoming_Assignments);
    }

    @Override
    protected VolleyFuture<JSONArray> request() {
        return Api.AccountAssignmentsGet(accountID, missing ? "missing" : "upcoming", new VolleyFuture<JSONArray>());
    }

    @Override
    protected void showRecords(JSONArray records) {
        List<JSONObject> assignments = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            assignments.add(records.optJSONObject(i));
        }
        // Due dates are "yyyy-MM-dd" strings, so comparing them as text orders them by date, e.g.
        // "2024-03-04" before "2024-11-01". An assignment without a date compares as "" and sorts
        // first, or last when order is -1.
        final int order = SettingsManager.getBoolean(Setting.AssignmentsReverseSort, false) ? -1 : 1;
        Collections.sort(assignments, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                return order * lhs.optString("dueDate").compareTo(rhs.optString("dueDate"));
            }
        });
        List<CharSequence> rows = new ArrayList<>();
        for (JSONObject assignment : assignments) {
            // details drops blank parts, so an assignment without a score shows only its class and
            // date.
            rows.add(PLUtil.apply2LineStyle(assignment.optString("name"), details(assignment.optString("className"),
                    formatDate(assignment.optString("dueDate")), assignment.optString("score"))));
        }
        setAdapter(new TextRowsAdapter(rows));
    }
}
