/*
 * Flattens standards grades JSON into a single list of rows and binds each row to a label, a color
 * strip and an abbreviation badge. Both overloads of buildRows turn a standard into one row
 * followed by one row per entry of its "subs" array, then replace the adapter's rows with a single
 * setRows call. onBindViewHolder styles each row according to whether it is a header and whether
 * it is expanded.
 */
package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardsGradesAdapter extends PLRecyclerViewAdapter<StandardsGradesRow,StandardsGradesViewHolder> {

    /**
     * Example: [{A, subs: [A1, A2]}, {B}] yields the rows A, A1, A2, B, in that order.
     */
    public void buildRows(@NonNull JSONArray standards) {
        List<StandardsGradesRow> rows = new ArrayList<>();

        try {
            for (int i=0; i < standards.length(); i++) {
                JSONObject primary = standards.getJSONObject(i);
                rows.add(new StandardsGradesRow(primary));

                // NOTE: the sub-standards array may be null
                JSONArray subs = primary.optJSONArray("subs");

                if (subs != null) {
                    for (int j=0; j < subs.length(); j++) {
                        rows.add(new StandardsGradesRow(subs.getJSONObject(j)));
                    }
                }
            }

            // Reached only when every entry parses. A JSONException skips this call, which
            // discards the partial list and leaves the previously shown rows in place.
            setRows(rows);

        } catch (JSONException exc) {
            PLLog.error("Error reading standards grades", exc);
        }
    }

    /**
     * Applies the same flattening to a single standard: the standard itself first, then its subs.
     */
    public void buildRows(@NonNull JSONObject standards) {
        List<StandardsGradesRow> rows = new ArrayList<>();

        try {
            rows.add(new StandardsGradesRow(standards));

            // NOTE: the sub-standards array may be null
            JSONArray subs = standards.optJSONArray("subs");

            if (subs != null) {
                for (int i=0; i < subs.length(); i++) {
                    rows.add(new StandardsGradesRow(subs.getJSONObject(i)));
                }
            }

            // As in the array overload, a parse failure leaves the earlier rows untouched.
            setRows(rows);

        } catch (JSONException exc) {
            PLLog.error("Error reading standards grades", exc);
        }
    }

    @Override
    public void onBindViewHolder(StandardsGradesViewHolder holder, int position) {
        StandardsGradesRow row = getRow(position);
        holder.labelTextView.setText(row.label);

        // The text appearance is reset in both branches because holders are recycled between
        // header and detail rows; the detail style's text color replaces the gray set for headers.
        if (row.header) {
            PLUtil.setTextAppearance(holder.labelTextView, R.style.TextAppearance_ParentLink_Large);
            holder.labelTextView.setTextColor(PLUtil.getColor(R.color.Gray));
        } else {
            PLUtil.setTextAppearance(holder.labelTextView, R.style.TextAppearance_ParentLink_Detail);
        }

        // Collapsed rows are kept to one line; expanded rows may wrap.
        holder.labelTextView.setSingleLine(!row.expanded);

        // There are three cases. A row with a color uses its parsed colorInt. A non-header row
        // without one gets dark gray. A header without a color hides the strip with INVISIBLE,
        // which keeps its space so header labels stay aligned with colored rows.
        if (PLUtil.validateString(row.color)) {
            holder.colorView.setBackgroundColor(row.colorInt);
            holder.colorView.setVisibility(View.VISIBLE);
        } else if (!row.header) {
            // a non-header row without a server-specified color gets a default non-white color
            holder.colorView.setBackgroundColor(PLUtil.getColor(R.color.DarkGray));
            holder.colorView.setVisibility(View.VISIBLE);
        } else {
            holder.colorView.setVisibility(View.INVISIBLE);
        }

        if (PLUtil.validateString(row.abbreviation)) {
            holder.abbreviationTextView.setVisibility(View.VISIBLE);
            holder.abbreviationTextView.setText(row.abbreviation);
            // The badge is tinted with the same color string that drives the strip.
            PLUtil.setTextViewBackgroundDrawableColor(holder.abbreviationTextView, row.color);
        } else {
            holder.abbreviationTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public StandardsGradesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_standards_grades, parent, false);

        return new StandardsGradesViewHolder(view);
    }
}
