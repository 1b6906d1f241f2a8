/*
 * Shows each CharSequence as the text of one inflated row view, so spans in the text keep their
 * styling.
 */
package net.dorrilin.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.dorrilin.common.widget.PLRecyclerViewHolder;

/**
 * Rows of (possibly two-line styled) text, as used by the account's list screens.
 */
public class TextRowsAdapter extends PLRecyclerViewAdapter<CharSequence, PLRecyclerViewHolder> {

    public TextRowsAdapter(List<CharSequence> rows) {
        super(rows);
    }

    @Override
    public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view isn't attached here, because the RecyclerView attaches it itself.
        return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_wrap, parent, false));
    }

    /**
     * Binding casts itemView to a TextView, so the root of the row layout has to be a TextView.
     */
    @Override
    public void onBindViewHolder(PLRecyclerViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(getRow(position));
    }
}
