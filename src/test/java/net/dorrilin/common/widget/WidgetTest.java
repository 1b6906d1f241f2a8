/*
 * Shows each widget alone as the content of a plain Activity under Robolectric. The date spinner
 * test gives the spinner a data source with one event day and a delegate that records tapped dates
 * in picked. It then moves the date with a tap, a week swipe, a month swipe and a double-tap on
 * the month label. The grid test builds GridRecyclerView from attribute sets to check column
 * counts, item spacing in pixels and the item-selected callback. day searches the view tree for a
 * date's cell, swipe fake-drags a pager, and idle advances the main looper by one second.
 */
package net.dorrilin.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrilin.common.R;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The widgets used by screens outside this set, each shown alone as an activity's content. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Collects what the widgets report; JUnit makes a new instance per test, so lists never mix
     * between tests.
     */
    private final List<Object> picked = new ArrayList<>();

    /** J22: days of the week around the current date, event dots; tap, swipes and a month double-tap move the date. */
    @Test
    public void dateSpinnerMovesByTapSwipeAndDoubleTap() {
        Activity a = Robolectric.setupActivity(Activity.class);
        HorizontalDateSpinner spinner = new HorizontalDateSpinner(a);
        // 2024-03-13 is a Wednesday, so the spinner's week runs around it and Thursday is the
        // event day.
        final LocalDate wed = new LocalDate(2024, 3, 13);
        spinner.setDataSource(new HorizontalDateSpinner.DataSource() {
            @Override
            public boolean dateHasEvents(LocalDate date) {
                return date.equals(wed.plusDays(1));
            }
        });
        spinner.setDelegate(new HorizontalDateSpinner.Delegate() {
            @Override
            public void onDateClicked(LocalDate date) {
                picked.add(date);
            }
        });
        // UTC is also the zone the double-tap check uses for today, so both sides agree.
        spinner.setTimeZone(DateTimeZone.UTC);
        spinner.setCurrentDate(wed);
        a.setContentView(spinner);
        // Lets layout and posted work run so the day views exist before searching.
        idle();
        HorizontalDateSpinnerDayView day = day(spinner, wed);
        assertTrue(day.isDateSelected());
        assertFalse(day.dateIsEqual(null));
        assertEquals("13", ((TextView) day.findViewById(R.id.day_view_date)).getText().toString());
        assertEquals(View.INVISIBLE, day.findViewById(R.id.day_view_event_dot).getVisibility());
        // Only the day after Wednesday has events, so only its dot is visible.
        assertEquals(View.VISIBLE, day(spinner, wed.plusDays(1)).findViewById(R.id.day_view_event_dot).getVisibility());

        // The tap moves the date to 2024-03-14.
        day(spinner, wed.plusDays(1)).performClick();
        // Dragging the week pager forward moves a week to 2024-03-21; dragging the month pager
        // back then moves a month to 2024-02-21.
        swipe(spinner, R.id.horizontal_date_spinner_week_pager, -0.7f);
        swipe(spinner, R.id.horizontal_date_spinner_month_pager, 0.7f);
        assertEquals(new LocalDate(2024, 2, 21), spinner.getCurrentDate());
        assertTrue(day(spinner, spinner.getCurrentDate()).isDateSelected());
        ViewPager months = (ViewPager) spinner.findViewById(R.id.horizontal_date_spinner_month_pager);
        View label = months.getChildAt(0);
        LocalDate today = LocalDate.now(DateTimeZone.UTC);
        // Two quick clicks on the month label form the double-tap that jumps to today.
        label.performClick();
        label.performClick();
        assertTrue(spinner.getCurrentDate() + " is not today", spinner.getCurrentDate().equals(today)
                || spinner.getCurrentDate().equals(LocalDate.now(DateTimeZone.UTC))); // the clicks may pass midnight
        // Four dates are recorded across the tap, the swipes and the double-tap; the list is
        // printed if the count differs.
        assertEquals(picked.toString(), 4, picked.size());
    }

    /** J37, F2: at density 3 the columns come from the width in px, items are spaced and their taps reported. */
    @Test
    @Config(qualifiers = "w320dp-xxhdpi")
    public void gridFitsItemWidthInPixelsAndSpacesItems() {
        Activity a = Robolectric.setupActivity(Activity.class);
        // 32dp at density 3 is 96 px, and 960 px divided by 96 gives 10 columns; 4dp of spacing is
        // 12 px.
        GridRecyclerView grid = new GridRecyclerView(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.itemWidth, "32dp").addAttribute(R.attr.horizontalSpacing, "4dp").build());
        assertEquals(10, grid.getNumColumns()); // 960 px / 96 px
        assertEquals(10, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // An explicit spanCount of 3 sets the columns directly.
        assertEquals(3, new GridRecyclerView(a, Robolectric.buildAttributeSet().addAttribute(R.attr.spanCount, "3").build()).getNumColumns());
        grid.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
            @Override
            public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
                picked.add(position);
            }
        });
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = new View(parent.getContext());
                // A fixed 50 px height makes the item size independent of content.
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new RecyclerView.ViewHolder(v) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        a.setContentView(grid);
        idle();
        // The first item starts 6 px in, half of the 12 px gap between items.
        assertEquals(6, grid.getChildAt(0).getLeft());
        assertEquals(12, grid.getChildAt(1).getLeft() - grid.getChildAt(0).getRight());
        grid.getChildAt(2).performClick();
        // The third item's tap reports position 2.
        assertEquals(2, picked.get(0));
    }

    /**
     * Depth-first search returning the first day view whose date equals the given one, or null
     * when none does.
     */
    private static HorizontalDateSpinnerDayView day(View v, LocalDate date) {
        if (v instanceof HorizontalDateSpinnerDayView && ((HorizontalDateSpinnerDayView) v).dateIsEqual(date)) {
            return (HorizontalDateSpinnerDayView) v;
        }
        // The instanceof test in the loop condition ends the loop at once for plain views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            HorizontalDateSpinnerDayView found = day(((ViewGroup) v).getChildAt(i), date);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Drags the pager by a share of its width (negative: towards the next page) and lets it settle. */
    private static void swipe(View spinner, int pagerId, float pages) {
        ViewPager pager = (ViewPager) spinner.findViewById(pagerId);
        pager.beginFakeDrag();
        // The drag distance is the share times the pager width in px, so -0.7 moves 70% of a page
        // toward the next one.
        pager.fakeDragBy(pages * pager.getWidth());
        pager.endFakeDrag();
        // Runs the posted work from ending the drag before the frame is drawn.
        idle();
        // Robolectric draws no frames; the one drawn here lets the pager finish its scroll.
        pager.getRootView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        idle();
    }

    private static void idle() {
        // Advancing one second runs tasks due within it, such as pager scrolling and click timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
