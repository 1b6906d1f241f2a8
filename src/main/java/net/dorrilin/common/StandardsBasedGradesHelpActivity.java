/*
 * Shows a help list of standards-based grading ratings, grouped under headers and loaded once from
 * the server when the screen is created. LoadRatingsTask picks a request scope from the launching
 * intent's extras and fetches the ratings JSON off the main thread. It then flattens the groups
 * into header rows, each followed by its rating rows, and hands them to RatingsAdapter. Before
 * setting those rows, the task stores the organization's default description language in
 * mDefaultDescriptionLanguageID, and RatingsAdapter reads that field to choose which translation
 * of a rating's description to show. The task is cancelled if the activity is destroyed while it
 * is still running.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for displaying the help for standards based grading.
 */
public class StandardsBasedGradesHelpActivity extends PLRecyclerViewActivity {

    /**
     * Kept so onDestroy can cancel a load that is still in flight.
     */
    private LoadRatingsTask mLoadRatingsTask;
    private RatingsAdapter mAdapter;
    /**
     * Fallback language key for descriptions. It is written in onPostExecute before the adapter
     * receives any rows, and is "en-US" when the response names no default.
     */
    private String mDefaultDescriptionLanguageID;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate (savedInstanceState);

        setTitle (R.string.grades_help_title);
        mAdapter = new RatingsAdapter ();
        listView.setAdapter (mAdapter);

        // start the load ratings async task
        mLoadRatingsTask = new LoadRatingsTask ();
        // Runs the task on the shared pool; its result is delivered to onPostExecute on the main
        // thread.
        PLUtil.executePooledAsyncTask (mLoadRatingsTask);
    }

    @Override
    protected void onDestroy (){
        super.onDestroy ();

        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a load that
        // finishes late never touches the destroyed activity's views.
        if (PLUtil.asyncTaskIsRunning (mLoadRatingsTask)) {
            mLoadRatingsTask.cancel (true);
        }
    }

    /**
     * Rows are informational only, so selecting one does nothing.
     */
    @Override
    public void onItemSelected (RecyclerView parent, RecyclerView.ViewHolder vh, int position, long id){
    }

    /**
     * ViewHolder for ratings.
     */
    private class RatingsViewHolder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<JSONObject>>{
        /**
         * Only the fields for the holder's row type are assigned and the rest stay null, so a
         * holder must only be bound to rows of the type it was created for.
         */
        TextView labelTextView;
        TextView descriptionTextView;
        TextView abbreviationTextView;
        TextView headerTextView;

        RatingsViewHolder (View itemView, HeaderItemRow.RowType rowType){
            super (itemView);

            switch (rowType) {
                case HEADER:
                    // The header layout's root view is itself the TextView.
                    headerTextView = (TextView) itemView;
                    break;
                case ITEM:
                    abbreviationTextView = (TextView) itemView.findViewById (R.id.abbreviation);
                    labelTextView = (TextView) itemView.findViewById (R.id.label);
                    descriptionTextView = (TextView) itemView.findViewById (android.R.id.text1);
                    break;
            }
        }

        @Override
        @NonNull
        protected PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, ?> getAdapter (){
            return mAdapter;
        }

        @Override
        protected boolean rowIsHeader (@NonNull HeaderItemRow<JSONObject> row){
            return row.isHeader ();
        }
    }

    /**
     * Adapter to display a list of the standards ratings with legends and descriptions.
     */
    private class RatingsAdapter extends PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, RatingsViewHolder>{

        @Override
        public void onBindViewHolder (RatingsViewHolder holder, int position){
            // Description choice example: with user language "fr-FR", default "en-US" and
            // descriptions {"en-US": "Meets", "es": "Cumple"}, the user key gives no valid string,
            // so "Meets" from the default language is shown.
            HeaderItemRow<JSONObject> row = getRow (position);

            switch (row.type) {
                case HEADER:
                    holder.headerTextView.setText (row.getHeader ());
                    break;

                case ITEM:
                    JSONObject info = row.getItem ();
                    // Item rows are always built from a rating object, so the item is expected to
                    // be non-null here.
                    assert info != null;

                    holder.abbreviationTextView.setText (info.optString ("abbreviation"));
                    // The abbreviation badge is tinted with the rating's color string as sent by
                    // the server.
                    PLUtil.setTextViewBackgroundDrawableColor (holder.abbreviationTextView, info.optString ("color"));

                    holder.labelTextView.setText (info.optString ("name"));

                    boolean gotDescription = false;
                    String description = null;
                    // Maps a language ID to its translated text; a rating without this object
                    // shows no description.
                    JSONObject descriptions = info.optJSONObject ("description");

                    if (descriptions != null) {
                        PLLog.debug (String.format ("Rating: %s", info.optString ("name")));

                        String languageID = PLUtil.getLanguageID ();
                        description = descriptions.optString (languageID);
                        PLLog.debug (String.format (" - User Language (%s): %s", PLUtil.getLanguageID (), description));
                        if (PLUtil.validateString (description)) {
                            gotDescription = true;
                        } else {
                            // no description in the user's language, so try the org's default language
                            description = descriptions.optString (mDefaultDescriptionLanguageID);
                            PLLog.debug (String.format (" - Org Language (%s): %s", mDefaultDescriptionLanguageID, description));

                            if (PLUtil.validateString (description)) {
                                gotDescription = true;
                            } else {
                                // still no description, so iterate over the description fields and grab the
                                // first valid one. Something is better than nothing.
                                Iterator<String> it = descriptions.keys ();
                                while (it.hasNext ()) {
                                    languageID = it.next ();
                                    description = descriptions.optString (languageID);
                                    PLLog.debug (String.format (" - Fallback Language (%s): %s", languageID, description));

                                    if (PLUtil.validateString (description)) {
                                        gotDescription = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // GONE hides the description and removes its space. VISIBLE must be restored
                    // in the other branch because holders are recycled between rows.
                    if (gotDescription) {
                        holder.descriptionTextView.setVisibility (View.VISIBLE);
                        holder.descriptionTextView.setText (description);
                    } else {
                        holder.descriptionTextView.setVisibility (View.GONE);
                    }
                    break;
            }
        }

        @Override
        public RatingsViewHolder onCreateViewHolder (ViewGroup parent, int viewType){
            // viewType is treated as the ordinal of a HeaderItemRow.RowType, so there is one
            // holder kind per row type.
            HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal (viewType);

            RatingsViewHolder viewHolder = null;

            LayoutInflater inflater = LayoutInflater.from (parent.getContext ());
            switch (rowType) {
                case HEADER:
                    View view = inflater.inflate (R.layout.new_list_header_light, parent, false);
                    viewHolder = new RatingsViewHolder (view, rowType);
                    break;

                case ITEM:
                    view = inflater.inflate (R.layout.list_row_standards_help, parent, false);
                    viewHolder = new RatingsViewHolder (view, rowType);
                    break;
            }

            return viewHolder;
        }
    }

    /**
     * Task for asynchronously loading the standards ratings data.
     */
    private class LoadRatingsTask extends AsyncTask<Void, Void, JSONObject>{
        @Override
        protected JSONObject doInBackground (Void... params){
            // getIntent() is read from the background thread and is not changed.
            Intent i = getIntent ();
            Api.Parameters parameters = new Api.Parameters ();

            // depending on where this activity was launched from, the standards ratings json will need to
            // be limited by the account (AKA person account), a class within the account, or a specific grade section
            if (i.hasExtra ("personID")) {
                parameters.add ("limitToAccountID", i.getIntExtra ("personID", 0));
            } else if (i.hasExtra ("classID")) {
                parameters.add ("limitToClassID", i.getIntExtra ("classID", 0));
            } else if (i.hasExtra ("sectionID") && i.hasExtra ("organizationID")) {
                // the section ID is a string and the organization id is an int
                parameters.add ("limitToSectionID", i.getStringExtra ("sectionID"));
                parameters.add ("organizationID", i.getIntExtra ("organizationID", 0));
            } else {
                // no explicit limit given: limit the request to the logged in user
                parameters.add ("limitToUser", Boolean.TRUE);
            }

            // getOrNull blocks this background thread until the request completes and yields null
            // on failure, which onPostExecute treats as nothing to show.
            return Api.StandardsGradesRatingsGet (parameters, new VolleyFuture ()).getOrNull ();
        }

        @Override
        protected void onPostExecute (JSONObject result){
            super.onPostExecute (result);

            if (result != null) {
                List<HeaderItemRow<JSONObject>> rows = new ArrayList<> ();

                try {
                    // Each group becomes a header row followed by one item row per rating; for
                    // example, groups [{name: "Math", ratings: [A, B]}] give the rows
                    // Header("Math"), A, B.
                    JSONArray groups = result.getJSONArray ("groups");

                    for (int i = 0; i < groups.length (); i++) {
                        JSONObject group = groups.getJSONObject (i);
                        String name = group.getString ("name");
                        rows.add (HeaderItemRow.headerRow (name));

                        JSONArray ratings = group.getJSONArray ("ratings");
                        for (int j = 0; j < ratings.length (); j++) {
                            JSONObject rating = ratings.getJSONObject (j);
                            rows.add (HeaderItemRow.itemRow (rating));
                        }
                    }

                    // Assigned before setRows so the first bind already sees it. If parsing throws
                    // earlier, this line is skipped and the field keeps its previous value.
                    mDefaultDescriptionLanguageID = result.optString ("default_language_id", "en-US");
                } catch (JSONException e) {
                    // Rows collected before the parse error are still passed to the adapter below.
                    PLLog.error ("Error reading in standards ratings help", e);
                }

                mAdapter.setRows (rows);
            }
            // The loading indicator is turned off whether or not the request returned data.
            showLoading (false);
        }

        @Override
        protected void onPreExecute (){
            super.onPreExecute ();
            // Paired with showLoading(false) in onPostExecute.
            showLoading (true);
        }
    }
}
