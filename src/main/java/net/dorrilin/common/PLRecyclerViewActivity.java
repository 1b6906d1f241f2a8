package net.dorrilin.common;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * Base activity for a list screen. The child order of the flipper belongs to each layout, so this
 * class never changes the displayed child itself.
 */
public class PLRecyclerViewActivity extends PLActivity implements OnRecyclerViewItemSelectedListener {
    protected ViewFlipper viewFlipper;
    protected TextView emptyTextView;
    protected ListRecyclerView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This is the default layout. Subclasses can pass another one to the two-argument form.
        onCreate(savedInstanceState, R.layout.pl_recycler_view);
    }

    /**
     * Chains straight to PLActivity.onCreate, as subclasses overriding onCreate(Bundle) call this.
     */
    protected void onCreate(Bundle savedInstanceState, @LayoutRes int layoutResID) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResID);
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        emptyTextView = (TextView) findViewById(android.R.id.empty);
        // The layout must have android.R.id.list as a ListRecyclerView because it is used right
        // away.
        listView = (ListRecyclerView) findViewById(android.R.id.list);
        // Taps come to this activity. Subclasses override onItemSelected to handle them.
        listView.setOnItemSelectedListener(this);
        listView.setAddDividers(true);
    }

    public RecyclerView.Adapter getAdapter() {
        return listView.getAdapter();
    }

    public void setAdapter(@Nullable RecyclerView.Adapter adapter) {
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {}
}
