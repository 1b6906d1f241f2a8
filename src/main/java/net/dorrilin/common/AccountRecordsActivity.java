package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.LocalDate;
import org.json.JSONArray;

/**
 * A list of one account's records from the server (the "accountID" extra, by default my own):
 * one request, then the subclass fills the list.
 */
public abstract class AccountRecordsActivity extends PLRecyclerViewActivity {
    protected int accountID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no "accountID" extra, the list is for my own account, or account 0 when none is
        // stored.
        accountID = getIntent().getIntExtra("accountID", SettingsManager.getInteger(Setting.MyAccountID, 0));
        setEmptyText(R.string.No_results);
        // Loading shows until the task's answer arrives, whether it succeeds or fails.
        showLoading(true);
        addTask(new LoadRecordsTask().execute());
    }

    /**
     * Starts the request; called off the UI thread.
     */
    protected abstract VolleyFuture<JSONArray> request();

    protected abstract void showRecords(JSONArray records);

    /** "2024-03-04" as "Mon, Mar 4, 2024"; no date gives "". */
    protected static String formatDate(String date) {
        // The date must be "yyyy-MM-dd", the form the record requests answer with.
        return PLUtil.validateString(date) ? LocalDate.parse(date).toString("EEE, MMM d, yyyy") : "";
    }

    /** The non-blank parts joined with ", ". */
    protected static String details(String... parts) {
        String joined = "";
        for (String part : parts) {
            if (PLUtil.validateString(part)) {
                // E.g. details("Absent", "Excused") gives "Absent, Excused". The first kept part
                // gets no separator, and no kept parts give "".
                joined += (joined.isEmpty() ? "" : ", ") + part;
            }
        }
        return joined;
    }

    private class LoadRecordsTask extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... nothing) {
            // Runs off the UI thread, so request() may block here. A null answer is treated as
            // failure.
            return request().getOrNull();
        }

        @Override
        protected void onPostExecute(JSONArray records) {
            showLoading(false);
            if (records == null) {
                // getTitle is read here, after the subclass's onCreate has set its title.
                showError(getString(R.string.unable_to_retrieve, getTitle()));
                return;
            }
            showRecords(records);
            // The empty text is shown only after a successful load that produced no rows.
            emptyTextView.setVisibility(getAdapter().getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
