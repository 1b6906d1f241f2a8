package net.dorrilin.common.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts half of each spacing (px) on both sides of every item, so neighbours are a full spacing apart.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpacing;
    private final int horizontalSpacing;

    public SpacingItemDecoration(int verticalSpacing, int horizontalSpacing) {
        this.verticalSpacing = verticalSpacing;
        this.horizontalSpacing = horizontalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Integer halving drops odd remainders. A spacing of 5 gives 2 on each side, so neighbours
        // end up 4 apart. The list's outer edges also get the half.
        outRect.left = outRect.right = horizontalSpacing / 2;
        outRect.top = outRect.bottom = verticalSpacing / 2;
    }
}
