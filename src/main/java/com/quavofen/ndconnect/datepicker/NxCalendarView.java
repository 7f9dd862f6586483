/*
 * Shows a strip of dates that pages backwards from today, seven days per page. loadWeek treats
 * dataset as newest first, and weekOffset counts how many of its days lie after the shown week.
 * loadWeek turns that offset into visibleItems in oldest-first order, and updateView pushes the
 * list to the CalendarAdapter and shows or hides the arrows. Arrow clicks and flings on the grid
 * both end in showPreviousWeek or showNextWeek, and a tap on an available day reports its
 * timestamp to the OnDateClickListener.
 */
package com.quavofen.ndconnect.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

/**
 * UI for calendar date selector
 *
 */
public class NxCalendarView extends RelativeLayout implements AdapterView.OnItemClickListener {

    private final String logTag = "NxCalendarView";

    private ImageView previousButton;
    private ImageView nextButton;
    private GridView dateGrid;
    private ViewSwitcher viewSwitcher;
    private CalendarAdapter adapter = null;
    private Context context;

    /**
     * Read by loadWeek and updateView, so it must not be null. The constructor fills it with today
     * and the six days before, all unavailable.
     */
    private List<CalendarDay> dataset = null;
    /**
     * The same list object is given to the adapter in updateView and indexed by onItemClick, so
     * grid positions and list indexes match. loadWeek replaces it with a new list each time it
     * runs.
     */
    private List<CalendarDay> visibleItems = null;
    private Calendar todayCalendar;
    private OnDateClickListener onDateClickListener = null;
    /**
     * Number of dataset entries skipped from the newest end. It only changes by plus or minus 7 or
     * is reset to 0, and 0 shows the newest week.
     */
    private int weekOffset = 0;
    private boolean hasNext = true;
    private boolean hasPrevious = false;

    private final int daysPerWeek = 7;

    public NxCalendarView(Context context) {
        this(context, null, 0);
    }

    public NxCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NxCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        adapter = new CalendarAdapter(this, context);

        View view = inflateView(context);
        dateGrid = (GridView) view.findViewById(R.id.grid_date);
        dateGrid.setAdapter(adapter);

        // initCalendar must run after the adapter exists, and updateView after initCalendar,
        // because updateView reads dataset and visibleItems and the arrow views set up by
        // inflateView.
        initCalendar();
        updateView();
    }


    /**
     * Builds the widget layout, adds it as a child of this view, and wires the arrows, item clicks
     * and swipe detection. The constructor looks up the same grid again from the returned layout.
     */
    private RelativeLayout inflateView(Context context) {
        RelativeLayout rl = null;
        LayoutInflater inflater;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rl = (RelativeLayout) inflater.inflate(R.layout.widget_date_picker, null);

        GestureDetector gestureDetector = new GestureDetector(context, new SwipeGestureListener(NxCalendarView.this, context));
        viewSwitcher = (ViewSwitcher) rl.findViewById(R.id.calendar_switcher);
        previousButton = (ImageView) rl.findViewById(R.id.imageview_previous);
        nextButton = (ImageView) rl.findViewById(R.id.imageview_next);

        previousButton.setOnClickListener(new PreviousClickListener(NxCalendarView.this));

        nextButton.setOnClickListener(new NextClickListener(NxCalendarView.this));

        dateGrid = (GridView) rl.findViewById(R.id.grid_date);
        dateGrid.setOnItemClickListener(this);
        dateGrid.setOnTouchListener(new CalendarTouchListener(this, gestureDetector));

        NxCalendarView.this.addView(rl);

        return rl;
    }

    /**
     * set a listener for the date selector
     * @param onDateClickListener the listener for the event
     */
    public void setOnItemClickListener(OnDateClickListener onDateClickListener) {
        this.onDateClickListener = onDateClickListener;
    }

    /**
     * set the dataset for this calendar view
     * @param dataset the list of dates to be used
     */
    public void setCalendarDataset(List<CalendarDay> dataset) {
        this.dataset = dataset;

        // Resetting to 0 shows the newest week of the new dataset, and dataset must be non-null
        // because loadWeek reads its size. Only visibleItems is rebuilt here; the adapter and the
        // arrows pick it up on the next updateView call.
        weekOffset = 0;
        loadWeek(weekOffset);
    }

    private void initCalendar() {
        // Today at local midnight, built from year, month and day only so the time of day is
        // dropped. loadWeek clones it for its timezone and uses it as the fallback day.
        Calendar tempCalendar = new GregorianCalendar();
        todayCalendar = new GregorianCalendar(tempCalendar.get(Calendar.YEAR),
                tempCalendar.get(Calendar.MONTH),
                tempCalendar.get(Calendar.DAY_OF_MONTH));

        dataset = new ArrayList<CalendarDay>(7);

        for (int i = 0; i < 7; i++) {
            // Each day is stepped back on the calendar, so every entry starts at local midnight.
            Calendar dayCalendar = (Calendar) todayCalendar.clone();
            dayCalendar.add(Calendar.DAY_OF_MONTH, -i);
            long dateInLong = dayCalendar.getTimeInMillis();
            CalendarDay item = new CalendarDay(dateInLong, false, false);
            dataset.add(item);
        }

        loadWeek(weekOffset);
    }

    /**
     * Walks dataset indexes offset to offset+6 and inserts each day at the head of the list, so
     * the newest-first dataset appears oldest-first on screen. Past the end of dataset it makes
     * unavailable placeholder days, each one day before the current head. For example, with 10
     * days and offset 7 it takes indexes 7, 8 and 9, then adds four days before index 9's date.
     * With an empty dataset the first cell is today.
     */
    private List<CalendarDay> loadWeek(int offset) {
        visibleItems = new LinkedList<CalendarDay>();

        for (int i = 0; i < daysPerWeek; i++) {
            int index = offset + i;
            CalendarDay item = null;

            if (dataset.size() > index) {
                item = dataset.get(index);
                visibleItems.add(0, item);
            } else {
                if (visibleItems.size() > 0) {
                    CalendarDay lastItem = visibleItems.get(0);
                    Calendar dayCalendar = (Calendar) todayCalendar.clone();
                    dayCalendar.setTimeInMillis(lastItem.getTimestamp());
                    dayCalendar.add(Calendar.DAY_OF_MONTH, -1);
                    item = new CalendarDay(dayCalendar.getTimeInMillis(), false, false);
                } else {
                    item = new CalendarDay(todayCalendar.getTimeInMillis(), false, false);
                }
                visibleItems.add(0, item);
            }
        }

        return visibleItems;
    }

    /**
     * update this calendar view
     */
    public void updateView() {
        // Older weeks exist while days remain beyond the shown seven. With 10 days, offset 0 gives
        // 7 < 10, so the previous arrow shows; offset 7 gives 14 < 10, which is false. Newer weeks
        // exist whenever the offset is above 0.
        hasPrevious = (weekOffset + daysPerWeek < dataset.size());
        hasNext = (weekOffset == 0) ? false : true;

        adapter.setItems(visibleItems);
        adapter.notifyDataSetChanged();

        setPreviousEnabled(hasPrevious);
        setNextEnabled(hasNext);
    }

    /**
     * get the calendar view to show the week right before the shown week
     */
    protected void showPreviousWeek() {
        // The flags from the last updateView guard both the arrows and the flings, so paging stops
        // at the newest week and at the week holding the oldest dataset day.
        if (!hasPrevious)
            return;

        viewSwitcher.setInAnimation(context, R.anim.in_from_left);
        viewSwitcher.setOutAnimation(context, R.anim.out_to_right);
        viewSwitcher.showPrevious();

        // Going back in time raises the offset by one week. loadWeek and then updateView rebuild
        // the list and the arrows once the switcher animation has started.
        weekOffset += daysPerWeek;
        loadWeek(weekOffset);
        updateView();
    }

    /**
     * get the calendar view to show the week right after the shown week
     */
    protected void showNextWeek() {
        if (!hasNext)
            return;

        viewSwitcher.setInAnimation(context, R.anim.in_from_right);
        viewSwitcher.setOutAnimation(context, R.anim.out_to_left);
        viewSwitcher.showNext();

        // Moving forward lowers the offset by seven. The hasNext check keeps it from going below
        // 0.
        weekOffset -= daysPerWeek;
        loadWeek(weekOffset);
        updateView();
    }

    protected void setPreviousEnabled(boolean next) {
        // Hidden arrows are INVISIBLE rather than GONE, so they keep their space and the layout
        // does not shift.
        int visibility = next ? View.VISIBLE : View.INVISIBLE;

        previousButton.setEnabled(next);
        previousButton.setVisibility(visibility);
    }

    protected void setNextEnabled(boolean next) {
        int visibility = next ? View.VISIBLE : View.INVISIBLE;

        nextButton.setEnabled(next);
        nextButton.setVisibility(visibility);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {
        NdLog.logDebug(logTag, "onItemClick(): pos=" + position);

        // position indexes visibleItems, the list the adapter is showing. Placeholder days from
        // loadWeek are unavailable, so they never reach the listener.
        CalendarDay item = (CalendarDay) visibleItems.get(position);
        if (item.isAvailable() && onDateClickListener != null) {
            NdLog.logDebug(logTag, "onCalendarItemClick():" + position);
            onDateClickListener.onDateSelected(item.timestamp);
        }
    }

}
