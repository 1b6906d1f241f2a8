package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.RecyclerViewRow;

/**
 * An adapter over a list of rows. add and clear leave notifying to the caller; setRows notifies.
 * A RecyclerViewRow's view type is the ordinal of its type.
 */
public abstract class PLRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<ViewHolderType> {

    /**
     * The list is held by reference, not copied. Changes made by the caller show after a notify.
     */
    protected List<RowType> rows;

    public PLRecyclerViewAdapter() {
        this(new ArrayList<RowType>());
    }

    public PLRecyclerViewAdapter(@NonNull List<RowType> rows) {
        this.rows = rows;
    }

    public RowType getRow(int position) {
        return rows.get(position);
    }

    public int indexOfRow(RowType row) {
        return rows.indexOf(row);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Whether a tap on the row is handed to the list's item-selected listener.
     */
    public boolean isRowEnabled(int position) {
        return true;
    }

    public void add(RowType row) {
        rows.add(row);
    }

    public void clear() {
        rows.clear();
    }

    public void setRows(@NonNull List<RowType> rows) {
        // The list reference is replaced, and the old list is left unchanged.
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        RowType row = getRow(position);
        // Every row that is not a RecyclerViewRow gets view type 0, which is also the first enum
        // ordinal.
        return row instanceof RecyclerViewRow ? ((RecyclerViewRow) row).type.ordinal() : 0;
    }
}
