package net.dorrilin.common.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

public class PLRecyclerViewHolder extends RecyclerView.ViewHolder {

    public PLRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Whether {@link ListRecyclerView} draws its divider below this row.
     */
    public boolean shouldDecorate() {
        // By default every row gets a divider.
        return true;
    }

    /**
     * The adapter's row after this holder's row, or null for the last row.
     */
    @Nullable
    protected <T> T getNextItem(@NonNull PLRecyclerViewAdapter<T, ?> adapter) {
        int position = position();
        // This covers the last row, an unknown position, and an empty adapter.
        if (position < 0 || position + 1 >= adapter.getItemCount()) {
            return null;
        }
        return adapter.getRow(position + 1);
    }

    /**
     * The adapter position, or the layout position while the adapter's is not known.
     */
    protected int position() {
        // The adapter position is NO_POSITION while updates are pending. The layout position is
        // the fallback, and it may still reflect the old layout.
        return getAdapterPosition() != RecyclerView.NO_POSITION ? getAdapterPosition() : getLayoutPosition();
    }
}
