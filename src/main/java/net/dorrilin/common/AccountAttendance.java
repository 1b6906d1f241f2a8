/*
 * Shows one account's attendance in the order the server sends it, one two-line row per record,
 * from the base class's single request.
 */
package net.dorrilin.common;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's attendance records: date, then status and description.
 */
public class AccountAttendance extends AccountRecordsActivity {

    @Override
    protected String getAnalyticsViewTitle() {
        return "Attendance";
    }

    @Override
    protected VolleyFuture<JSONArray> request() {
        return Api.AccountAttendanceGet(accountID, new VolleyFuture<JSONArray>());
    }

    @Override
    protected void showRecords(JSONArray records) {
        List<CharSequence> rows = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            // The date is formatted, or "" when missing; details drops a blank status or
            // description, so a record with only a status shows just that status.
            rows.add(PLUtil.apply2LineStyle(formatDate(record.optString("date")),
                    details(record.optString("status"), record.optString("description"))));
        }
        setAdapter(new TextRowsAdapter(rows));
    }
}
