package net.dorrilin.common;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bus routes of the "busRoutes" extra (a JSON array of objects of strings): one row per route,
 * its "name" then its other values as "key: value" lines.
 */
public class AccountBusRoutes extends PLRecyclerViewActivity {

    @Override
    protected String getAnalyticsViewTitle() {
        return "Bus Routes";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONArray routes = PLUtil.parseJsonArray(getIntent().getStringExtra("busRoutes"), true);
        List<CharSequence> rows = new ArrayList<>();
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = route.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            // "name" is the row's title line, so it is left out of the detail lines.
            keys.remove("name");
            // Sorted so the detail lines come in alphabetical key order, whatever order the object
            // holds its keys in.
            Collections.sort(keys);
            String details = "";
            for (String key : keys) {
                // E.g. {"name":"Route 4","stop":"Elm","time":"7:40"} gives "stop: Elm\ntime:
                // 7:40". A route with only a name gets an empty detail line.
                details += (details.isEmpty() ? "" : "\n") + key + ": " + route.optString(key);
            }
            rows.add(PLUtil.apply2LineStyle(route.optString("name"), details));
        }
        setAdapter(new TextRowsAdapter(rows));
    }
}
