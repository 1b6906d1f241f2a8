/*
 * Holder base for lists that mix header rows and item rows. The subclass supplies the adapter and
 * says which rows are headers. shouldDecorate combines these with position() and getNextItem from
 * PLRecyclerViewHolder.
 */
package net.dorrilin.common.widget;

import android.support.annotation.NonNull;
import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * A holder in a list of headers and items: the divider is drawn only between two items.
 */
public abstract class PLHeaderItemRecyclerViewHolder<RowType> extends PLRecyclerViewHolder {

    public PLHeaderItemRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    @NonNull
    protected abstract PLRecyclerViewAdapter<RowType, ?> getAdapter();

    protected abstract boolean rowIsHeader(@NonNull RowType row);

    @Override
    public boolean shouldDecorate() {
        PLRecyclerViewAdapter<RowType, ?> adapter = getAdapter();
        int position = position();
        // For rows item, item, header, only the first item gets a divider. The last row never gets
        // one, because getNextItem returns null for it.
        if (position < 0 || position >= adapter.getItemCount() || rowIsHeader(adapter.getRow(position))) {
            return false;
        }
        RowType next = getNextItem(adapter);
        return next != null && !rowIsHeader(next);
    }
}
