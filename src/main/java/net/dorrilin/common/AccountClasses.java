/*
 * Fetches one account's classes once and shows them in one of two ways, chosen by the
 * showStandards extra. One way is a two-line row per class with its grade and teacher. The other
 * merges every class's standards into one list built by StandardsGradesAdapter.
 */
package net.dorrilin.common;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's classes with their current grades or, with "showStandards", the standards-based
 * grades of all its classes.
 */
public class AccountClasses extends AccountRecordsActivity {
    private boolean showStandards;

    @Override
    protected String getAnalyticsViewTitle() {
        return showStandards ? "Grades" : "Classes";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, because the base onCreate queues the load, and both
        // showRecords and getAnalyticsViewTitle read this flag.
        showStandards = getIntent().getBooleanExtra("showStandards", false);
        super.onCreate(savedInstanceState);
        setTitle(showStandards ? R.string.Grades : R.string.Classes);
    }

    @Override
    protected VolleyFuture<JSONArray> request() {
        return Api.AccountClassesGet(accountID, new VolleyFuture<JSONArray>());
    }

    @Override
    protected void showRecords(JSONArray classes) {
        if (showStandards) {
            // Standards of all classes are flattened into one array in class order; e.g. classes
            // with 2 and 3 standards give 5 entries. A class without a "standards" array adds
            // none.
            JSONArray standards = new JSONArray();
            for (int i = 0; i < classes.length(); i++) {
                JSONArray classStandards = classes.optJSONObject(i).optJSONArray("standards");
                for (int j = 0; classStandards != null && j < classStandards.length(); j++) {
                    standards.put(classStandards.opt(j));
                }
            }
            StandardsGradesAdapter adapter = new StandardsGradesAdapter();
            adapter.buildRows(standards);
            setAdapter(adapter);
        } else {
            List<CharSequence> rows = new ArrayList<>();
            for (int i = 0; i < classes.length(); i++) {
                JSONObject section = classes.optJSONObject(i);
                // details drops a blank grade or teacher, so a class without a grade shows only
                // its teacher.
                rows.add(PLUtil.apply2LineStyle(section.optString("name"),
                        details(section.optString("grade"), section.optString("teacher"))));
            }
            setAdapter(new TextRowsAdapter(rows));
        }
    }
}
