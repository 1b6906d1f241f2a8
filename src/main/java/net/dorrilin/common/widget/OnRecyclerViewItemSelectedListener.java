package net.dorrilin.common.widget;

import android.support.v7.widget.RecyclerView;

/**
 * Receives the row taps of a {@link ListRecyclerView} or {@link GridRecyclerView}.
 */
public interface OnRecyclerViewItemSelectedListener {
    /**
     * position is the tapped row's adapter position and is never NO_POSITION. id is NO_ID when the
     * adapter has no stable ids.
     */
    void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id);
}
