/*
 * Draws one day cell: its day-of-month number, its short weekday name, a circle behind the number,
 * and a dot when the day has events. Each setter stores its value and redraws everything through
 * updateViews, so the setters may be called in any order. A tap reports the cell's date, which may
 * be null, to the registered listener.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.innovattic.font.TypefaceManager;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalDateSpinnerDayView extends RelativeLayout implements View.OnClickListener {

    private LocalDate date;
    private boolean hasEvents;
    private OnDateClickedListener mListener;
    private boolean selected;
    private CircleView eventDot;
    private CircleView selectionBackground;
    private TextView dateLabel;
    private TextView weekdayLabel;
    /**
     * The zone is used both to format the labels and to decide which date counts as today.
     */
    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();

    public HorizontalDateSpinnerDayView(Context context) {
        this(context, null);
    }

    public HorizontalDateSpinnerDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDateSpinnerDayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.horizontal_spinner_day_view, this, true);
        dateLabel = (TextView) findViewById(R.id.day_view_date);
        eventDot = (CircleView) findViewById(R.id.day_view_event_dot);
        selectionBackground = (CircleView) findViewById(R.id.day_view_selection);
        weekdayLabel = (TextView) findViewById(R.id.day_view_weekday);
        setOnClickListener(this);
        // Taps on the cell play no click sound.
        setSoundEffectsEnabled(false);
    }

    /**
     * The comparison is null-safe: two nulls count as equal, and a null against a date counts as
     * unequal.
     */
    public boolean dateIsEqual(LocalDate other) {
        if (date != null) {
            return other != null && date.isEqual(other);
        }
        return other == null;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
        updateViews();
    }

    public boolean hasEvents() {
        return hasEvents;
    }

    public boolean isDateSelected() {
        return selected;
    }

    public void setDateSelected(boolean selected) {
        this.selected = selected;
        updateViews();
    }

    /**
     * The stored date is sent as it is, which is null when no date has been set.
     */
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onDateClicked(date);
        }
    }

    public void setHasEvents(boolean hasEvents) {
        this.hasEvents = hasEvents;
        updateViews();
    }

    public void setOnDateClickedListener(OnDateClickedListener listener) {
        mListener = listener;
    }

    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;
        updateViews();
    }

    private void updateViews() {
        // A cell without a date shows empty labels and hides both the circle and the event dot.
        if (date == null) {
            dateLabel.setText("");
            weekdayLabel.setText("");
            selectionBackground.setVisibility(View.INVISIBLE);
            eventDot.setVisibility(View.INVISIBLE);
        } else {
            DateTime dateTime = date.toDateTimeAtStartOfDay(timeZone);
            dateLabel.setText(DateUtil.formatDateTime(dateTime, "d", timeZone));
            weekdayLabel.setText(DateUtil.formatDateTime(dateTime, "E", timeZone));
            // Selection takes priority over today: a selected day gets a black circle with bold
            // white text, today otherwise gets a light gray circle with bold black text, and any
            // other day gets plain black text with no circle.
            if (selected) {
                selectionBackground.setVisibility(View.VISIBLE);
                selectionBackground.setColor(PLUtil.getColor(android.R.color.black));
                dateLabel.setTextColor(PLUtil.getColor(android.R.color.white));
                dateLabel.setTypeface(TypefaceManager.getInstance().getTypeface("opensans", Typeface.BOLD));
            } else if (date.isEqual(LocalDate.now(timeZone))) {
                selectionBackground.setVisibility(View.VISIBLE);
                selectionBackground.setColor(PLUtil.getColor(R.color.pl_light_gray));
                dateLabel.setTextColor(PLUtil.getColor(android.R.color.black));
                dateLabel.setTypeface(TypefaceManager.getInstance().getTypeface("opensans", Typeface.BOLD));
            } else {
                selectionBackground.setVisibility(View.INVISIBLE);
                dateLabel.setTextColor(PLUtil.getColor(android.R.color.black));
                dateLabel.setTypeface(TypefaceManager.getInstance().getTypeface("opensans", Typeface.NORMAL));
            }
            // The dot depends only on hasEvents, whatever the selection.
            eventDot.setVisibility(hasEvents ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static interface OnDateClickedListener {
        void onDateClicked(LocalDate date);
    }
}
