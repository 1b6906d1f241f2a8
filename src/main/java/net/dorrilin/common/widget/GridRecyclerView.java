package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import net.dorrilin.common.R;

public class GridRecyclerView extends RecyclerView implements View.OnClickListener {

    private int horizontalSpacing = 0;
    private int numColumns = 2;
    private boolean vertical = true;
    private int verticalSpacing = 0;
    private int itemWidth = 0;

    private OnRecyclerViewItemSelectedListener mOnItemSelectedListener;

    public GridRecyclerView(Context context) {
        super(context);
        init();
    }

    public GridRecyclerView (Context context, AttributeSet attributes) {
        super(context, attributes);

        TypedArray a = context.getTheme().obtainStyledAttributes(attributes, R.styleable.GridRecyclerView, 0, 0);
        try {
            verticalSpacing = a.getDimensionPixelSize(R.styleable.GridRecyclerView_verticalSpacing, 0);
            horizontalSpacing = a.getDimensionPixelSize(R.styleable.GridRecyclerView_horizontalSpacing, 0);
            // Orientation is read from the android namespace attribute directly; vertical is also
            // the default when the attribute is absent.
            vertical = (attributes.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", LinearLayoutManager.VERTICAL) == LinearLayoutManager.VERTICAL);
            itemWidth = a.getDimensionPixelSize(R.styleable.GridRecyclerView_itemWidth, 0);
            // A positive itemWidth overrides any spanCount, so the column count follows the screen
            // width instead of the layout XML.
            if (itemWidth <= 0) {
                numColumns = a.getInt(R.styleable.GridRecyclerView_spanCount, 2);
            } else {
                numColumns = calculateColumns();
            }
        } finally {
            a.recycle();
        }

        init();
    }

    public GridRecyclerView(Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
        init();
    }

    /**
     * Divides screen width in pixels by itemWidth, also in pixels, and rounds up. Example: 1080 px
     * and itemWidth 100 gives ceil(10.8) = 11 columns.
     */
    private int calculateColumns() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) Math.ceil(metrics.widthPixels / (float) itemWidth);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        // Each finder assumes the layout manager is still the GridLayoutManager set in init;
        // replacing it with another type makes the cast throw.
        final GridLayoutManager manager = (GridLayoutManager) getLayoutManager();
        return manager.findFirstCompletelyVisibleItemPosition();
    }

    public int findFirstVisibleItemPosition() {
        final GridLayoutManager manager = (GridLayoutManager) getLayoutManager();
        return manager.findFirstVisibleItemPosition();
    }

    public int findLastCompletelyVisibleItemPosition() {
        final GridLayoutManager manager = (GridLayoutManager) getLayoutManager();
        return manager.findLastCompletelyVisibleItemPosition();
    }

    public int findLastVisibleItemPosition() {
        final GridLayoutManager manager = (GridLayoutManager) getLayoutManager();
        return manager.findLastVisibleItemPosition();
    }

    public int getNumColumns()
    {
        return numColumns;
    }

    /**
     * Must run after the attributes are read, because numColumns, vertical and the spacings are
     * captured here once; the other two constructors use the field defaults of 2 columns,
     * vertical, no spacing.
     */
    private void init() {
        GridLayoutManager glm = new GridLayoutManager(getContext(), numColumns, vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(glm);
        // The decoration is only added when some spacing is positive.
        if (verticalSpacing > 0 || horizontalSpacing > 0) {
            addItemDecoration(new SpacingItemDecoration(verticalSpacing, horizontalSpacing));
        }
    }

    /**
     * When a view is attached to the window we attach the {@link View.OnClickListener}.
     */
    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        // Children attached before a listener is set keep no click listener until they are
        // attached again.
        if(mOnItemSelectedListener != null) {
            child.setOnClickListener(this);
        }
    }

    /**
     * When a item is clicked we pass on the event to the {@link OnRecyclerViewItemSelectedListener}
     * to do the actual work.
     */
    @Override
    public void onClick(View v) {
        // Call the selector with the correct parameters.
        if(mOnItemSelectedListener != null) {
            // Positions and ids come from the adapter at click time, so they reflect the current
            // data rather than the data at bind time.
            mOnItemSelectedListener.onItemSelected(this, getChildViewHolder(v), getChildPosition(v),
                    getChildItemId(v));
        }
    }

    /**
     * Register a callback to be invoked when an item in the RecyclerView
     * has been selected.
     */
    public void setOnItemSelectedListener(OnRecyclerViewItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

}
