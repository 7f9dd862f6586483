/*
 * Builds the accessory's event list from the local NotificationDbHelper only. onCreate loads the
 * days that have events and pushes a first range. Each reloadEvents reads the range on top of
 * fetchIntervals, merges that batch into allEvents and appends its filtered part to
 * displayedEvents for the NotificationAdapter. Date taps and the this-week button clear everything
 * and push a fresh range, while bottom pulls push an older range on top and add to what is shown.
 * The filter spinner refilters allEvents, and updateCalendarRange rebuilds the calendar as whole
 * weeks around the stored timestamps.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.datepicker.CalendarDay;
import com.quavofen.ndconnect.datepicker.NxCalendarView;
import com.quavofen.ndconnect.datepicker.OnDateClickListener;
import com.quavofen.ndconnect.util.AnimationHelper;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.IntervalRange;
import com.quavofen.ndconnect.util.NdLog;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Lists one accessory's stored events newest first, with a date panel, a marked/all filter, and a
 * pull from the bottom that loads older days. Fetch ranges are stacked: index 0 is the first,
 * newest range, and the top is the oldest one loaded.
 */
public class ThermoEventsFragment extends Fragment implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        OnDateClickListener,
        ItemActionListener, SwipyRefreshLayout.OnRefreshListener {
    final String logTag = "ThermoEventsFragment";
    private SwipyRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;

    private NotificationAdapter adapter;
    /**
     * 86,400,000 ms. It steps calendar days and marks the end of a day as one millisecond before
     * the next day start.
     */
    private final long dayMillis = 24 * 3600 * 1000L;
    /**
     * Calendar spans are padded to a multiple of this, and resetToToday uses it as the fetch
     * length.
     */
    private final int daysPerWeek = 7;

    private List<EventItem> allEvents; // 所有事件，進入此 fragment 就抓取, 用來在切換 filter 時直接篩選顯示.
    List<EventItem> displayedEvents; // 最終顯示的事件, 依據 filter 訊息由 allEvents 挑選.
    private List<EventItem> localEvents; // 由本地喚回的事件

    private NxCalendarView calendarView; // 提供全範圍的「由近而遠」事件列表
    TextView dateLabel;
    private TextView thisWeekButton;

    private TextView nameLabel;
    private TextView hostStateLabel;
    private Spinner filterSpinner;
    private final int filterMarked = 1; // 只顯示 marked
    private final int filterAll = 0; // 全部顯示
    private final int filterUnmarked = 1;

    private NotificationDbHelper eventStore; // 本地事件庫存取入口

    // date panel 顯示的日期格視
    SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d");

    private List<Long> markedDayStarts; // 存放指定裝置有事件紀錄之日期集合; epoch 之後的 day start time
    LinearLayout datePanel; // 由按下日期欄顯現的日期選單

    private String deviceName = "";
    private String accessoryId;
    private String gatewayId;
    private String pendingName = null;
    private String pendingInfo = null;
    private String statusText = null;
    private int lastErrorCode = -1;

    private Stack<Pair<Long, Long>> fetchIntervals = new Stack<Pair<Long, Long>>(); // 紀錄歷次由 local database 抓取的事件時間間隔, epoch 之後的毫秒,
    private List<CalendarDay> calendarDays = null; // 準備給 calendar view 的日期訊息

    private DeviceManager deviceManager;
    private AccessoryDeviceManager gatewayManager;
    private AccessoryEventManager eventPrefs;
    Activity activity;

    private List<Long> markedDays = null;
    private EventsHost eventsHost = null;
    /**
     * filterMode is compared directly with the spinner position, so entry 0 means all events and
     * entry 1 means marked events only.
     */
    private int filterMode = filterAll;
    /**
     * This is the day count for each fetch. A date tap sets it to 1, resetToToday sets it back to
     * 7, and bottom pulls reuse the current value.
     */
    private int rangeDays = 7; // 表示向過去抓資料(以天為單位)

    /**
     * Arguments in the bundle survive re-creation: the system rebuilds the fragment with the empty
     * constructor and reattaches this bundle.
     */
    public static ThermoEventsFragment newInstance(String accessoryId, String gatewayId) {
        Bundle args = new Bundle();
        args.putString("accessory", accessoryId);
        args.putString("gateway", gatewayId);

        ThermoEventsFragment fragment = new ThermoEventsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The system needs a public no-argument constructor to re-create the fragment.
     */
    public ThermoEventsFragment() {
        super();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Both keys are supplied only by newInstance, so the fragment must be created through it.
        accessoryId = getArguments().getString("accessory");
        gatewayId = getArguments().getString("gateway");

        // LinkedList keeps the front insertions done by mergeEvents cheap.
        allEvents = new LinkedList<>();
        displayedEvents = new LinkedList<>();

        eventStore = NotificationDbHelper.getInstance(getActivity());

        deviceManager = DeviceManager.getInstance(activity);
        gatewayManager = AccessoryDeviceManager.getInstance(activity);
        eventPrefs = AccessoryEventManager.getInstance(activity);

        // Marked days must be loaded before the first range is computed, because
        // computeFetchInterval widens the range using them.
        loadMarkedDays(); // read the days having notifications from db
        // This only pushes the first range. Nothing is read from the database until reloadEvents
        // runs.
        computeFetchInterval(System.currentTimeMillis(), rangeDays);

        // The adapter starts with displayedEvents. Code that later replaces that list must hand
        // the new list over with setItems.
        adapter = new NotificationAdapter(activity, displayedEvents, this);

        // The host is optional. Only an activity implementing EventsHost gets its status timer
        // stopped.
        if (getActivity() instanceof EventsHost)
            eventsHost = (EventsHost) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the root are not taken from the
        // container.
        View view = inflater.inflate(R.layout.fragment_event_list, null);

        // bindViews relies on deviceManager from onCreate to find the accessory and gateway names.
        bindViews(view);

        refreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        // Pulls in both directions go to onRefresh, which handles only the bottom one.
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SpacingItemDecoration(15));
        recyclerView.setAdapter(adapter);


        recyclerView.addOnScrollListener(new EventScrollListener(this));


        android.support.v7.widget.DefaultItemAnimator itemAnimator = new android.support.v7.widget.DefaultItemAnimator();
        // Insertions and removals animate for 700 ms, much slower than the default, so batches
        // loaded by a pull are visible as they arrive.
        itemAnimator.setAddDuration(700L);
        itemAnimator.setRemoveDuration(700L);
        recyclerView.setItemAnimator(itemAnimator);

        calendarView = (NxCalendarView) view.findViewById(R.id.nxCalendarView);

        emptyView = (TextView) view.findViewById(R.id.empty_view);

        // prepare calendar panel & date header
        datePanel = (LinearLayout) view.findViewById(R.id.ll_date_selector);
        datePanel.setOnClickListener(new DatePanelToggleListener(this));
        dateLabel = (TextView) view.findViewById(R.id.textviewDate);
        // The label both shows the top range's end date and toggles the date panel in onClick.
        dateLabel.setOnClickListener(this);
        // 日期以 fetch interval 來定
        dateLabel.setText(dateFormat.format(new Date(currentFetchEnd())));

        thisWeekButton = (TextView) view.findViewById(R.id.textview_this_week);
        thisWeekButton.setOnClickListener(this);

        // setup event type filter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.filter_events, R.layout.spinner_event_filter);
        // The ArrayAdapter here is a local that hides the adapter field. The field still holds the
        // NotificationAdapter set on the RecyclerView.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner = (Spinner) view.findViewById(R.id.spinnerFilter);
        filterSpinner.setAdapter(adapter);
        filterSpinner.setOnItemSelectedListener(this);

        return view;
    }

    @Override
    public void onPause() {
        // Stores the id of the top displayed event, or -1 when the list is empty, under this
        // accessory.
        if (displayedEvents != null && displayedEvents.size() > 0) {
            eventPrefs.setLastEventKeyId(accessoryId, displayedEvents.get(0).id);
        } else {
            eventPrefs.setLastEventKeyId(accessoryId, -1L);
        }
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (eventsHost != null)
            eventsHost.stopStatusTimer();
    }

    // 由本地 database 取得此 fragment 主控裝置在指定時間範圍內的事件, 並將之註冊到 adapter 以供 UI 顯示
    public void reloadEvents() {
        // The order matters: loadLocalEvents fills localEvents, which refreshList then reads and
        // clears.
        loadLocalEvents();
        refreshList();
    }

    // 將本地 database 裡此 fragment 主控裝置在 fetchIntervals 的設定範圍內的事件取出
    private void loadLocalEvents() {
        // Used only for the debug line at the end.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm");
        // Reads the range on top of the stack, which is the one pushed last and so the oldest.
        long from = currentFetchInterval().first;
        long to = currentFetchInterval().second;

        // Earlier batches are not read again. The new batch is added to whatever allEvents and
        // displayedEvents already hold.
        localEvents = eventStore.getNotificationsByUuidAndTime(accessoryId, from, to);
        mergeEvents(localEvents); // 放到 allEvents 中作為一個緩衝.
        if (localEvents != null) {
            // The batch is filtered with the current mode. While the marked filter is on, only
            // bookmarked events are shown, yet allEvents still receives the whole batch for later
            // filter changes.
            List<EventItem> items = filterEvents(localEvents, filterMode);
            // 在 displayedEvents 中累積被篩選後的 local events
            displayedEvents.addAll(items);
            // Handing over the list again keeps the adapter in step after onItemSelected has
            // replaced displayedEvents with a new list.
            adapter.setItems(displayedEvents);
            // Sections are always built from the upper bound of the first range pushed, which is
            // the newest end.
            adapter.buildSections(fetchIntervals.get(0).second);
            adapter.notifyDataSetChanged(); // implicitly refresh recycler view
        }

        NdLog.logDebug(logTag, "loadLocalEvents(): size= " + displayedEvents.size() + "/" + localEvents.size() +
                ", interval=" + sdf.format( new Date(from)) + "-" +  sdf.format(new Date(to)));
    }

    /**
     * Adds a batch as one block: in front of allEvents if its first event is newer than the
     * current head, otherwise after the tail. Order inside the batch is kept and nothing is
     * deduplicated.
     */
    private void mergeEvents(List<EventItem> item) {
        // 原則上, 這個 event 會是將較新的事件放在 list 前端, 而較早的事件放在 list 後面
        if (item != null && item.size() > 0) {
            EventItem head = item.get(0);
            if (allEvents.size() > 0) {
                // 比較二個 list 的開頭時間, 以便決定它們在「時間序」中的先後
                if (head.timestamp > allEvents.get(0).timestamp) {
                    // Example: allEvents heads at 10:00. A batch whose head is at 12:00 goes to
                    // index 0 as a block; a batch head at 08:00, or exactly 10:00, is appended
                    // after the tail.
                    allEvents.addAll(0, item);
                } else {
                    allEvents.addAll(item);
                }
            } else {
                allEvents.addAll(item);
            }
        }
    }

    /*
        To present events of view desired based on user preference
     */
    private List<EventItem> filterEvents(List<EventItem> items, int mode) {
        // Always returns a new list. A null input gives an empty list, and any mode other than
        // filterMarked keeps every event.
        List<EventItem> result = new LinkedList<>();
        if (items != null) {
            for (EventItem e : items) {
                if (mode == filterMarked) {
                    if (e.bookmarked)
                        result.add(e);
                } else {
                    result.add(e);
                }
            }
            return result;
        } else
            return result;
    }

    /*
        The event list is modified:
     */
    private void refreshList() {
        // The calendar is recomputed first, then the list scrolls to the newest event of the batch
        // just loaded.
        updateCalendarRange();
        adapter.notifyDataSetChanged();

        // scroll to the first item
        if (localEvents != null && localEvents.size() > 0) {
            // Jumps to the section of the batch's first event, so after a bottom pull the view
            // lands on the older days just loaded.
            scrollToDate(localEvents.get(0).timestamp);
        }
        // Clearing does not touch allEvents or displayedEvents, because both took the elements
        // through addAll.
        localEvents.clear(); 	// for incoming use
    }

    // scrolls to the section holding the timestamp; false if there is none
    private boolean scrollToDate(long timestamp) {
        boolean status = false;
        // findSectionPosition gives -1 when no section holds that day. The list then stays where
        // it is.
        int sectionPosition = adapter.findSectionPosition(timestamp);
        if (sectionPosition != -1) {
            recyclerView.scrollToPosition(sectionPosition);
            status = true;
        }
        return status;
    }

    /*
        Look through the events getting their start/end boundary and mark the calendar view
     */
    private void updateCalendarRange() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm");
        loadMarkedDays();
        // The bounds come from every stored event of this accessory, not from the loaded ranges,
        // so the calendar covers all days in the database.
        long maxTime = eventStore.getLatestTimestamp(accessoryId);
        long minTime = eventStore.getEarliestTimestamp(accessoryId);
        NdLog.logDebug(logTag, "updateCalendarRange(): event from: " + sdf.format(new Date(minTime)) + " - " + sdf.format(new Date(maxTime)));

        // 找到整星期的 week start of minDate, and the week end of maxDate
        Calendar newestDate = Calendar.getInstance();
        newestDate.setTimeInMillis(maxTime);
        // Built from year, month and date alone, so it is local midnight of the newest event's
        // day.
        GregorianCalendar maxCal = new GregorianCalendar(newestDate.get(Calendar.YEAR), newestDate.get(Calendar.MONTH), newestDate.get(Calendar.DATE));
        // 利用 Gregorian calendar 來取得它的第二日零時整, 作為時間盒的_結束_時間
        maxCal.add(Calendar.DATE, 1);

        newestDate.setTimeInMillis(minTime);
        GregorianCalendar minCal = new GregorianCalendar(newestDate.get(Calendar.YEAR), newestDate.get(Calendar.MONTH), newestDate.get(Calendar.DATE));
        // Example: oldest event on the 10th and newest on the 19th. maxCal is the 20th at 00:00,
        // so the span is 10 days; 10 % 7 = 3, need = 4, minCal moves back to the 6th, and 14 days
        // from the 6th to the 19th are built.
        long maxMinusMin = maxCal.getTimeInMillis() - minCal.getTimeInMillis();
        // weeks is only logged.
        int weeks = (int) (maxMinusMin / dayMillis / daysPerWeek);
        // the took up device event duration days
        long used = Math.round(maxMinusMin / (double) dayMillis);
        // how much days should be added less than 7 to make up a week
        int need = (int) (used % daysPerWeek);
        // Math.round turns a span that is an hour short or long across a daylight-saving change
        // back into whole days. need stays 0 when the span already fills whole weeks.
        if (need != 0) {
            need = daysPerWeek - need;
        }
        minCal.add(Calendar.DATE, -need); // 找到日期邊界, last segment start
        NdLog.logDebug(logTag, "updateCalendarRange():" + weeks + "/" + used + "/" +need);
        // 必須提給 calendarview 完整都有資料的星期才行
        long start = minCal.getTimeInMillis();
        long end = maxCal.getTimeInMillis();
        // used + need is always a multiple of 7, so the calendar receives whole weeks only.
        int items = (int) (used + need);
        long step = dayMillis;

        NdLog.logDebug(logTag, "updateCalendarRange():" + sdf.format(new Date(minCal.getTimeInMillis())) + " - " + sdf.format(new Date(maxCal.getTimeInMillis())));
        calendarDays = new LinkedList<>(); // 作為 calendar view 的 data set
        // minCal itself advances one day per entry, from the padded start to the newest event day.
        for (int index = 0; index < items; index++) {
            long check = minCal.getTimeInMillis();
            minCal.add(Calendar.DATE, 1);
            // This is an exact millisecond match: check is a local day start, like the entries
            // of markedDayStarts.
            boolean hasEvent = markedDayStarts.contains(check);
            // checked is false for every day while markedDays is null.
            boolean checked = (null == markedDays || !markedDays.contains(check)) ? false : true;
            if (filterMode == filterMarked) {
                // With the marked filter, a day shows as having events only if it is also checked.
                hasEvent = hasEvent && checked;
            }
            CalendarDay day = new CalendarDay(check, hasEvent, checked); // the data: fill if any event in this day
            // Each day is inserted at the front, so calendarDays runs newest first.
            calendarDays.add(0, day);
        }

        // tie markedDays with calendar view
        if (null != calendarView) {
            // Before onCreateView the calendar view is null, so only calendarDays is rebuilt.
            calendarView.setCalendarDataset(calendarDays);
            calendarView.updateView();
            calendarView.setOnItemClickListener(this);
        }
    }

    private void loadMarkedDays() {
        // The list is fetched again on each call, so both the fetch ranges and the calendar
        // reflect the current database contents.
        markedDayStarts = eventStore.getDailyCounts(accessoryId);
    }

    /**
     * Pushes and returns a range that covers the newest `days` days with events on or before
     * `timestamp`. markedDayStarts is read as newest first. Example: days = 3 with starts [d10,
     * d8, d5, d3] and a timestamp on d9 gives i = 1, so the range runs from the start of d3 to the
     * last millisecond of d8.
     */
    private Pair<Long, Long> computeFetchInterval(long timestamp, int days) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm");
        NdLog.logDebug(logTag, "updateFetchLocalDataInterval(): end time= " + sdf.format( new Date(timestamp)));

        // IntervalRange ranger to collect the recent days of events from local database for later view list
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(timestamp);
        IntervalRange range = new IntervalRange(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), days);
        Pair<Long, Long> suggestedInterval = new Pair<> (range.getRange().start, range.getRange().end);
        long start = suggestedInterval.first;
        long end = suggestedInterval.second;

        if (markedDayStarts != null) {
            // 在 markedDays 中紀錄的時段挑選出始, 尾一段 days 範圍的時段
            for (int i = 0; i < markedDayStarts.size(); i++) {
                // Entries after timestamp are newer days and are skipped. The first entry at or
                // before it is the newest event day that counts.
                if (markedDayStarts.get(i) <= timestamp) {
                    // When fewer than `days` entries remain, the index falls back to the last,
                    // oldest entry.
                    int index = (days - 1 + i) < markedDayStarts.size() ?
                            days - 1 + i :
                            markedDayStarts.size() -1;
                    // The range thus holds `days` days that have events, not `days` calendar days,
                    // and gaps between event days are spanned.
                    start = markedDayStarts.get(index);
                    // Subtracting 1 makes the end inclusive: it is the last millisecond of that
                    // day.
                    end = markedDayStarts.get(i) + dayMillis - 1; // the end of entire day
                    break;
                }
            }
            // The result is never narrower than the IntervalRange span, because min and max are
            // taken against it.
            long builtEnd = Math.max(end, range.getRange().end);
            // When no event day lies at or before timestamp, start and end keep the IntervalRange
            // values and the pushed range is that span alone.
            long builtStart = Math.min(start, range.getRange().start);
            suggestedInterval = new Pair<>(builtStart, builtEnd);
        }
        // Every call pushes, so the stack grows. resetFetchInterval and resetToToday clear it
        // first when starting over.
        fetchIntervals.push(suggestedInterval);
        NdLog.logDebug("ThermoEventsFragment", "updateFetchLocalDataInterval(): " +
                sdf.format(new Date(suggestedInterval.first)) + " - " + sdf.format(new Date(suggestedInterval.second)));
        return suggestedInterval;
    }

    private Pair<Long, Long> currentFetchInterval() {
        // java.util.Stack.peek throws EmptyStackException when no range has been pushed.
        return fetchIntervals.peek();
    }

    /**
     * Replaces all ranges with a single one and keeps `days`, so later bottom pulls extend by the
     * same number of days.
     */
    private Pair<Long, Long> resetFetchInterval(long end, int days) {
        fetchIntervals.clear();
        rangeDays = days;
        return computeFetchInterval(end, days);
    }

    // 最近一次抓取範圍的上界
    private Long currentFetchEnd() {
        // Reads the top of the stack. After bottom pulls that is the oldest range, not the newest.
        return fetchIntervals.peek().second;
    }

    /*
        ItemActionListener interface
     */
    @Override
    public void onItemClick(int position) {
    }

    @Override
    public void onBookmarkClick(int position) {
    }

    // 當 calendar 中的 date 被點中時, 指定 list view 從指定日期的資料開始顯示
    @Override
    public void onDateSelected(long dayStart) {
        // left and right are only logged.
        long left = fetchIntervals.get(fetchIntervals.size() - 1).first; // oldest data fetched so far
        long right = fetchIntervals.get(0).second;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd HH:mm");
        NdLog.logDebug(logTag, "onCalendarItemClick(): " + sdf.format(new Date(dayStart)));
        NdLog.logDebug(logTag, "onCalendarItemClick(): " +
                sdf.format(new Date(left)) + " / " + sdf.format(new Date(right)));

        // The loaded lists are cleared before the reset, so the reload shows only the tapped
        // day's range.
        allEvents.clear();
        displayedEvents.clear();
        // With days = 1, the pushed range covers the tapped event day, widened to at least
        // IntervalRange's span. rangeDays becomes 1, so later bottom pulls step back one event day
        // at a time.
        resetFetchInterval(dayStart, 1);
        reloadEvents();
        // The panel is hidden only after the list has been reloaded for the new day.
        setDatePanelVisible(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textviewDate:
                // A visible panel is hidden; any other visibility shows it.
                boolean targetVisibility = (View.VISIBLE == datePanel.getVisibility()) ? false : true;
                setDatePanelVisible(targetVisibility);
                break;

            case R.id.textview_this_week:
                resetToToday();
                setDatePanelVisible(false);
                // resetToToday refills from the newest range, so the list returns to its first
                // item.
                recyclerView.scrollToPosition(0);
                break;
            default:
                break;
        }
    }
    /**
     * Hiding sets GONE only when the slide-up ends, in PanelHideListener, so the panel stays on
     * screen while it animates.
     */
    void setDatePanelVisible(boolean show) {
            if (show) {
                // VISIBLE is set before the slide-down so the panel is on screen while it moves
                // in.
                datePanel.setVisibility(View.VISIBLE);
                AnimationHelper.slideDown(activity, datePanel);
            } else {
                AnimationHelper.slideUp(activity, datePanel, new PanelHideListener(this));
            }
    }


    /*
        The filter spinner action is handled here:
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // An unchanged position does nothing. This covers the spinner reporting its initial
        // position 0, which equals the default filterMode.
        if (position != filterMode) {
            filterMode = position;
            // Refilters every loaded batch into a new list, which therefore has to be handed to
            // the adapter again.
            displayedEvents = filterEvents(allEvents, filterMode);
            adapter.setItems(displayedEvents);
            // As in loadLocalEvents, sections use the upper end of the newest range.
            adapter.buildSections(fetchIntervals.get(0).second);
            adapter.notifyDataSetChanged();
            // The calendar also depends on filterMode, so it is rebuilt after the list.
            updateCalendarRange(); // mark the days
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    public void onDataChanged() {
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // The spinner stops at once because the load below runs synchronously.
        refreshLayout.setRefreshing(false);
        if (SwipyRefreshLayoutDirection.TOP == direction) {
            // nothing is loaded for a pull from the top
        } else if (SwipyRefreshLayoutDirection.BOTTOM == direction) {
            // extend the fetch interval to older events and reload
            computeFetchInterval(fetchIntervals.peek().first - 1, rangeDays);
            reloadEvents();

        }
    }


    /**
     * Deletion happens only after the positive answer, inside DeleteAllEventsTask.
     */
    public void confirmDeleteAll() {
        // The title is empty. While the fragment is detached, getStringOrNull gives null for the
        // message and both button labels.
        String title = "";
        String message = getStringOrNull(R.string.delete_all_msg);
        DialogUtils.showConfirmDialog(activity, title, message, getStringOrNull(R.string.yes),
                getStringOrNull(R.string.cancel), new DeleteAllConfirmListener(this));
    }

    // deletes the displayed events and returns how many were removed
    final int countEvents() {
        // Each row is deleted by its id and the counts returned are summed. allEvents and
        // displayedEvents keep their items.
        int num = 0;
        for (EventItem e : displayedEvents) {
            num += eventStore.deleteNotificationById(e.id);
        }
        return num;
    }

    // establish basic properties
    private void bindViews(View view) {

        nameLabel = (TextView) view.findViewById(R.id.textview_name);
        hostStateLabel = (TextView) view.findViewById(R.id.textview_host_state);
        int index;
        // indexOfDevice gives -1 for an accessory that is not associated, and the info block is
        // then hidden.
        index = deviceManager.indexOfDevice(accessoryId);
        if (index != -1) {
            deviceName = DeviceManager.associatedList.get(index).device.name;
            nameLabel.setText(deviceName);
        } else {
            LinearLayout ll_info = (LinearLayout) view.findViewById(R.id.accessory_info);
            ll_info.setVisibility(View.GONE);
        }

        // For an unknown gateway, the state label keeps the text from the layout.
        index = deviceManager.indexOfDevice(gatewayId);
        if (index != -1) {
            // The gateway counts as connected when it is reachable on the LAN or remotely.
            String prompt = (DeviceManager.associatedList.get(index).device.isLocalReachable() || DeviceManager.associatedList.get(index).device.isRemote()) ?
                    getStringOrNull(R.string.cam_connected) :
                    getStringOrNull(R.string.cam_disconnected);
            hostStateLabel.setText(prompt);
        }
    }


    // 清除所有資料, 並重新載入最近一週
    final void resetToToday() {
        allEvents.clear();
        displayedEvents.clear();
        fetchIntervals.clear();
        // Unlike a date tap, this anchors the range at the current time and restores the seven-day
        // step for later bottom pulls.
        rangeDays = daysPerWeek;
        computeFetchInterval(System.currentTimeMillis(), rangeDays);
        reloadEvents();
    }

    /**
     * Returns null while the fragment is detached, for example when a background task finishes
     * late, so callers must accept null text.
     */
    protected String getStringOrNull(int resId) {
        if (isAdded()) {
            return getString(resId);
        } else {
            NdLog.logDebug(logTag, "Fragment not attached to Activity");
            return null;
        }
    }

}
