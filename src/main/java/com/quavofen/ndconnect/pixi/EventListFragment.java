/*
 * Shows the events of one accessory device, identified by uuid and attached to the gateway
 * identified by uid. Events come from the notification database one time interval at a time, while
 * background tasks download the gateway's video recording lists so that videos, thumbnails and
 * bookmark states can be attached to events. Intervals are kept on a stack: index 0 is the newest,
 * a pull at the bottom pushes the next older one, and a pull at the top extends the newest one up
 * to now. allEvents caches every loaded event newest first, eventList is the filtered view the
 * adapter draws, and eventVideoMap links event msgIds to their videos. The calendar and week
 * header are rebuilt from daily event counts and bookmarked days. Live events arrive over EventBus
 * only between onResume and onPause, and downloads start only after setDeviceStreamInfo has stored
 * connection info for uid.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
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
import com.quavofen.ndconnect.command.SortOrder;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.datepicker.CalendarDay;
import com.quavofen.ndconnect.datepicker.NxCalendarView;
import com.quavofen.ndconnect.datepicker.OnDateClickListener;
import com.quavofen.ndconnect.jsonparser.RecordingListJsonParser;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.TaskHandle;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.provider.VideoRecordingClass;
import com.quavofen.ndconnect.util.AnimationHelper;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.IntervalRange;
import com.quavofen.ndconnect.util.NdLog;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;

/**
 * Acts as the click, spinner, date, item-action and pull-refresh listener for its own views, so
 * every UI callback lands in this one object and works on the shared lists below.
 */
public class EventListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnDateClickListener, ItemActionListener, SwipyRefreshLayout.OnRefreshListener {

    final String TAG = EventListFragment.class.getSimpleName();

    /**
     * Turns a midnight-to-midnight span into a day count in updateCalendarRange; the result is
     * rounded there, so a 23-hour or 25-hour day still counts as one day (23/24 ≈ 0.96 rounds to
     * 1).
     */
    private static final long MILLIS_PER_DAY    = 24*60*60*1000L;
    /**
     * Default span of one interval; onRefresh only fetches while the span is not SPAN_DAY, which
     * setDisplayInterval sets when a single calendar day is picked.
     */
    private static final int SPAN_WEEK          = 7;
    private static final int SPAN_DAY           = 1;

    private final int NO_POSITION               = -1;
    private final long NO_TIME                  = 0;
    private final long ONE_MILLI                = 1L;
    /**
     * The newest download window always ends this many milliseconds before now, so when the stored
     * sync end lies within the last 30 s the computed start is not before the end and no download
     * starts.
     */
    private final int TOP_REFRESH_GUARD_MS      = 30000;

    /**
     * Posted to handler by addEvent, removeEvents and applyVideoBookmark respectively, so list
     * changes reach the adapter through the message queue rather than directly from the caller.
     */
    private final int MSG_ADD_EVENT             = 11;
    private final int MSG_REMOVE_EVENT          = 12;
    private final int MSG_SYNC_VIDEO            = 13;

    /**
     * Matches the spinner position stored in filterIndex; filterDataset keeps video-less events
     * only for FILTER_ALL and bookmarked-video events for FILTER_BOOKMARKED.
     */
    private final int FILTER_ALL                = 0;
    private final int FILTER_BOOKMARKED         = 1;

    Activity activity;

    private DeviceManager cameraManager;
    AccessoryDeviceManager deviceManager;
    private AccessoryEventManager syncStore;
    NotificationDbHelper eventDatabase;

    // list related
    String uuid;
    String uid;

    /**
     * Kept newest first: appendEvents adds whole blocks at the head or tail and insertEventSorted
     * places single events by timestamp.
     */
    List<EventItem> allEvents;                  // cache used to avoid reloading from Database
    /**
     * The adapter holds this list by reference; onItemSelected replaces it with a new filtered
     * list and hands that to the adapter again, so any change here must reach
     * eventAdapter.setItems too.
     */
    List<EventItem> eventList;                  // displayed event list
    /**
     * Events of the last interval loaded by loadLocalEvents; refreshEventList scrolls to its first
     * entry and then clears it together with partVideos.
     */
    List<EventItem> partEvents;

    /**
     * Keyed by the event's msgId, not its database row id; when several videos list the same
     * msgId, updateEventVideoMapping keeps the one with the larger video_id.
     */
    LongSparseArray<RecordingListJsonParser.RecordingVideo> eventVideoMap;  // map: key = associated event id

    /**
     * Pairs of start and end in milliseconds. The first push is the newest interval and stays at
     * index 0, while peek() returns the oldest one pushed by bottom pulls, which is why code reads
     * both get(0) and peek().
     */
    Stack<Pair<Long, Long>> fetchIntervals;

    // view and adapter objects
    NotificationAdapter eventAdapter;
    SwipyRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView emptyView;

    LinearLayout dateSelectorLayout;

    // calendar view widget
    TextView dateText;      // header date text
    private NxCalendarView calendarView;

    private TextView thisWeekText;
    private TextView[] weekDateTexts    = new TextView[7];
    private TextView[] weekDayTexts     = new TextView[7];

    private TextView nameText;
    private TextView hostStateText;

    private Spinner filterSpinner;
    /**
     * Starts at 0, so a first spinner callback for position 0 is ignored by onItemSelected and the
     * list keeps the dataset loaded with FILTER_ALL.
     */
    int filterIndex              = 0;

    // time related
    SimpleDateFormat dayFormat          = new SimpleDateFormat("E, MMM d");      // calendar item date format
    SimpleDateFormat dateTimeFormat     = new SimpleDateFormat("yyyy-M-dd HH:mm:ss");
    /**
     * Mirrors the interval last pushed or extended on fetchIntervals; it is written by
     * initFetchDataInterval, setDisplayInterval and onRefresh.
     */
    Pair<Long, Long> currentInterval;
    private IntervalRange dateRange     = new IntervalRange();

    private final boolean DEFAULT_FLAG  = false;
    /**
     * Either SPAN_WEEK or SPAN_DAY; it is also passed as the unit to computeFetchInterval when a
     * bottom pull adds the next older interval.
     */
    private int spanDays                = SPAN_WEEK;

    // camera related
    String ip                   = null;
    String port                 = null;
    private String authToken    = null;

    /**
     * Stays -1 when the gateway uid is not in the device list; downloadVideoList returns false
     * without downloading when this mode is 7.
     */
    private int cameraRecordingMode = -1;

    private String deviceName   = "";

    // server video list cached data
    List<RecordingListJsonParser.RecordingVideo> recordingVideos;
    /**
     * Videos of the last loaded interval as read from the database; downloadVideoList uses its
     * first and last entries as the newest and oldest local video when no sync interval is stored.
     */
    List<RecordingListJsonParser.RecordingVideo> partVideos;
    // helper for connection info: key = uid = gateway uid
    Map<String, ConnectionInfo> thumbnailInfoByUid  = new HashMap<>(5);

    // calendar data source
    private List<CalendarDay> calendarItems       = null;
    /**
     * Midnight timestamps in local time; the list may hold one day more than once when several
     * bookmarked videos fall on it, which does not affect the contains() lookups in
     * updateCalendarRange.
     */
    private List<Long> bookmarkedDays             = null;   // dates with bookmarked items, disregard filter mode
    /**
     * Day values from getDailyCounts; updateCalendarRange matches them by exact value against
     * local midnight timestamps, and computeFetchInterval walks them by index, taking the first
     * entry at or before a time as the start of a newest-first run.
     */
    private List<Long> eventDays                  = null;

    // event sync
    private PixiEntry syncInfo;
    /**
     * Event ids whose recording finished while downloadTask was running; downloadPendingUpdates
     * fetches them in one task and then empties the list.
     */
    private List<Long> pendingEventIds          = new ArrayList<>();

    // for video recording background tasks
    private FetchSingleRecordingTask updateVideoTask    = null;
    private GetVideoRecordingsTask downloadTask         = null;

    // to cope with events caused by individual item selection
    private RecordingCallback recordingCallback = null;

    /**
     * Receives the MSG_ADD_EVENT, MSG_REMOVE_EVENT and MSG_SYNC_VIDEO messages; it is created with
     * this fragment when the field is initialised.
     */
    private Handler handler = new ControlMessageHandler(this);

    public EventListFragment() {
    }

    /**
     * onCreate reads both keys from the arguments, so a fragment built with the plain constructor
     * has no arguments and getArguments() returns null there.
     */
    public static EventListFragment newInstance(String uuid, String uid) {
        EventListFragment fragment = new EventListFragment();
        Bundle args = new Bundle();
        args.putString("uuid", uuid);
        args.putString("uid", uid);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Adds a received notification of this device to the list.
     */
    public void onEvent(EventItem Notification) {
        // Delivered by EventBus while registered between onResume and onPause; events of other
        // devices on the bus are dropped by the uuid check.
        NdLog.logDebug(TAG, "onEvent(NotificationInfo): event msg_id=" + Notification.msgId);
        if (!Notification.uuid.equals(uuid)) {
            return;
        }

        addEvent(Notification);
    }

    /**
     * Updates the video of a finished video recording event of this camera.
     * @param eventVideoRecording
     */
    public void onEvent(TaskHandle eventVideoRecording) {
        // for video recording task
        NdLog.logDebug(TAG, "onEvent(EventVideoRecording): event id=" + eventVideoRecording.id + ", " + eventVideoRecording.status);

        // The task handle is mapped to its MQTT connection, and the connection's account must
        // equal this gateway's uid; unknown handles give a null account, which never equals uid,
        // so such events are dropped along with unfinished tasks.
        String handleId = eventVideoRecording.handle;
        MqttConnection connection = MqttClientManager.getInstance(activity).getConnection(handleId);
        String uid2 = connection != null ? connection.getAccount() : null;
        NdLog.logDebug(TAG, "onEvent():" + uid + " / " + uid2);
        if (!(eventVideoRecording.isDone()) || !(uid.equals(uid2))) {
            return;
        }

        // if no fetch task running, update immediately
        // else queue the event id
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            NdLog.logDebug(TAG, "onEvent():" + downloadTask.getStatus());
            pendingEventIds.add(eventVideoRecording.id);
        } else {
            updateVideo(eventVideoRecording.id);
        }
    }

    /**
     * The order of steps matters: loadEventDays must run before initFetchDataInterval because
     * computeFetchInterval widens the first interval using eventDays, and eventList must exist
     * before the adapter takes it. syncInfo is read once here for the uid from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        activity = getActivity();
        allEvents = new LinkedList<>();
        eventList = new LinkedList<>();
        eventVideoMap = new LongSparseArray<>();
        recordingVideos = new ArrayList<>();
        fetchIntervals = new Stack<>();

        // get list info 'uuid' and 'uid' from argument
        uuid = getArguments().getString("uuid");
        uid = getArguments().getString("uid");

        eventDatabase = NotificationDbHelper.getInstance(activity);
        cameraManager = DeviceManager.getInstance(activity);
        deviceManager = AccessoryDeviceManager.getInstance(activity);
        syncStore = AccessoryEventManager.getInstance(activity);

        eventDatabase = NotificationDbHelper.getInstance(getActivity());
        syncInfo = syncStore.getVideoSyncInfo(uid);

        loadEventDays();
        initFetchDataInterval(spanDays);

        // create list adapter
        eventAdapter = new NotificationAdapter(activity, eventList, this);
        eventAdapter.registerAdapterDataObserver(new DataObserver(this));

        int index = cameraManager.indexOfDevice(uid);
        if (index != -1) {
            cameraRecordingMode = DeviceManager.associatedList.get(index).device.mode;
        }

        // get callback from Activity
        if (getActivity() instanceof RecordingCallback) {
            recordingCallback = (RecordingCallback) getActivity();
        }
    }

    /**
     * Registering here and unregistering in onPause means onEvent handlers run only while the
     * fragment is in the foreground; events sent in between are not replayed by this code.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        // unregister from eventbus
        EventBus.getDefault().unregister(this);

        // Stores the row id of the first displayed event, which is the newest one after addEvent
        // prepends or a load fills the list; -1 is stored when nothing is shown.
        if (eventList != null && eventList.size() > 0) {
            syncStore.setLastEventKeyId(uuid, eventList.get(0).id);
        } else { // no event
            syncStore.setLastEventKeyId(uuid, -1L);
        }

        super.onPause();
    }

    /**
     * Only the single-video task is cancelled; a running downloadTask keeps going after the
     * fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // cancel the task
        if (updateVideoTask != null && updateVideoTask.getStatus() == AsyncTask.Status.RUNNING) {
            updateVideoTask.cancel(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindHeader needs cameraManager and uuid, which onCreate set before Android calls this
        // method.
        View view = inflater.inflate(R.layout.fragment_event_list, null);

        bindHeader(view);

        refreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // add spacing between items
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(15);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setAdapter(eventAdapter);
        recyclerView.addOnScrollListener(new DateScrollListener(this));

        // calendar view
        calendarView = (NxCalendarView) view.findViewById(R.id.nxCalendarView);

        // item animation durations
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(700L);
        itemAnimator.setRemoveDuration(700L);
        recyclerView.setItemAnimator(itemAnimator);

        // empty view
        emptyView = (TextView) view.findViewById(R.id.empty_view);

        // date selector
        dateSelectorLayout = (LinearLayout) view.findViewById(R.id.ll_date_selector);
        dateSelectorLayout.setOnClickListener(new VisibilityToggleListener(this));

        // week calendar view
        dateText = (TextView) view.findViewById(R.id.textviewDate);
        dateText.setOnClickListener(this);
        dateText.setText(dayFormat.format(new Date(getCurrentIntervalEnd())));

        thisWeekText = (TextView) view.findViewById(R.id.textview_this_week);
        thisWeekText.setOnClickListener(this);

        // Index 0 is the leftmost day column; onClick maps column 1 to six days back and column 7
        // to today's section.
        weekDayTexts[0] = (TextView) view.findViewById(R.id.textviewWeek1);
        weekDayTexts[1] = (TextView) view.findViewById(R.id.textviewWeek2);
        weekDayTexts[2] = (TextView) view.findViewById(R.id.textviewWeek3);
        weekDayTexts[3] = (TextView) view.findViewById(R.id.textviewWeek4);
        weekDayTexts[4] = (TextView) view.findViewById(R.id.textviewWeek5);
        weekDayTexts[5] = (TextView) view.findViewById(R.id.textviewWeek6);
        weekDayTexts[6] = (TextView) view.findViewById(R.id.textviewWeek7);

        weekDateTexts[0] = (TextView) view.findViewById(R.id.textviewDate1);
        weekDateTexts[1] = (TextView) view.findViewById(R.id.textviewDate2);
        weekDateTexts[2] = (TextView) view.findViewById(R.id.textviewDate3);
        weekDateTexts[3] = (TextView) view.findViewById(R.id.textviewDate4);
        weekDateTexts[4] = (TextView) view.findViewById(R.id.textviewDate5);
        weekDateTexts[5] = (TextView) view.findViewById(R.id.textviewDate6);
        weekDateTexts[6] = (TextView) view.findViewById(R.id.textviewDate7);

        weekDayTexts[0].setOnClickListener(this);
        weekDayTexts[1].setOnClickListener(this);
        weekDayTexts[2].setOnClickListener(this);
        weekDayTexts[3].setOnClickListener(this);
        weekDayTexts[4].setOnClickListener(this);
        weekDayTexts[5].setOnClickListener(this);
        weekDayTexts[6].setOnClickListener(this);

        weekDateTexts[0].setOnClickListener(this);
        weekDateTexts[1].setOnClickListener(this);
        weekDateTexts[2].setOnClickListener(this);
        weekDateTexts[3].setOnClickListener(this);
        weekDateTexts[4].setOnClickListener(this);
        weekDateTexts[5].setOnClickListener(this);
        weekDateTexts[6].setOnClickListener(this);

        // setup name and host state
        nameText = (TextView) view.findViewById(R.id.textview_name);
        hostStateText = (TextView) view.findViewById(R.id.textview_host_state);

        // The spinner entries come from R.array.filter_events, and their positions must line up
        // with FILTER_ALL and FILTER_BOOKMARKED.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.filter_events, R.layout.spinner_event_filter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        filterSpinner = (Spinner) view.findViewById(R.id.spinnerFilter);
        filterSpinner.setAdapter(adapter);
        filterSpinner.setOnItemSelectedListener(this);

        return view;
    }

    /**
     * Tells the host activity that no recording is selected each time the fragment is attached to
     * a new activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (recordingCallback != null) {
            recordingCallback.onSelectionCleared();
        }
    }

    /**
     * Clears every cached list so that adapters still holding the same references see them empty;
     * the lists themselves are kept.
     */
    @Override
    public void onDestroy() {
        if (allEvents != null) {
            allEvents.clear();
        }

        if (eventList != null) {
            eventList.clear();
        }

        if (partEvents != null) {
            partEvents.clear();
        }

        if (recordingVideos != null) {
            recordingVideos.clear();
        }

        if (partVideos != null) {
            partVideos.clear();
        }

        if (eventVideoMap != null) {
            eventVideoMap.clear();
        }

        super.onDestroy();
    }

    /**
     * When the fragment is not attached, getStringIfAttached returns null for the message and both
     * button labels, and those nulls are passed on to the dialog.
     */
    public void showDeleteAllDialog() {
        String title = "";
        String msg = getStringIfAttached(R.string.delete_all_msg);
        String positiveButton = getStringIfAttached(R.string.yes);
        String negativeButton = getStringIfAttached(R.string.cancel);

        DialogUtils.showDialog(activity, title, msg,
                positiveButton, negativeButton, new DeleteAllCallback(this));
    }

    /**
     * Deletes events of this device whose video is missing or not bookmarked and removes
     * them from the associated events of their videos.
     * @return number of deleted events
     */
    final int removeOrphanEvents() {
        // Only the database changes here: allEvents and eventList still hold the deleted events
        // until they are reloaded.
        SimpleDateFormat sdf1 = new SimpleDateFormat("MM/d kk:mm:ss");
        RecordingListJsonParser.RecordingVideo recordingVideo;
        List<RecordingListJsonParser.RecordingVideo> updatedVideos = new ArrayList<>();
        int N = 0;
        // Runs over every cached event of this device. An event whose msgId has no video row is
        // deleted outright. An event with a video may also be taken out of the association list of
        // the following video, and it is deleted only when its own video is not bookmarked.
        if ((allEvents != null)) {
            for (EventItem notification : allEvents) {
                if (!notification.uuid.equals(uuid)) {   // only query event for this device
                    continue;
                }
                if (notification.type.equals("22") || notification.type.equals("25")) {
                    recordingVideo = eventVideoMap.get(notification.msgId);
                    // No mapped video means the recording was already deleted, so the event row
                    // goes and the count N rises.
                    if (recordingVideo == null) {
                        // delete notification if video not found
                        eventDatabase.deleteNotificationById(notification.id);
                        N++;
                    } else { // video still in database
                        // event within 5 sec after the video end
                        if ((notification.timestamp - (recordingVideo.timestamp + recordingVideo.length)) < 5000) {
                            // check if next video holds an association to this event
                            int index = recordingVideos.indexOf(recordingVideo);
                            // Reached when the event time minus the video end is below 5000 ms,
                            // which includes events inside the video. Example: a video at 10000 ms
                            // lasting 20000 ms ends at 30000; an event at 33000 gives 3000 and
                            // reaches this check, one at 36000 gives 6000 and skips it. Only an
                            // unbookmarked next video in recordingVideos loses the id.
                            if (index < recordingVideos.size()-1) {
                                RecordingListJsonParser.RecordingVideo nextVideo = recordingVideos.get(index + 1);
                                if (!nextVideo.bookmark) {
                                    for (int j=0; j < nextVideo.associated_events.size(); j++) {
                                        if (nextVideo.associated_events.get(j) == notification.msgId) {
                                            nextVideo.associated_events.remove(j);
                                            if (!updatedVideos.contains(nextVideo)) {
                                                updatedVideos.add(nextVideo);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // A bookmarked video protects its events: they stay in the database and in
                        // its association list.
                        if (!recordingVideo.bookmark) {
                            eventDatabase.deleteNotificationById(notification.id);
                            N++;
                            // remove associated event
                            for (int i=0;i < recordingVideo.associated_events.size();i++) {
                                if (recordingVideo.associated_events.get(i) == notification.msgId) {
                                    recordingVideo.associated_events.remove(i);
                                    if (!updatedVideos.contains(recordingVideo)) {
                                        updatedVideos.add(recordingVideo);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Events of any other type go through the same video lookup, next-video
                    // unlinking and bookmark test as the two types above.
                    recordingVideo = eventVideoMap.get(notification.msgId);
                    if (recordingVideo == null) {
                        // delete notification if video not found
                        eventDatabase.deleteNotificationById(notification.id);
                        N++;
                    } else { // video still in database
                        if ((notification.timestamp - (recordingVideo.timestamp + recordingVideo.length)) < 5000) {
                            int index = recordingVideos.indexOf(recordingVideo);
                            if (index < recordingVideos.size()-1) {
                                RecordingListJsonParser.RecordingVideo nextVideo = recordingVideos.get(index + 1);
                                if (!nextVideo.bookmark) {
                                    for (int j=0; j < nextVideo.associated_events.size(); j++) {
                                        if (nextVideo.associated_events.get(j) == notification.msgId) {
                                            nextVideo.associated_events.remove(j);
                                            if (!updatedVideos.contains(nextVideo)) {
                                                updatedVideos.add(nextVideo);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (!recordingVideo.bookmark) {
                            eventDatabase.deleteNotificationById(notification.id);
                            N++;
                            // remove associated event
                            for (int i=0;i < recordingVideo.associated_events.size();i++) {
                                if (recordingVideo.associated_events.get(i) == notification.msgId) {
                                    recordingVideo.associated_events.remove(i);
                                    if (!updatedVideos.contains(recordingVideo)) {
                                        updatedVideos.add(recordingVideo);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // update database
            if (updatedVideos.size() > 0) {
                // Each changed video is written back once, because updatedVideos refuses
                // duplicates.
                for (RecordingListJsonParser.RecordingVideo recordingVideo2 : updatedVideos) {
                    // A video left with no associated events is deleted by its video id; otherwise
                    // its remaining ids are saved as a JSON array string in the associated column
                    // of its row.
                    if (recordingVideo2.associated_events.size() == 0) {
                        eventDatabase.deleteVideoByVid(uid, recordingVideo2.video_id);
                    }
                    else {
                        JSONArray associatedArray = new JSONArray();
                        for (int i=0;i < recordingVideo2.associated_events.size();i++) {
                            associatedArray.put(recordingVideo2.associated_events.get(i));
                        }
                        ContentValues values = new ContentValues();
                        values.put("_id", recordingVideo2._id);
                        values.put("associated", associatedArray.toString());

                        eventDatabase.updateVideo(values);
                    }
                }
            }

            // Only after deletions do the daily counts change, so the calendar source is reloaded
            // just then.
            if (N > 0) { // reload dates with events
                loadEventDays();
            }
        }

        return N;
    }

    /**
     * Collects every displayed event currently marked bookmarked and hands them to
     * EventBookmarkTask with DEFAULT_FLAG, which is false, as the new flag; nothing is started
     * when none are bookmarked.
     */
    public void updateSelectedBookmarks() {
        // unbookmark the selected items
        List<EventItem> selectedItems = new ArrayList<>();
        for (EventItem eventItem: eventList) {
            if (eventItem.bookmarked) {
                selectedItems.add(eventItem);
            }
        }
        if (selectedItems.size() > 0) {
            new EventBookmarkTask(this, selectedItems, DEFAULT_FLAG).execute();
        }
    }

    /**
     * Returns true only when the date selector was visible and a hide was started, and false when
     * there was nothing to collapse.
     */
    public boolean collapseCalendar() {
        boolean collapsed = false;
        if (isCalendarVisible()) {
            setCalendarVisible(false);
            collapsed = true;
        }

        return collapsed;
    }

    /**
     * Replaces uid as well, while syncInfo keeps the values read for the uid given at creation.
     * The stored connection info is what downloadVideoList and applyThumbnails look up by uid, and
     * they do nothing until it exists.
     */
    public void setDeviceStreamInfo(String uid, String ip, String port, String authToken) {
        this.uid    = uid;
        this.ip     = ip;
        this.port   = port;
        this.authToken = authToken;

        ConnectionInfo connectionInfo = new ConnectionInfo(this, ip, port, authToken);
        thumbnailInfoByUid.put(uid, connectionInfo);
    }

    // --------------------------------------------------
    // UI manipulation
    // --------------------------------------------------
    private void bindHeader(View view) {
        // setup name and host state
        nameText = (TextView) view.findViewById(R.id.textview_name);
        hostStateText = (TextView) view.findViewById(R.id.textview_host_state);

        // The accessory name is looked up by uuid in the device list; when the device is missing
        // the whole accessory info block is hidden instead.
        int index = cameraManager.indexOfDevice(uuid);
        if (index != -1) {
            deviceName = DeviceManager.associatedList.get(index).device.name;
            nameText.setText(deviceName);
        } else {
            // do not display UI
            LinearLayout accessoryInfo = (LinearLayout) view.findViewById(R.id.accessory_info);
            accessoryInfo.setVisibility(View.GONE);
        }

        // The gateway counts as connected when it is reachable locally or remotely; an unknown
        // gateway leaves the state text as in the layout.
        index = cameraManager.indexOfDevice(uid);
        if (index != -1) {
            String  stateText = (DeviceManager.associatedList.get(index).device.isLocalReachable() || DeviceManager.associatedList.get(index).device.isRemote())
                    ? getStringIfAttached(R.string.cam_connected)
                    : getStringIfAttached(R.string.cam_disconnected);
            hostStateText.setText(stateText);
        }
    }

    // --------------------------------------------------
    // Update UI
    // --------------------------------------------------
    public void removeEvents(long[] msgIds2) {
        // Matches the given values against row ids, not msgIds, and removes only the first event
        // with each id from both lists; ids that are not cached are ignored.
        if (msgIds2 != null) {

            for (long l : msgIds2) {
                // remove from dataset all
                for (int j = 0; j < allEvents.size(); j++) {
                    if (allEvents.get(j).id == l) {
                        EventItem notification = allEvents.get(j);
                        allEvents.remove(notification);
                        eventList.remove(notification);
                        break;
                    }
                }
            }
            handler.sendEmptyMessage(MSG_REMOVE_EVENT);
        }
    }

    /**
     * The event is put at the top of the displayed list whatever the current filter is, while
     * allEvents gets it at its time position.
     */
    public void addEvent(EventItem notination) {
        if (notination != null) {
            eventList.add(0, notination);
            insertEventSorted(notination);
            handler.sendEmptyMessage(MSG_ADD_EVENT);
        }
    }

    /**
     * Copies the video's bookmark state onto the first displayed event for each associated msgId.
     * The sync message is posted even when the recording is null.
     */
    public void applyVideoBookmark(VideoRecordingClass videoRecording) {
        if (videoRecording != null) {
            List<Long> associated = videoRecording.eventIds;
            for (int i = 0; i < associated.size(); i++) {
                for (int j=0;j < eventList.size();j++) {
                    if (eventList.get(j).msgId == associated.get(i)) {
                        eventList.get(j).bookmarked = videoRecording.bookmarked;
                        break;
                    }
                }
            }
        }
        handler.sendEmptyMessage(MSG_SYNC_VIDEO);
    }

    /**
     * Only events of type "25" or "22" with a mapped video are passed to the host; all other
     * clicks only log, and nothing happens without a host callback.
     */
    @Override
    public void onItemClick(int position) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("MM/d kk:mm:ss");
        if (recordingCallback != null) {
            RecordingListJsonParser.RecordingVideo recordingVideo = eventVideoMap.get(eventList.get(position).msgId);

            NdLog.logDebug(TAG, "onItemClick(): event = " + eventList.get(position).msgId + ", " + eventList.get(position).srvType + "|" + eventList.get(position).type + ", " + eventList.get(position).message);

            if (recordingVideo != null) {
                NdLog.logDebug(TAG, "onItemClick(): video id = " + recordingVideo.video_id + ", " + dateTimeFormat.format(new Date(recordingVideo.timestamp)) + ", events:" + recordingVideo.associated_events.toString());
                // play video only for motion or button events
                if (eventList.get(position).type.equals("25") || eventList.get(position).type.equals("22")) // motion
                    recordingCallback.onRecordingSelected(eventList.get(position), recordingVideo);
            }
        }
    }

    /**
     * The toggle runs only for type "22" or "25" events and only when the host activity implements
     * RecordingCallback; the task receives the negated current flag.
     */
    @Override
    public void onBookmarkClick(int position) {
        // long click to toggle bookmark status of motion or button event (sub type 22/25)
        if (eventList.get(position).type.equals("25") || eventList.get(position).type.equals("22")) {
            if (recordingCallback != null) {
                new EventBookmarkTask(this, eventList.get(position), ! eventList.get(position).bookmarked).execute();
            }
        }
    }

    // ----------------------------------------------------------
    // Spinner item selection handler
    // ----------------------------------------------------------
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Selecting the same position again does nothing. Otherwise the whole cache is filtered
        // anew, the adapter gets the new list, and sections are rebuilt from the end of the newest
        // interval at index 0.
        if (i != filterIndex) {
            filterIndex = i;
            eventList = filterDataset(allEvents, filterIndex);
            eventAdapter.setItems(eventList);
            eventAdapter.buildSections(fetchIntervals.get(0).second);
            eventAdapter.notifyDataSetChanged();

            refreshCalendarData();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    // ----------------------------------------------------------
    // Calendar UI handler
    // ----------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Day columns map to days back from today in reverse order: column 1 scrolls to day index
        // 6 and column 7 to index 0. The selector closes only when a section for that day exists.
        switch (view.getId()) {
            case R.id.textviewDate:
                setCalendarVisible(!isCalendarVisible());
                break;
            case R.id.textview_this_week:
                resetToThisWeek();
                setCalendarVisible(false);
                recyclerView.scrollToPosition(0);
                break;
            case R.id.textviewWeek1:
            case R.id.textviewDate1:
                if (scrollToDayIndex(6)) {
                    setCalendarVisible(false);
                }
                break;
            case R.id.textviewWeek2:
            case R.id.textviewDate2:
                if (scrollToDayIndex(5)) {
                    setCalendarVisible(false);
            }
                break;
            case R.id.textviewWeek3:
            case R.id.textviewDate3:
                if (scrollToDayIndex(4)) {
                    setCalendarVisible(false);
                }
                break;
            case R.id.textviewWeek4:
            case R.id.textviewDate4:
                if (scrollToDayIndex(3)) {
                    setCalendarVisible(false);
                }
                break;
            case R.id.textviewWeek5:
            case R.id.textviewDate5:
                if (scrollToDayIndex(2)) {
                    setCalendarVisible(false);
                }
                break;
            case R.id.textviewWeek6:
            case R.id.textviewDate6:
                if (scrollToDayIndex(1)) {
                    setCalendarVisible(false);
                }
                break;
            case R.id.textviewWeek7:
            case R.id.textviewDate7:
                if (scrollToDayIndex(0)) {
                    setCalendarVisible(false);
                }
                break;
        }
    }

    /**
     * A picked date clears the event and video caches and replaces the interval stack with one
     * single-day interval, which also disables pull refresh; eventVideoMap is not cleared here,
     * unlike in resetToThisWeek.
     */
    @Override
    public void onDateSelected(long value) {
        NdLog.logDebug(TAG, "onCalendarItemClick(): " + dateTimeFormat.format(new Date(value)));
        // Caches are emptied before fetching so that loadLocalEvents and appendEvents start from
        // empty lists.
        allEvents.clear();
        eventList.clear();
        recordingVideos.clear();
        setDisplayInterval(value, 1);
        fetchCurrentInterval();
        setCalendarVisible(false);
    }

    /**
     * True when the list is null or has no items.
     */
    public boolean isEventListEmpty() {
        return (eventList == null || eventList.size() <= 0);
    }

    /**
     * Showing sets VISIBLE before sliding down so the animation has a visible view; hiding leaves
     * the final state to HideAnimationListener after the slide up.
     */
    void setCalendarVisible(boolean visible) {
        if (visible) {
            dateSelectorLayout.setVisibility(View.VISIBLE);
            AnimationHelper.slideDown(activity, dateSelectorLayout);
        } else {
            AnimationHelper.slideUp(activity, dateSelectorLayout, new HideAnimationListener(this));
        }
    }

    private boolean isCalendarVisible() {
        return (dateSelectorLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Reloads dates with events and bookmarks and rebuilds the calendar.
     */
    final void refreshCalendarData() {
        loadEventDays();
        loadBookmarkedDays();
        updateCalendarRange();
    }

    /**
     * Must follow loadLocalEvents, because it reads and then clears the partEvents and partVideos
     * that the load set.
     */
    final void refreshEventList() {
        // update calendar data
        refreshCalendarData();
        applyThumbnails();

        eventAdapter.notifyDataSetChanged();
        // scroll to first notification in current interval
        if ((partEvents != null) && partEvents.size() > 0) {
            scrollToTime(partEvents.get(0).timestamp);
        }
        partEvents.clear();
        partVideos.clear();
    }

    /**
     * Perform scroll to the i-th interval from now.
     * @param days4Scroll number of days to scroll to
     * @return True if successfully scrolled to that interval.
     */
    private boolean scrollToDayIndex(int days4Scroll) {
        boolean scrolled = false;
        // getHeaderPosition returns -1 when there is no section for that day, in which case the
        // view does not move and false is returned.
        int position = eventAdapter.getHeaderPosition(days4Scroll);
        if (position != -1) {
            recyclerView.scrollToPosition(position);
            scrolled = true;
        }

        return scrolled;
    }

    /**
     * Scrolls toward the interval of specified time stamp (ms, UTC)
     * @param time stamp int milli seconds
     * @return  True if successfully scrolled to the specified interval.
     */
    private boolean scrollToTime(long time) {
        boolean scrolled = false;
        // findSectionPosition returns -1 when no section matches the time, in which case nothing
        // scrolls.
        int position = eventAdapter.findSectionPosition(time);
        if (position != -1) {
            recyclerView.scrollToPosition(position);
            scrolled = true;
        }

        return scrolled;
    }

    /**
     * Builds the calendar days from the latest event date back to the earliest one,
     * padded to full weeks.
     */
    private void updateCalendarRange() {
        // Both ends come from the database for this device and are cut to local midnight below, so
        // time of day does not change the day count.
        long lastest = eventDatabase.getLatestTimestamp(uuid);
        long earliest = eventDatabase.getEarliestTimestamp(uuid);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastest);

        GregorianCalendar latestGc = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Adding one day makes the latest day included: a range from a Monday to the Wednesday of
        // the next week runs from Monday midnight to the following Thursday midnight, which is 10
        // days.
        latestGc.add(Calendar.DATE, 1);

        calendar.setTimeInMillis(earliest);
        GregorianCalendar gc = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Rounding rather than truncating keeps the count right across daylight saving changes,
        // where a span may be an hour short of whole days.
        long days = Math.round((latestGc.getTimeInMillis() - gc.getTimeInMillis()) / (double) MILLIS_PER_DAY);
        // number of full weeks in between two days
        int weeks = (int) (days / 7);
        int offest = (int) (days % 7);
        // Pads the range back to whole weeks. With 10 days, 10 % 7 = 3, so the offset is 7 - 3 =
        // 4: the start moves back four days and dayCount becomes 14. A count that is already a
        // multiple of 7 gets no padding.
        if (offest != 0) {
            offest = 7-offest;
        }
        gc.add(Calendar.DATE, -offest);
        earliest = gc.getTimeInMillis();

        long dayCount = days + offest;

        NdLog.logDebug(TAG, "updateCalendarRange():" + dateTimeFormat.format(new Date(gc.getTimeInMillis())) + " - " + dateTimeFormat.format(new Date(latestGc.getTimeInMillis())));

        calendarItems = new LinkedList<>();

        // round up to one week
        for (int i = 0; i < dayCount; i++) {
            long currentMiliSeconds = gc.getTimeInMillis();
            gc.add(Calendar.DATE, 1);
            // Each gc value is a local midnight, so it matches eventDays and bookmarkedDays only
            // when those hold the same midnight values.
            boolean hasEvents = eventDays.contains(currentMiliSeconds);
            boolean bookmarked = false;

            if (bookmarkedDays != null && bookmarkedDays.contains(currentMiliSeconds)) {
                bookmarked = true;
            }

            // In bookmark mode a day shows events only when it also has a bookmarked video.
            if (filterIndex == FILTER_BOOKMARKED) {
                hasEvents = hasEvents & bookmarked;
            }

            CalendarDay item = new CalendarDay(currentMiliSeconds, hasEvents, bookmarked);
            // Inserting at the head while walking forward leaves calendarItems newest first.
            calendarItems.add(0, item);
        }

        if (calendarView != null) {
            calendarView.setCalendarDataset(calendarItems);
            calendarView.updateView();
            calendarView.setOnItemClickListener(this);
        }
    }

    /**
     * Load the dates with events of this device from database.
     */
    private void loadEventDays() {
        // Called from onCreate before the first interval is computed, and again after orphan
        // deletion and on every calendar refresh.
        eventDays = eventDatabase.getDailyCounts(uuid);
    }

    /**
     * Collects the dates of bookmarked videos that have an event of this device.
     */
    private void loadBookmarkedDays() {
        long currentMilliSeconds = System.currentTimeMillis();
        bookmarkedDays = new LinkedList<>();
        long timestamp;
        // Bookmarked videos are read for the whole gateway; the inner loop keeps only videos that
        // have an event of this device.
        List<RecordingListJsonParser.RecordingVideo> bookmarkedVideos = eventDatabase.getBookmarkedVideos(uid);

        Calendar calendar = Calendar.getInstance();
        GregorianCalendar gc;
        if (bookmarkedVideos != null) {
            for (RecordingListJsonParser.RecordingVideo recordingVideo : bookmarkedVideos) {
                List<Long> associatedIds = recordingVideo.associated_events;
                if (associatedIds != null) {
                    for (Long eventId : associatedIds) {
                        EventItem NotificationInfo = eventDatabase.getNotificationByMsgIdAndGatewayUid(eventId, uid);
                        // Events that are missing locally or belong to another device on the same
                        // gateway are passed over.
                        if ((NotificationInfo == null) || !NotificationInfo.uuid.equals(uuid)) {
                            // event of a different device
                            continue;
                        }
                        calendar.setTimeInMillis(recordingVideo.timestamp);
                        gc = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        // strip of time, leaving only date component
                        timestamp = gc.getTimeInMillis();
                        bookmarkedDays.add(timestamp);
                        // One matching event is enough: the video's day is added once and the
                        // remaining associated events are not looked up.
                        break;
                    }
                }
            }
        }
        long spendTime = System.currentTimeMillis() - currentMilliSeconds;
        NdLog.logDebug(TAG, "fetchDateWithBookmarked(): " + spendTime);
    }

    /**
     * Loads local events of the current interval and starts downloading its videos.
     */
    public void fetchCurrentInterval() {
        // bootstrap loading local data
        Pair<Long, Long> interval = fetchIntervals.peek();
        // The spinner is switched on before the local load and off right after starting the
        // download, so it does not stay on while the download task is still running.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
        loadLocalEvents(interval.first, interval.second);
        // bootstrap loading server data
        if (!downloadVideoList(interval.first, interval.second)) {
            refreshEventList();
        }
        // When no download starts, for example without connection info or with nothing left to
        // sync, the list, calendar and thumbnails are refreshed right here.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Reads events and videos of the interval for the whole gateway; filterDataset later drops
     * events of other devices.
     */
    private void loadLocalEvents(long start, long end) {
        NdLog.logDebug(TAG, "loadLocalEvents():" + dateTimeFormat.format(new Date(start)) + " - " + dateTimeFormat.format(new Date(end)));
        partEvents = eventDatabase.getNotificationsByGatewayUidAndTime(uid, start, end);
        partVideos = eventDatabase.getRecordingVideos(uid, start, end);
        // The mapping must be updated before filtering, since filterDataset reads eventVideoMap to
        // drop repeated videos and to apply bookmarks.
        updateEventVideoMapping(partVideos);
        appendEvents(partEvents);

        if (partEvents != null) {
            List<EventItem> filteredEvents = filterDataset(partEvents, filterIndex);
            // Filtered events are appended at the end of the displayed list, so each older
            // interval shows up below the ones already loaded.
            eventList.addAll(filteredEvents);
            eventAdapter.setItems(eventList);
            eventAdapter.buildSections(fetchIntervals.get(0).second);

            eventAdapter.notifyDataSetChanged();
            // update date header
            if (filteredEvents.size() > 0) {
                dateText.setText(dayFormat.format(new Date(filteredEvents.get(0).timestamp)));
                emptyView.setVisibility(View.GONE);
            } else {    // no events found
                // With nothing to show, the header falls back to one second before the interval
                // end, which still names the last day of the interval.
                dateText.setText(dayFormat.format(new Date(end - 1000)));
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each block is expected newest first. The block goes to the head when its first event is
     * newer than the current head, and otherwise to the tail; an empty or null block changes
     * nothing.
     */
    void appendEvents(List<EventItem> events) {
        if (events != null && events.size() > 0) {
            for (EventItem NotificationInfo : events) {
                NdLog.logDebug(TAG, "appendEvents():" + NotificationInfo.msgId + ", " + NotificationInfo.name + ":" + NotificationInfo.srvType + "|" + NotificationInfo.type);
            }
            EventItem firstEvent = events.get(0);
            // With allEvents empty there is no head to compare against, so the block is simply
            // added.
            if (allEvents.size() > 0 ) {
                if (firstEvent.timestamp > allEvents.get(0).timestamp) {
                    allEvents.addAll(0, events);
                } else {
                    allEvents.addAll(events);
                }
            } else {
                allEvents.addAll(events);
            }
        }
    }

    /**
     * Orders whole blocks by video_id so that larger ids end up first, and a null or empty block
     * changes nothing.
     */
    void insertVideos(List<RecordingListJsonParser.RecordingVideo> partVideos) {
        if (partVideos != null && partVideos.size() > 0) {
            if (recordingVideos == null) {
                recordingVideos = new ArrayList<>();
            }
            if (recordingVideos.size() == 0) {
                recordingVideos.addAll(partVideos);
            }
            else {
                // If the last cached id is larger than the block's first id, the block is older
                // and goes to the tail. Example: cached ids ending in 40 and a block starting with
                // 35 are appended; a block starting with 50 goes to the head.
                if (recordingVideos.get(recordingVideos.size() - 1).video_id > partVideos.get(0).video_id) {
                    recordingVideos.addAll(partVideos);
                }
                else {
                    recordingVideos.addAll(0, partVideos);
                }
            }
        }
    }

    /**
     * Filters the events of this device by the filter mode. Of consecutive events
     * sharing one video only the last one is kept.
     * @return the filtered events
     */
    List<EventItem> filterDataset(List<EventItem> datasetAll, int filterIndex) {
        long currentMilliSeconds = System.currentTimeMillis();
        NdLog.logDebug(TAG, "filterDataset(): " + dateTimeFormat.format(new Date(currentMilliSeconds)));

        // use linked list for flexible addition and removal
        List<EventItem> datasetFiltered = new LinkedList<>();
        if (datasetAll != null) {
            NdLog.logDebug(TAG, "filterDataset(): datasetAll size=" + datasetAll.size());
            EventItem NotificationInfo;
            RecordingListJsonParser.RecordingVideo recordingVideo;
            // Mutates the items it keeps: bookmarked is copied from the video, and events without
            // a video get deviceName when their name is empty.
            for (int i = 0; i < datasetAll.size(); i++) {
                NotificationInfo = datasetAll.get(i);
                recordingVideo = eventVideoMap.get(NotificationInfo.msgId);
                if (NotificationInfo.uuid.equals(uuid)) {
                    if (recordingVideo != null) {
                        NotificationInfo.bookmarked = recordingVideo.bookmark;
                        // Merging happens before the filter test. Example: events A and B share
                        // video 9 and C has video 10, in that order. A is added, B replaces A, and
                        // C is added, leaving B and C, with B taking the place of its neighbour
                        // whatever the filter says.
                        if ((datasetFiltered != null) && datasetFiltered.size() > 0) {
                            // events with the same associated video: keep the last one
                            RecordingListJsonParser.RecordingVideo recordingVideo1 = eventVideoMap.get(datasetFiltered.get(datasetFiltered.size() - 1).msgId);
                            // Only the last kept item is compared, so events sharing one video are
                            // merged only when they come next to each other in the input order.
                            if (recordingVideo1 != null && recordingVideo1.video_id == recordingVideo.video_id) {
                                datasetFiltered.remove(datasetFiltered.size() - 1);
                                datasetFiltered.add(NotificationInfo);
                            }
                            else {
                                if (filterIndex == FILTER_BOOKMARKED) {
                                    if (recordingVideo.bookmark) {
                                        datasetFiltered.add(NotificationInfo);
                                    }
                                }
                                else if (filterIndex == FILTER_ALL) {
                                    datasetFiltered.add(NotificationInfo);
                                }
                            }
                        }
                        else {
                            if (filterIndex == FILTER_BOOKMARKED) {
                                if (recordingVideo.bookmark) {
                                    datasetFiltered.add(NotificationInfo);
                                }
                            }
                            else if (filterIndex == FILTER_ALL) {
                                datasetFiltered.add(NotificationInfo);
                            }
                        }
                    }
                    // event without video
                    else {
                        NdLog.logDebug(TAG, "filterDataset(): video not found: " + NotificationInfo.msgId);
                        // Events without a video cannot be bookmarked, so bookmark mode drops
                        // them.
                        if (filterIndex == FILTER_ALL) {
                            NotificationInfo.name = (NotificationInfo.name.equals("")) ? deviceName : NotificationInfo.name;
                            datasetFiltered.add(NotificationInfo);
                        }
                    }
                }
            }
        }
        long spendTime = System.currentTimeMillis() - currentMilliSeconds;
        NdLog.logDebug(TAG, "filterDataset(): spend time= " + spendTime + ", dataset all size= " + datasetAll.size());

        return datasetFiltered;
    }

    /**
     * Starts downloading the video recording list of the given interval, narrowed by the
     * synchronized interval. Newer videos are fetched in ascending order for the top-most
     * interval, older ones in descending order otherwise.
     * @return true if a download was started
     */
    private boolean downloadVideoList(long startArg, long endArg) {
        ConnectionInfo deviceStreamInfo = thumbnailInfoByUid.get(uid);
        long[] syncTimes = syncInfo.getValues();
        SortOrder order = SortOrder.ASC;

        // Without connection info for uid, or when the recording mode is 7, nothing is downloaded
        // and the caller refreshes from local data alone.
        if (cameraRecordingMode == 7 ||
                deviceStreamInfo == null) {
            return false;
        }

        // The newest interval fetches forward from the last synced point to now minus the guard,
        // in ascending order; older intervals fetch only the part before the synced range, in
        // descending order.
        if (isTopMostInterval(endArg)) {
            if (syncTimes != null && (syncTimes[0] > 0) && (syncTimes[1] > 0)) {
                // Starts one second after the stored sync end. If that start is not before now
                // minus 30 s, everything is already synced and false is returned.
                startArg = syncTimes[1] + 1000L;
                end: {
                    endArg = System.currentTimeMillis() - TOP_REFRESH_GUARD_MS;    // 30 sec fetch guard time
                }
                if (startArg >= endArg) {
                    return false;
                }
            } else {
                endArg = System.currentTimeMillis() - TOP_REFRESH_GUARD_MS;
                // Without a stored sync range, the first local video is taken as the newest one
                // and the fetch starts one second after it, and the end is raised to the start if
                // it would come before it. The oldest local video time is written into the sync
                // values array, but nothing is saved here.
                if (partVideos != null && partVideos.size() > 0) {
                    startArg = partVideos.get(0).timestamp + 1000L;
                    endArg = Math.max(endArg, startArg);
                    syncTimes[0] = partVideos.get(partVideos.size() - 1).timestamp;
                }
            }
        } else {
            // Only the part of the interval before the sync start is fetched. Example: a week
            // starting Monday 00:00 with a sync start of Thursday 08:00 fetches Monday 00:00 to
            // Thursday 08:00, while a sync start before Monday means the interval is already
            // synced and false is returned.
            if (syncTimes != null && (syncTimes[0] > 0) && (syncTimes[1] > 0)) {
                if (syncTimes[0] > startArg) {  // fetch up to the sync start
                    endArg = syncTimes[0];
                } else {
                    return false;
                }
            } else {
                // Without sync info the fetch stops one second before the oldest local video, so
                // videos already in the database are not asked for again.
                if (partVideos != null && partVideos.size() > 0) {
                    endArg = partVideos.get(partVideos.size() - 1).timestamp - 1000L;
                }
            }
            // Older intervals are requested newest first, while the top-most interval keeps
            // ascending order.
            order = SortOrder.DESC;
        }

        NdLog.logDebug(TAG, "downloadVideoRecordingList(): synchronized interval= " + dateTimeFormat.format(new Date(syncTimes[0])) + " - " + dateTimeFormat.format(new Date(syncTimes[1])));
        NdLog.logDebug(TAG, "downloadVideoRecordingList():" + dateTimeFormat.format(new Date(startArg)) + " - " + dateTimeFormat.format(new Date(endArg)));

        // downloadTask is kept so that onEvent can queue finished recordings into pendingEventIds
        // while this task runs.
        downloadTask = new GetVideoRecordingsTask(this, activity);
        downloadTask.setSortOrder(order);
        downloadTask.execute(startArg, endArg);

        return true;
    }

    /**
     * Initiate a background task to fetch the video of an event.
     *
     * @param eventId
     */
    public void updateVideo(long eventId) {
        NdLog.logDebug(TAG, "updateVideo(): " + eventId);

        // Only the last started task is checked, so an id already in that task is not fetched
        // twice; an id in an earlier, replaced task is not checked.
        if (updateVideoTask != null) {
            if (updateVideoTask.containsVideoId(eventId)) {
                return;
            }
        }

        // Each call starts its own task for one id and replaces the reference to any earlier task.
        List<Long> pendingIds = new ArrayList<>();
        pendingIds.add(eventId);
        updateVideoTask = new FetchSingleRecordingTask(this);
        updateVideoTask.execute(pendingIds);
    }

    /**
     * Fetches the videos of the events queued while a download was running.
     */
    final void downloadPendingUpdates() {
        // Copies the queue into a new list before clearing it, so the task keeps its own ids while
        // new ids can be queued again.
        List<Long> videoIds = new ArrayList<>();
        if (pendingEventIds.size() > 0) {
            for (int i = 0; i < pendingEventIds.size(); i++) {
                videoIds.add(pendingEventIds.get(i));
            }

            updateVideoTask = new FetchSingleRecordingTask(this);
            updateVideoTask.execute(videoIds);

            pendingEventIds.clear();
        }
    }

    /**
     * Extends the stored sync interval by the given interval and saves it.
     * @param start
     * @param end
     */
    final void updateVideoSyncInfo(long start, long end) {
        long[] syncTimes = syncInfo.getValues();

        // Merges the new range with the stored one as a union. Example: stored 100 to 200 and new
        // 150 to 300 give 100 to 300. When start or end is 0 the merge is skipped and the given
        // values are stored as they are.
        if (syncTimes != null && (start > 0) && (end > 0)) {
            if (syncTimes[0] > 0) {
                start = Math.min(start, syncTimes[0]);
            }
            if (syncTimes[1] > 0) {
                end = Math.max(end, syncTimes[1]);
            }
        }
        // The values array from syncInfo is written in place, and the whole entry is then saved
        // under its own name.
        syncTimes[0] = start;
        syncTimes[1] = end;

        syncStore.setVideoSyncInfo(syncInfo.getName(), syncInfo);
        NdLog.logDebug(TAG, "updateVideoSyncInfo():" + dateTimeFormat.format(new Date(start)) + " - " + dateTimeFormat.format(new Date(end)));
    }

    /**
     * Returns the mapped event ids within the event id range of the downloaded videos,
     * without the ff01 events of sub-type 22 or 25 of the current part.
     * @return the list of event ids
     */
    final List<Long> getSyncEvents() {
        NdLog.logDebug(TAG, "getSyncEvents(): video size=" + partVideos.size() + ", mapping events: " + eventVideoMap.size() + ", dataset all: " + allEvents.size());
        List<Long> syncEvents = new LinkedList<>();
        if (partVideos != null) {
            // debug purpose
            for (int i=0;i < partVideos.size();i++) {
                NdLog.logDebug(TAG, partVideos.get(i).video_id + ": " + partVideos.get(i).associated_events.toString());
            }

            // get event id bound
            long upperBound = -1;
            // The bounds are read from the first video with associations, taken as its last id,
            // and the last such video, taken as its first id. This relies on partVideos being
            // newest first with ids ascending inside each list. Example: [[40,41],[30,32]] gives
            // 30 to 41.
            long lowerBound = -1;
            List<Long> events;
            for (int i=0;i < partVideos.size();i++) {
                events = partVideos.get(i).associated_events;
                if (events != null && events.size() > 0) {
                    upperBound = events.get(events.size() - 1);
                    break;
                }
            }
            for (int i=partVideos.size()-1;i >= 0;i--) {
                events = partVideos.get(i).associated_events;
                if (events != null && events.size() > 0) {
                    lowerBound = events.get(0);
                    break;
                }
            }

            // if event id inside interval, add it
            for (int i=0;i < eventVideoMap.size();i++) {
                // LongSparseArray keeps keys in ascending order, so the loop can stop at the first
                // key above the upper bound, and syncEvents comes out sorted.
                Long eventId = eventVideoMap.keyAt(i);
                if (eventId >= lowerBound && eventId <= upperBound) {
                    syncEvents.add(eventVideoMap.keyAt(i));
                } else if (eventId > upperBound) {  // skip rest
                    break;
                }
            }
            NdLog.logDebug(TAG, "getSyncEvents(): associated size= " + syncEvents.size() + " / "+ lowerBound + "-" + upperBound +  " / partEvents" + partEvents.size());

            // remove motion and button events of the current part
            for (int j = partEvents.size() - 1; j >= 0; j--) {
                // Because syncEvents is sorted ascending, binarySearch can find each "ff01" event
                // of type "25" or "22" from the current part and remove it, leaving only the other
                // mapped ids.
                String sensorType = partEvents.get(j).srvType;
                String subType = partEvents.get(j).type;
                long event_id = partEvents.get(j).msgId;
                if ("ff01".equalsIgnoreCase(sensorType) && ("25".equals(subType) || "22".equals(subType))) {
                    int index = Collections.binarySearch(syncEvents, event_id);
                    if (index >= 0) {
                        syncEvents.remove(index);
                    }
                }
            }
            NdLog.logDebug(TAG, "getSyncEvents(): " + syncEvents.toString());
        }

        return syncEvents;
    }

    /**
     * Adds or removes the dates of the given videos in the bookmarked dates.
     * @param videos
     * @param triggerCallback true to add, false to remove
     */
    void updateBookmarkedDays(List<RecordingListJsonParser.RecordingVideo> videos, boolean triggerCallback) {
        // Each video's time is cut to local midnight so it matches the values that
        // loadBookmarkedDays stores.
        Calendar calendar = Calendar.getInstance();
        long timestamp;
        GregorianCalendar gc;
        for (RecordingListJsonParser.RecordingVideo recordingVideo : videos) {
            calendar.setTimeInMillis(recordingVideo.timestamp);
            gc = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // strip of time, leaving only date component
            timestamp = gc.getTimeInMillis();
            if (triggerCallback) {   // true if an entry is bookmarked
                bookmarkedDays.add(timestamp);
            } else {    // false if cancelling out the bookmark
                // Removing by a Long object takes out only the first matching entry, so a day
                // listed for two bookmarked videos stays marked after one of them is removed.
                bookmarkedDays.remove(Long.valueOf(timestamp));
            }
        }
    }

    /**
     * Fetches newer videos on a pull at the top and the next older interval on a pull at the bottom.
     */
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // In single-day view there is nothing further to fetch, so the spinner is just stopped.
        if (spanDays == SPAN_DAY) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // A top pull extends the newest interval at index 0 only when that interval ends today; in
        // any other case the pull does nothing.
        if (SwipyRefreshLayoutDirection.TOP == direction) {
            refreshLayout.setRefreshing(false);
            long[] syncTimes = syncInfo.getValues();

            Pair<Long, Long> interval = fetchIntervals.get(0);
            if (isTopMostInterval(interval.second)) {
                long end = System.currentTimeMillis() - TOP_REFRESH_GUARD_MS;
                long start = 0;
                // The new range starts just after the stored sync end, or after the first cached
                // video, or after the interval end when neither exists. If that start is not
                // before now minus the guard, nothing is fetched.
                if (syncTimes != null && syncTimes.length == 2 && syncTimes[0] > 0 && syncTimes[1] > 0) {
                    start = syncTimes[1] + ONE_MILLI;
                } else if (recordingVideos != null && recordingVideos.size() > 0) {
                    start = recordingVideos.get(0).timestamp + ONE_MILLI;
                } else {
                    start = interval.second + ONE_MILLI;
                }
                if (start >= end) {
                    return;
                } else {
                    // Index 0 is replaced with the same start and the new end, so section building
                    // from fetchIntervals.get(0).second covers the newly fetched time.
                    Pair<Long, Long> updated = new Pair<>(interval.first, end);
                    fetchIntervals.remove(0);
                    fetchIntervals.add(0, updated);
                    currentInterval = updated;
                    downloadTask = new GetVideoRecordingsTask(this, activity);
                    downloadTask.setSortOrder(SortOrder.ASC);
                    downloadTask.execute(start, end);
                }
            }
        } else if (SwipyRefreshLayoutDirection.BOTTOM == direction) {
            // The next older interval ends one millisecond before the oldest loaded start.
            // Example: an oldest start of Monday 00:00 gives a time of Sunday 23:59:59.999, and
            // the new interval is computed for that Sunday.
            Pair<Long, Long> interval = computeFetchInterval(fetchIntervals.peek().first - 1, spanDays);
            fetchIntervals.push(interval);
            currentInterval = interval;
            fetchCurrentInterval();
        }
    }

    /**
     * Resets to a 7-day interval around now after clearing every cache, including the
     * event-to-video map.
     */
    final void resetToThisWeek() {
        allEvents.clear();
        eventList.clear();
        recordingVideos.clear();
        eventVideoMap.clear();
        setDisplayInterval(System.currentTimeMillis(), 7);
        fetchCurrentInterval();
    }

    /**
     * Recomputes thumbnails and bookmark flags for the displayed events and redraws the whole
     * list.
     */
    public void refreshThumbnails() {
        applyThumbnails();
        eventAdapter.notifyDataSetChanged();
    }

    /**
     * Maps each associated event id to its video, preferring the video with the larger id.
     * @param videos
     */
    void updateEventVideoMapping(List<RecordingListJsonParser.RecordingVideo> videos) {
        NdLog.logDebug(TAG, "updateEventVideoMapping()");

        // The map is filled incrementally and never pruned here, so entries from earlier intervals
        // stay until a reset clears it.
        if (videos != null) {
            if (eventVideoMap == null) {
                eventVideoMap = new LongSparseArray<>();
            }

            for (RecordingListJsonParser.RecordingVideo recordingVideo : videos) {
                List<Long> associated = recordingVideo.associated_events;
                if (associated != null) {
                    for (Long eventId: associated) {
                        RecordingListJsonParser.RecordingVideo videoInMap = eventVideoMap.get(eventId);
                        if (videoInMap == null) {
                            eventVideoMap.put(eventId, recordingVideo);
                        } else {
                            // A later video with a larger id wins. Example: event 12 listed by
                            // videos 100 and 101 maps to 101, whichever of them is seen first.
                            if (videoInMap.video_id < recordingVideo.video_id) {
                                eventVideoMap.put(eventId, recordingVideo);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs connection info for uid; without it, or without the lists, no event gets a thumbnail
     * URL.
     */
    final void applyThumbnails() {
        ConnectionInfo deviceStreamInfo = thumbnailInfoByUid.get(uid);
        if (deviceStreamInfo == null || eventList == null || recordingVideos == null) {
            return;
        }

        for (EventItem eventItem : eventList) {
            // Only type "22" and "25" events with a mapped video get a thumbnail URL and the
            // video's bookmark state; other events keep theirs.
            if (eventItem.type.equals("22") || (eventItem.type.equals("25"))) {
                RecordingListJsonParser.RecordingVideo recordingVideo = eventVideoMap.get(eventItem.msgId);
                if (recordingVideo != null) {

                    eventItem.bookmarked = recordingVideo.bookmark;
                    eventItem.thumbnailUrl = buildThumbnailUrl(deviceStreamInfo.ip, deviceStreamInfo.port, recordingVideo.thumbnail, deviceStreamInfo.authToken);

                }
                else {
                    NdLog.logDebug(TAG, "No thumbanil:" + eventItem.msgId + ", " + eventItem.name + "," + dateTimeFormat.format(new Date(eventItem.timestamp)));
                }
            }
        }
    }

    private String buildThumbnailUrl(String ip, String port, String apiBranch, String authToken) {
        StringBuilder sb;
        String url;
        String urlBuilder;

        // port 443 is replaced by port 80
        if (port.equals("443")) {
            urlBuilder = "http://(ip):(port)"
                    .replace("(ip)", ip)
                    .replace("(port)", "80");
        } else {
            urlBuilder = "http://(ip):(port)"
                    .replace("(ip)", ip)
                    .replace("(port)", port);
        }

        sb = new StringBuilder(urlBuilder);
        sb.append(apiBranch);
        sb.append("&auth_token=").append(authToken);
        url = sb.toString();

        return url;
    }

    /**
     * Type "22" resolves to the motion string only when the value parses as true. Type "25" always
     * gets the button string and "68" the low-battery string, while every other case, including
     * "22" with a false value, returns the value itself.
     */
    final String resolveEventName(String eventName, String eventType, String eventValue) {
        String ret = "";
        if (eventType.equals("22") && Boolean.parseBoolean(eventValue)) {
            ret = activity.getString(R.string.event_motion_detected);
        } else if (eventType.equals("25")) {
            ret = activity.getString(R.string.event_button_pressed);
        } else if (eventType.equals("68")) {
            ret = activity.getString(R.string.battery_low);
        } else {
            ret = eventValue;
        }

        return ret;
    }

    /**
     * Returns null instead of throwing when the fragment is not attached, so callers may receive
     * null labels.
     */
    protected String getStringIfAttached(int resId) {
        String ret = null;
        if (isAdded()) {
            ret = getString(resId);
        } else {
            NdLog.logDebug(TAG, "Fragment not attached to Activity");
        }

        return ret;
    }

    /**
     * Joins the ids with commas inside brackets: [1, 2, 3] becomes "[1,2,3]", and both an empty
     * and a null list give "[]".
     */
    String formatIdList(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(String.valueOf(ids.get(i)));
            }
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Sets the first fetch interval, starting no earlier than the stored sync start
     * if a sync interval exists.
     */
    private void initFetchDataInterval(int unit) {
        Pair<Long, Long> interval;
        long[] syncTimes = syncInfo.getValues();
        // A sync range counts only when both values are positive. The interval is computed ending
        // at the sync end, its start is raised to the sync start when that is later, and the end
        // becomes now.
        if (syncTimes != null && syncTimes.length == 2 && syncTimes[0] > 0 && syncTimes[1] > 0) {   // not empty
            interval = computeFetchInterval(syncTimes[1], unit);
            long start = Math.max(syncTimes[0], interval.first);
            interval = new Pair<>(start, System.currentTimeMillis());
        } else {
            interval = computeFetchInterval(System.currentTimeMillis(), unit);
        }

        // The stack is cleared first, so the first interval is always at index 0 and peek()
        // returns it until a bottom pull.
        fetchIntervals.clear();
        fetchIntervals.push(interval);
        currentInterval = interval;
        NdLog.logDebug(TAG, "initFetchDataInterval(): " + dateTimeFormat.format(new Date(interval.first)) + "-" + dateTimeFormat.format(new Date(interval.second)));
    }

    /**
     * Compute the interval of the given number of days ending at the given time,
     * ending now for the top-most interval. The start is extended to cover the given
     * number of days with events.
     *
     * @param time time stamp
     * @param unit length of range
     * @return the interval
     */
    private Pair<Long, Long> computeFetchInterval(long time, int unit) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // Starts from the range IntervalRange builds for the day of the given time and unit. An
        // interval that falls on today ends now instead of at the range end, so the newest events
        // are included.
        IntervalRange range = new IntervalRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), unit);
        Pair<Long, Long> displayInterval;
        long startTime, endTime;
        // the top interval ends now
        if (isTopMostInterval(time)) {
            endTime = System.currentTimeMillis();
            displayInterval = new Pair<>(range.getRange().start, endTime);
            startTime = displayInterval.first;
        } else {
            displayInterval = new Pair<>(range.getRange().start, range.getRange().end);
            startTime = displayInterval.first;
            endTime = displayInterval.second;
        }

        if (eventDays != null) {
            for (int i = 0; i < eventDays.size() ; i++) {
                if (eventDays.get(i) <= time) {
                    // With eventDays newest first, the start becomes the day that lies unit - 1
                    // entries after the first one at or before the given time, or the last day
                    // when fewer remain. Example: unit 7 with the first match at index 2 takes
                    // index 8; with only 5 entries it takes index 4.
                    int index = (i + unit - 1 < eventDays.size()) ? i + unit - 1 : eventDays.size()-1;
                    startTime = eventDays.get(index);
                    break;
                }
            }

            // The start only ever moves earlier than the range start, never later, so an interval
            // still covers at least its calendar range.
            startTime = Math.min(startTime, range.getRange().start);
            displayInterval = new Pair<>(startTime, endTime);
        }
        NdLog.logDebug(TAG, "updateFetchLocalDataInterval(): "
                + dateTimeFormat.format(new Date(displayInterval.first)) + " - " + dateTimeFormat.format(new Date(displayInterval.second)));

        return displayInterval;
    }

    /**
     * Resets the fetch intervals to one interval of the given number of days.
     * @param timeArg
     */
    private void setDisplayInterval(long timeArg, int days) {
        // Needs refreshLayout, so it may only run after onCreateView has bound the views.
        Pair<Long, Long> interval = computeFetchInterval(timeArg, days);
        fetchIntervals.clear();

        spanDays = days;
        fetchIntervals.push(interval);
        currentInterval = interval;

        // Pulls are switched off for a single day and switched back on for any other span.
        if (spanDays == SPAN_DAY) { // if daily view, disable pull to fetch
            refreshLayout.setEnabled(false);
        } else {
            refreshLayout.setEnabled(true);
        }
    }

    /**
     * peek() returns the oldest interval pushed, which equals the first one until a bottom pull
     * adds more.
     */
    private Long getCurrentIntervalEnd() {
        return fetchIntervals.peek().second;
    }

    /**
     * @param time time stamp to check
     * @return true if the time falls on today
     */
    private boolean isTopMostInterval(long time) {
        // gc holds today's date, while calendar is then moved to the given time. Both are turned
        // into year, month and day strings and compared, and since Calendar.MONTH is zero-based on
        // both sides the comparison stays consistent.
        Calendar calendar = Calendar.getInstance();
        GregorianCalendar gc = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        calendar.setTimeInMillis(time);
        String currentDate = String.format("%1$04d%2$02d%3$02d", gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH));
        String inputDate = String.format("%1$04d%2$02d%3$02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        NdLog.logDebug(TAG, "isTopMostInterval(): " + currentDate.equals(inputDate) + " / " + currentDate + "/" + currentDate);
        return currentDate.equals(inputDate);
    }

    /**
     * Inserts the event into all events, newer events first.
     * @param eventItem
     */
    private void insertEventSorted(EventItem eventItem) {
        // Keeps allEvents newest first for a single event: it is placed before the first cached
        // event with an older timestamp, so an event with the same timestamp as others goes after
        // them.
        if (allEvents.size() == 0) {
            allEvents.add(eventItem);
        }
        else {
            // When compareTime of the tail against the new event is negative the event goes
            // straight to the tail; otherwise the list is scanned from the head.
            if (allEvents.get(allEvents.size()-1).compareTime(eventItem) >= 0) {
                for (int i=0;i < allEvents.size();i++) {
                    if (eventItem.timestamp > allEvents.get(i).timestamp) {   // add to the corresponding position
                        allEvents.add(i, eventItem);
                        break;
                    }
                }
            }
            else {  // add to tail
                allEvents.add(allEvents.size(), eventItem);
            }
        }
    }

    /**
     * Insert video recording to the given list of videos in descending order by video_id,
     * so that the largest ID will be at head
     * @param recordingVideo  recording item
     * @param videoRecordings list to add
     */
    void sortedInsertVideo(RecordingListJsonParser.RecordingVideo recordingVideo, List<RecordingListJsonParser.RecordingVideo> videoRecordings) {
        if (videoRecordings != null) {
            if (videoRecordings.size() == 0) {
                NdLog.logDebug(TAG, "sortedInsertVideo(): add to starting pos.");
                videoRecordings.add(recordingVideo);
            }
            else {
                // Example with [9,7,4]: inserting 5 finds 4 < 5 at index 2 and gives [9,7,5,4].
                // Inserting 7 stops at the equal id and adds nothing, so duplicates are refused.
                // Inserting 3, which is below the tail, is appended at the end.
                if (videoRecordings.get(videoRecordings.size()-1).video_id <= recordingVideo.video_id) {
                    for (int i=0;i < videoRecordings.size();i++) {
                        if (videoRecordings.get(i).video_id == recordingVideo.video_id) {
                            break;
                        }

                        if (videoRecordings.get(i).video_id < recordingVideo.video_id) {
                            videoRecordings.add(i, recordingVideo);
                            NdLog.logDebug(TAG, "sortedInsertVideo(): add to position: " + i);
                            break;
                        }
                    }
                }
                else {
                    NdLog.logDebug(TAG, "sortedInsertVideo(): add to tail.");
                    videoRecordings.add(videoRecordings.size(), recordingVideo);
                }
            }
        }
    }
}
