/*
 * Keeps the label, colour and abbreviation views of one row, looked up once when the holder is
 * made so that binding can reuse them.
 */
package net.dorrilin.common;

import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.widget.PLRecyclerViewHolder;

/**
 * Holder of a list_row_standards_grades row.
 */
public class StandardsGradesViewHolder extends PLRecyclerViewHolder {
    TextView labelTextView;
    View colorView;
    TextView abbreviationTextView;

    public StandardsGradesViewHolder(View itemView) {
        super(itemView);
        labelTextView = (TextView) itemView.findViewById(R.id.label);
        colorView = itemView.findViewById(R.id.color);
        abbreviationTextView = (TextView) itemView.findViewById(R.id.abbreviation);
    }
}
