/*
 * Shows a month strip and a week strip, each a seven-page ViewPager whose middle page stands for
 * currentDate, with every other page drawn relative to it by its distance from the middle, in
 * months or in weeks. Swiping either strip, tapping a day or double-tapping a month label all lead
 * to onDateClicked. That method replaces currentDate, redraws every live page through updateViews
 * and then tells the Delegate. After a swipe the pager is snapped back to the middle, so the seven
 * pages are enough however far the user travels. The time zone and the DataSource are handed on to
 * the week views, which ask the source which days have events.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.innovattic.font.FontTextView;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalDateSpinner extends RelativeLayout implements HorizontalDateSpinnerDayView.OnDateClickedListener {

    /**
     * Seven pages give three on either side of the centre, because integer division makes
     * MIDDLE_PAGE 3.
     */
    private static final int NUM_PAGES = 7;
    private static final int MIDDLE_PAGE = NUM_PAGES / 2;

    /**
     * Month labels and week views are keyed by pager position and hold only the pages that are
     * currently instantiated, because destroyItem removes entries; updateViews reaches only these
     * live pages.
     */
    private SparseArray<FontTextView> monthLabels = new SparseArray<FontTextView>();

    private ViewPager monthPager;
    private ViewPager weekPager;
    private LocalDate currentDate;
    private DataSource dataSource;
    private Delegate delegate;
    /**
     * This zone is shared with every week view, and setTimeZone pushes a new value to them.
     */
    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();
    private SparseArray<HorizontalSpinnerWeekView> weeks = new SparseArray<HorizontalSpinnerWeekView>();

    public HorizontalDateSpinner(Context context) {
        this(context, null);
    }

    public HorizontalDateSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDateSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // currentDate must be set before any page is created, because instantiateItem reads it
        // through updateMonthLabel and updateWeekView.
        currentDate = LocalDate.now(timeZone);
        LayoutInflater.from(context).inflate(R.layout.horizontal_date_spinner, this, true);

        monthPager = (ViewPager) findViewById(R.id.horizontal_date_spinner_month_pager);
        weekPager = (ViewPager) findViewById(R.id.horizontal_date_spinner_week_pager);

        MonthPagerAdapter monthAdapter = new MonthPagerAdapter();
        monthPager.setAdapter(monthAdapter);

        WeekPagerAdapter weekAdapter = new WeekPagerAdapter();
        weekPager.setAdapter(weekAdapter);

        // A limit of seven covers every page on either side of any position, so once pages are
        // created they stay instantiated and keep their entries in monthLabels and weeks.
        monthPager.setOffscreenPageLimit(NUM_PAGES);
        weekPager.setOffscreenPageLimit(NUM_PAGES);

        monthPager.setCurrentItem(MIDDLE_PAGE);
        weekPager.setCurrentItem(MIDDLE_PAGE);

        // The listeners are added after the initial centring, so that move never reaches them; the
        // flag tells each listener whether one page step means a month or a week.
        monthPager.addOnPageChangeListener(new PageChangeListener(true));
        weekPager.addOnPageChangeListener(new PageChangeListener(false));
    }

    public LocalDate getCurrentDate() {
        return currentDate;
    }

    /**
     * Every page is redrawn relative to the new date; the Delegate is not notified here, only in
     * onDateClicked.
     */
    public void setCurrentDate(LocalDate currentDate) {
        this.currentDate = currentDate;
        updateViews();
    }

    public void notifyDataSetChanged() {
        updateViews();
    }

    /**
     * This is called by the week views when a day is tapped, and by this class after a swipe or a
     * double tap; it updates the pages first and then notifies the Delegate.
     */
    public void onDateClicked(LocalDate date) {
        setCurrentDate(date);
        if (delegate != null) {
            delegate.onDateClicked(date);
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        updateViews();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The week views receive the zone directly, and setCurrentDate then redraws the month labels,
     * which read timeZone on each call.
     */
    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;
        for (int i = 0; i < weeks.size(); i++) {
            HorizontalSpinnerWeekView week = weeks.valueAt(i);
            week.setTimeZone(timeZone);
        }
        setCurrentDate(currentDate);
    }

    private void updateMonthLabel(TextView label, int page) {
        // Page 3 shows currentDate's month, page 1 the month two before it, and page 6 the month
        // three after it.
        int offset = page - MIDDLE_PAGE;
        DateTime dateTime = currentDate.plusMonths(offset).toDateTimeAtStartOfDay(timeZone);
        label.setText(DateUtil.formatDateTime(dateTime, "MMM yyyy", timeZone));
    }

    /**
     * Grey level grows with distance from the centred page. With MIDDLE_PAGE 3, an offset of 1
     * gives alpha 0.67 and channel 170; offsets of 1.5 or more give 255.
     */
    private void updateMonthLabelColors(int position, float positionOffset) {
        // The centre is the fractional pager position, so the colours fade smoothly while a swipe
        // is in progress; the label exactly at the centre gets alpha 0 and is drawn black.
        float center = position + positionOffset;
        for (int i = 0; i < monthLabels.size(); i++) {
            int page = monthLabels.keyAt(i);
            FontTextView label = monthLabels.valueAt(i);
            float offset = Math.abs(page - center);
            float alpha = 2.0f * offset / MIDDLE_PAGE;
            int channel = Math.min(255, (int)Math.floor(255.0f * alpha));
            label.setTextColor(Color.rgb(channel, channel, channel));
        }
    }

    private void updateViews() {
        for (int i = 0; i < monthLabels.size(); i++) {
            int position = monthLabels.keyAt(i);
            FontTextView label = monthLabels.valueAt(i);
            updateMonthLabel(label, position);
        }

        for (int i = 0; i < weeks.size(); i++) {
            int position = weeks.keyAt(i);
            HorizontalSpinnerWeekView week = weeks.valueAt(i);
            updateWeekView(week, position);
        }
    }

    private void updateWeekView(HorizontalSpinnerWeekView week, int page) {
        int offset = page - MIDDLE_PAGE;
        // The date is only shifted by whole weeks: the week view rounds weekStart down to its
        // first day, and setSelectedDate marks currentDate wherever it falls.
        LocalDate weekStart = currentDate.plusWeeks(offset);

        // setDataSource must come before setStartDate, because the week view reads the source only
        // while it assigns dates.
        week.setDataSource(dataSource);
        week.setStartDate(weekStart);
        week.setSelectedDate(currentDate);
    }

    private class MonthPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private long lastClick = 0;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            monthLabels.delete(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public float getPageWidth(int position) {
            return 1f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FontTextView label = (FontTextView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.horizontal_month_label, container, false);
            label.setOnClickListener(this);
            label.setSoundEffectsEnabled(false);
            updateMonthLabel(label, position);

            container.addView(label);
            monthLabels.put(position, label);
            return label;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onClick(View v) {
            long time = System.currentTimeMillis();
            // lastClick is shared by all month labels, and 0 means there was no earlier click.
            // Taps at 1000 and 1400 ms are 400 apart, so the second tap jumps to today; a third
            // tap within 500 ms of the second fires again.
            if (lastClick != 0L && (time - lastClick) <= 500L) {
                LocalDate today = LocalDate.now(timeZone);
                onDateClicked(today);
            }
            lastClick = time;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private boolean mMonths;
        private boolean mSettling = false;

        PageChangeListener(boolean months) {
            mMonths = months;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mMonths) {
                updateMonthLabelColors(position, positionOffset);
            }
            // mSettling is true only while the pager reports SCROLL_STATE_SETTLING, and a pixel
            // offset of zero means the pager has landed on a page.
            if (mSettling && positionOffsetPixels == 0) {
                ViewPager p = mMonths ? monthPager : weekPager;
                int offset = p.getCurrentItem() - MIDDLE_PAGE;
                // For example, swiping the week strip one page forward lands on page 4, which is
                // offset 1, so currentDate moves one week on. updateViews then redraws page 3 with
                // that week, and the jump back to page 3 without animation shows the same content.
                if (offset != 0) {
                    LocalDate date = mMonths ? currentDate.plusMonths(offset) : currentDate.plusWeeks(offset);
                    onDateClicked(date);
                    p.setCurrentItem(MIDDLE_PAGE, false);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrollStateChanged(int state) {
            // Any other state, such as idle or dragging, clears the flag.
            mSettling = state == ViewPager.SCROLL_STATE_SETTLING;
        }
    }

    private class WeekPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            weeks.delete(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            HorizontalSpinnerWeekView weekView = (HorizontalSpinnerWeekView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.horizontal_week_view, container, false);
            // Day taps go from each day view straight to this spinner's onDateClicked, through the
            // listener that the week view passes on.
            weekView.setOnDateClickedListener(HorizontalDateSpinner.this);
            weekView.setTimeZone(timeZone);
            // The content is set before the view is added to the container, so the week view only
            // stores these values until onAttachedToWindow applies them.
            updateWeekView(weekView, position);

            container.addView(weekView);
            weeks.put(position, weekView);
            return weekView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * The delegate is notified with each new date after the views have been updated.
     */
    public static interface Delegate {
        public void onDateClicked(LocalDate date);
    }

    /**
     * The week views ask this for each day they show, to decide whether to draw an event dot.
     */
    public static interface DataSource {
        public boolean dateHasEvents(LocalDate date);
    }
}
