package net.dorrilin.common.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PLRecyclerViewHolder extends RecyclerView.ViewHolder {

    public PLRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Whether {@link ListRecyclerView} draws its divider below this row.
     */
    public boolean shouldDecorate() {
        return true;
    }
}
