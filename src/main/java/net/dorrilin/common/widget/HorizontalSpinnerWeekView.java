/*
 * Lays out one week of day cells and gives each its date, event flag, selection and time zone. The
 * day cells are found among the children when the view is attached, and each is keyed by the
 * integer in its String tag, which is its day offset from the start of the week. Values set before
 * the view is attached are only stored and are replayed in onAttachedToWindow; values set
 * afterwards are pushed to every known cell at once.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

import net.dorrilin.common.DateUtil;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalSpinnerWeekView extends LinearLayout {

    private SparseArray<HorizontalDateSpinnerDayView> days = new SparseArray<HorizontalDateSpinnerDayView>();
    private HorizontalDateSpinner.DataSource dataSource;
    private HorizontalDateSpinnerDayView.OnDateClickedListener mListener;
    private LocalDate selectedDate;
    private LocalDate startDate;
    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();
    /**
     * This is read from the default locale when the view is created, and it decides whether weeks
     * begin on Sunday or on Monday.
     */
    private boolean weekStartsOnSunday = Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY;

    public HorizontalSpinnerWeekView(Context context) {
        this(context, null);
    }

    public HorizontalSpinnerWeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalSpinnerWeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private LocalDate firstDayOfWeek(LocalDate date) {
        if (weekStartsOnSunday) {
            // Joda numbers Monday as 1 through Sunday as 7, so the offset is minus the weekday:
            // Wednesday (3) moves back three days to Sunday, and a Sunday is kept as it is.
            if (date.getDayOfWeek() != DateTimeConstants.SUNDAY) {
                // one day before this week's Monday
                int offset = DateTimeConstants.MONDAY - date.getDayOfWeek() - 1;
                date = date.plusDays(offset);
            }
        } else {
            // For weeks that start on Monday, Wednesday gives 1 - 3 = -2 and Sunday gives -6, and
            // each lands on the Monday of its week.
            int offset = DateTimeConstants.MONDAY - date.dayOfWeek().get();
            date = date.plusDays(offset);
        }
        return date;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof HorizontalDateSpinnerDayView) {
                HorizontalDateSpinnerDayView dayView = (HorizontalDateSpinnerDayView) v;
                if (mListener != null) {
                    dayView.setOnDateClickedListener(mListener);
                }
                // The tag must be a String holding an integer, or this cast or parse throws.
                int position = Integer.parseInt((String) dayView.getTag());
                days.put(position, dayView);
            }
        }
        // The stored values are replayed onto the cells just collected. Dates come before the
        // selection, because setSelectedDate compares against each cell's date.
        if (startDate != null) {
            setStartDate(startDate);
        }
        if (selectedDate != null) {
            setSelectedDate(selectedDate);
        }

        setTimeZone(timeZone);
    }

    public void setDataSource(HorizontalDateSpinner.DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setOnDateClickedListener(HorizontalDateSpinnerDayView.OnDateClickedListener listener) {
        mListener = listener;
        for (int i = 0; i < days.size(); i++) {
            HorizontalDateSpinnerDayView dayView = days.valueAt(i);
            dayView.setOnDateClickedListener(mListener);
        }
    }

    /**
     * The cell whose date matches is marked and every other cell is cleared; a null date matches
     * only cells that have no date.
     */
    public void setSelectedDate(LocalDate selectedDate) {
        this.selectedDate = selectedDate;
        for (int i = 0; i < days.size(); i++) {
            HorizontalDateSpinnerDayView dayView = days.valueAt(i);
            dayView.setDateSelected(dayView.dateIsEqual(selectedDate));
        }
    }

    public void setStartDate(LocalDate startDate) {
        // An argument equal to the stored start is already a first day, so normalising is skipped;
        // any other date is rounded down to the start of its week.
        if (this.startDate == null || !this.startDate.equals(startDate)) {
            this.startDate = firstDayOfWeek(startDate);
        }
        for (int i = 0; i < days.size(); i++) {
            int offset = days.keyAt(i);
            // With a Sunday start, offset 0 is that Sunday and offset 6 is the following Saturday.
            LocalDate dayDate = this.startDate.plusDays(offset);

            HorizontalDateSpinnerDayView dayView = days.valueAt(i);
            dayView.setDate(dayDate);
            // Without a DataSource no cell shows an event dot. setDataSource alone redraws
            // nothing, so the source is only consulted here.
            if (dataSource != null) {
                dayView.setHasEvents(dataSource.dateHasEvents(dayDate));
            } else {
                dayView.setHasEvents(false);
            }
        }
    }

    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;
        for (int i = 0; i < days.size(); i++) {
            HorizontalDateSpinnerDayView day = days.valueAt(i);
            day.setTimeZone(timeZone);
        }
    }
}
