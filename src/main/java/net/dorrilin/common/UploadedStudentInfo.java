/*
 * Shows a list of name/detail rows for extra account information passed in through intent extras
 * as JSON strings. onCreate reads "values" first, and reads "items" only if "values" is absent or
 * fails validation. A values array becomes plain name/value rows. Each item becomes a row that
 * opens a URL, shows a value, or reopens this same activity with a nested values string, so nested
 * lists can be drilled into. Rows are collected in AccountInfoAdapter, whose holders attach each
 * row's touch listener to the row's top view.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.net.URLConnection;

import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A viewer for uploaded additional account information. Supports URLs, names (titles) and dynamic values.
 */
public class UploadedStudentInfo extends PLActivity {

    /**
     * Filled in onCreate and also read by AccountInfoViewHolder.shouldDecorate to find the next
     * row.
     */
    private AccountInfoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.uploaded_student_info);

        ListRecyclerView listView = (ListRecyclerView)findViewById(android.R.id.list);

        adapter = new AccountInfoAdapter();
        listView.setAdapter(adapter);
        listView.setAddDividers(true);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String valuestr = intent.getStringExtra("values");
        String itemstr = intent.getStringExtra("items");

        // Change activity title

        setTitle(title);

        // Change adapter data depending on what intent is given.

        if (PLUtil.validateString(valuestr)) {
            // The values extra takes precedence, so items is ignored when both are present.
            JSONArray values = PLUtil.parseJsonArray(valuestr);
            addValueRows(values);
        } else if (PLUtil.validateString(itemstr)) {
            JSONArray items = PLUtil.parseJsonArray(itemstr);
            try {
                // Each item is checked for "url", then "value", then "values", and the first
                // non-empty one decides the row kind; an item with none of them adds no row.
                // "name" is read with getString, so an item without a name throws and ends the
                // loop, keeping the rows added before it.
                for (int i=0; i < items.length(); i++) {
                    JSONObject obj = items.getJSONObject(i);
                    final String name = obj.getString("name");
                    AccountInfoRow row = null;
                    if (PLUtil.validateString(obj.optString("url"))) {
                        // Item has a URL.
                        final String url = obj.optString("url");
                        // Link rows show only the name, with empty detail text.
                        row = AccountInfoRow.textDetailsRow(obj.getString("name"), "");
                        row.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Returning true below consumes ACTION_DOWN, which is what lets
                                // the view receive the matching ACTION_UP. The selected state
                                // gives pressed feedback until the finger lifts or the gesture is
                                // cancelled.
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    v.setSelected(true);
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    Intent i;
                                   	String contentType = URLConnection.guessContentTypeFromName(url);

                                    // Use internal PDF viewer for pdf files.
                                    if ("application/pdf".equals(contentType)) {
                                        i = new Intent(UploadedStudentInfo.this, PDFViewer.class);
                                        i.putExtra("url", url);
                                        i.putExtra("title", name);
                                    } else {
                                        // Any other format goes to browser
                                        i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                    }
                                    
                                    // If no installed activity handles the intent, such as a URL
                                    // without a scheme, the exception is logged and the tap has no
                                    // further effect.
                                    try {
                                        startActivity(i);
                                    } catch (ActivityNotFoundException e) {
                                    	PLLog.debug("Url must start with http or https");
                                        e.printStackTrace();
                                    }

                                    v.setSelected(false);
                                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    v.setSelected(false);
                                }
                                return true;
                            }
                        });
                    } else if (PLUtil.validateString(obj.optString("value"))) {
                        // Item is a value.
                        String value = obj.optString("value");
                        row = AccountInfoRow.textDetailsRow(obj.getString("name"), value);
                    } else if (PLUtil.validateString(obj.optString("values"))) {
                        // The nested string is passed on unparsed; the new activity instance
                        // parses it as its own "values" extra.
                        final String values = obj.optString("values");
                        row = AccountInfoRow.textDetailsRow(obj.getString("name"), "");
                        row.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    v.setSelected(true);
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    // Opens another copy of this screen that lists the nested
                                    // name/value pairs under the item's name as its title.
                                    Intent intent = new Intent(UploadedStudentInfo.this, UploadedStudentInfo.class);
                                    intent.putExtra("values", values);
                                    intent.putExtra("title", name);
                                    startActivity(intent);

                                    v.setSelected(false);
                                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    v.setSelected(false);
                                }
                                return true;
                            }
                        });
                    }
                    if (row != null) {
                        adapter.add(row);
                    }
                }
            } catch (JSONException e) {
                PLLog.debug("Unable to parse object from additional (JSON array)");
                e.printStackTrace();
            }
        }
    }

    /**
     * Each element must be an object. optString returns an empty string for a missing name or
     * value, so such entries show blank text rather than failing. A non-object element throws and
     * ends the loop, keeping the rows already added.
     */
    private void addValueRows(JSONArray values) {
        try {
            for (int i=0; i < values.length(); i++) {
                JSONObject object = values.getJSONObject(i);
                String var = object.optString("name");
                String val = object.optString("value");
                
                AccountInfoRow row = AccountInfoRow.textDetailsRow(var, val);
                adapter.add(row);
            }
        } catch (JSONException e) {
            // something went wrong parsing the objects from the extra array
        }
    }

    /**
     * Class to create item info rows
     */
    private static class AccountInfoRow extends RecyclerViewRow<AccountInfoRowType> {

        /**
         * The row's data is its display text, which onBindViewHolder reads back through
         * getAsCharSequence.
         */
        protected AccountInfoRow (@NonNull AccountInfoRowType type, @Nullable Object data){
            super (type, data);
        }

        @DrawableRes
        int drawableRes = 0;
        boolean clickable = true;
        String details = null;
        String imageUrl = null;
        /**
         * Handles every touch on the row; it stays null for rows that only show a value.
         */
        View.OnTouchListener onTouchListener;
        boolean disabled = false;

        /**
         * Every row built in onCreate and addValueRows comes from this factory as a
         * TEXTVIEW_DETAILS row.
         */
        public static AccountInfoRow textDetailsRow (CharSequence text, String details) {
            AccountInfoRow row = new AccountInfoRow(AccountInfoRowType.TEXTVIEW_DETAILS, text);
            row.details = details;
            return row;
        }

        @DrawableRes public int getDrawableRes (){ return drawableRes; }

        public String getDetails() { return details; }
        public void setDetails(String details) { this.details = details; }

        public String getImageUrl() { return imageUrl; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        /**
         * Returns the row itself so the call can be chained.
         */
        public AccountInfoRow setOnTouchListener(View.OnTouchListener onTouchListener) {
            this.onTouchListener = onTouchListener;
            return this;
        }

        public View.OnTouchListener getOnTouchListener() {
            return this.onTouchListener;
        }

        public void setDisabled (boolean disabled) { this.disabled = disabled; }
        public boolean isDisabled (){ return disabled; }

    }

    /**
     * The single row type; its ordinal is the view type that onCreateViewHolder decodes.
     */
    private enum AccountInfoRowType {
        TEXTVIEW_DETAILS
    }

    private class AccountInfoViewHolder extends PLRecyclerViewHolder {
        final AccountInfoRowType rowType;
        ImageView drawableImageView;
        NetworkImageView networkImageView;
        TextView header;
        
        View topView;
        TextView textView;
        TextView detailsView;
        
		/**
		 * Only the TEXTVIEW_DETAILS child views are looked up, so the other view fields stay null.
		 */
		AccountInfoViewHolder (View itemView, AccountInfoRowType rowType){
            super (itemView);

            this.rowType = rowType;

            switch (rowType) {
                case TEXTVIEW_DETAILS:
                	topView = itemView.findViewById(R.id.top_view);
                    textView = (TextView) itemView.findViewById (android.R.id.text1);
                    detailsView = (TextView) itemView.findViewById (android.R.id.text2);
                    break;
            }
        }
        
        /**
         * Returns true only when another row follows this one, so the last row in the list is left
         * undecorated.
         */
        @Override
        public boolean shouldDecorate (){
            AccountInfoRow nextRow = getNextItem (adapter);
            return nextRow != null ;
        }
    }

    private class AccountInfoAdapter extends PLRecyclerViewAdapter<AccountInfoRow, AccountInfoViewHolder> {

        @Override
        public AccountInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            AccountInfoViewHolder holder = null;
            // viewType is decoded as an ordinal of AccountInfoRowType.
            AccountInfoRowType rowType = PLUtil.enumFromOrdinal (viewType, AccountInfoRowType.class);

            LayoutInflater inflater = LayoutInflater.from (parent.getContext ());

            switch (rowType) {
                case TEXTVIEW_DETAILS:
                    view = inflater.inflate (R.layout.new_list_row_with_details, parent, false);
                    // The root is not clickable; taps are handled by the listener that binding
                    // places on topView.
                    view.setClickable (false);
                    holder = new AccountInfoViewHolder (view, rowType);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder (AccountInfoViewHolder holder, int position){
            AccountInfoRow row = getRow (position);

            switch (row.type){
                case TEXTVIEW_DETAILS:
                    holder.textView.setText (row.getAsCharSequence());
                    holder.detailsView.setText (row.getDetails());
                    // Set even when null because holders are recycled; otherwise a value-only row
                    // would keep the link or drill-down handler of a row bound earlier.
                    holder.topView.setOnTouchListener(row.getOnTouchListener());
                    break;
            }
        }
        /**
         * Every row reports itself enabled, including rows that have no touch listener.
         */
        @Override public boolean isRowEnabled (int position){
            return true;
        }

    }

}
