/*
 * Vertical RecyclerView that sends row taps to one listener and can draw dividers under rows. Each
 * of the three constructors calls init, which installs a vertical, non-reversed
 * LinearLayoutManager. Click handling is attached to each child as it attaches to the window.
 * onClick drops rows without an adapter position and, for a PLRecyclerViewAdapter, rows it reports
 * as disabled, before calling the listener. Dividers come from the nested decoration. It asks each
 * row's PLRecyclerViewHolder whether it wants one, and it reserves in the layout the same height
 * that it paints.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

/**
 * A vertical list. Row taps go to the {@link OnRecyclerViewItemSelectedListener}; rows stay
 * unclickable while no listener is set.
 */
public class ListRecyclerView extends RecyclerView implements View.OnClickListener {

    private OnRecyclerViewItemSelectedListener mOnItemSelectedListener;
    /**
     * Null while dividers are off; otherwise it holds the single decoration that was added, so
     * repeated setAddDividers(true) calls do not stack decorations.
     */
    private DividerDecoration dividers;

    public ListRecyclerView(Context context) {
        super(context);
        init();
    }

    public ListRecyclerView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init();
    }

    public ListRecyclerView(Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
        init();
    }

    private void init() {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Idempotent: true adds a decoration only when none is held, and false removes and forgets it
     * only when one is.
     */
    public void setAddDividers(boolean addDividers) {
        if (addDividers && dividers == null) {
            dividers = new DividerDecoration(getContext());
            addItemDecoration(dividers);
        } else if (!addDividers && dividers != null) {
            removeItemDecoration(dividers);
            dividers = null;
        }
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        // The listener is checked at attach time, so whether a row gets this click handler depends
        // on the listener that was set when that row attached.
        if (mOnItemSelectedListener != null) {
            child.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Returns NO_POSITION for a row whose adapter position is not known, such as one being
        // removed; taps on such rows are ignored.
        int position = getChildAdapterPosition(v);
        // Adapters that are not a PLRecyclerViewAdapter accept every row; for a
        // PLRecyclerViewAdapter, isRowEnabled decides.
        if (mOnItemSelectedListener != null && position != NO_POSITION && (!(getAdapter() instanceof PLRecyclerViewAdapter)
                || ((PLRecyclerViewAdapter) getAdapter()).isRowEnabled(position))) {
            mOnItemSelectedListener.onItemSelected(this, getChildViewHolder(v), position, getChildItemId(v));
        }
    }

    public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Draws the theme's list divider (1 px light gray without one) below each row, except rows
     * whose {@link PLRecyclerViewHolder#shouldDecorate()} is false.
     */
    private static class DividerDecoration extends ItemDecoration {
        private final Drawable divider;
        private final int height;

        DividerDecoration(Context context) {
            // Reads android:listDivider from the context's theme and recycles the TypedArray as
            // soon as the drawable is taken.
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            Drawable d = a.getDrawable(0);
            a.recycle();
            divider = d != null ? d : new ColorDrawable(Color.LTGRAY);
            // A ColorDrawable reports an intrinsic height of -1, so the fallback divider becomes 1
            // px tall, while a 2 px theme divider keeps its 2 px.
            height = Math.max(divider.getIntrinsicHeight(), 1);
        }

        private boolean decorates(RecyclerView parent, View child) {
            ViewHolder holder = parent.getChildViewHolder(child);
            return !(holder instanceof PLRecyclerViewHolder) || ((PLRecyclerViewHolder) holder).shouldDecorate();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // Space is reserved only below the row, so the divider painted in onDraw fills this
            // gap rather than overlapping the next row.
            outRect.set(0, 0, 0, decorates(parent, view) ? height : 0);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, State state) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (decorates(parent, child)) {
                    // The reserved offset begins past the child's bottom margin; the divider spans
                    // the parent's width inside its horizontal padding.
                    int top = child.getBottom() + ((LayoutParams) child.getLayoutParams()).bottomMargin;
                    divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height);
                    divider.draw(c);
                }
            }
        }
    }
}
