/*
 * Shows one recording and its events: the video is streamed over HTTP from the device host into a
 * SurfaceView through IjkMediaPlayer, and each event becomes a millisecond offset into the
 * recording. The playback position picks the highlighted event, previousEvent and nextEvent seek
 * between offsets, and share, bookmark, download and delete hand off to tasks and confirm dialogs.
 * Helper classes in this package read and write playerState, mediaPlayer, the timers and the views
 * directly. Calls run newInstance, onCreate, onCreateView, then surfaceCreated, which builds the
 * player and prepares it; the prepared listener starts playback.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.sample.castcompanionlibrary.utils.Utils;
import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.provider.VideoRecordingClass;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class EventDetailFragment extends Fragment implements SurfaceHolder.Callback,
        OnClickListener {

    /**
     * Package-visible so the player listener classes can update the buffering indicator, time
     * texts and seek bar directly.
     */
    View bufferingIndicator;
    TextView startTimeText;
    TextView endTimeText;
    SeekBar seekBar;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ProgressBar progressBar;
    private View controlsView;
    private RelativeLayout videoSection;

    private final String TAG = "EventDetailFragment";

    /**
     * Both hold the host activity, set in onCreate.
     */
    Activity activity;
    Context context;

    private boolean ready = false;
    NetworkClient networkClient;
    AccessoryDeviceManager accessoryManager = null;
    DeviceManager deviceManager = null;
    String deviceId;
    String host;
    String port;
    NotificationDbHelper notificationDbHelper;
    /**
     * Read from the arguments Bundle in onCreate; its url, startTime, duration and bookmarked
     * fields drive playback, file naming and the bookmark icon.
     */
    VideoRecordingClass recording;

    private TextView timeText;
    private TextView messageText;
    private TextView deleteText;
    private TextView downloadText;
    private ImageView shareButton;
    ImageView bookmarkButton;
    private ScrollView scrollContent;

    /**
     * Set only by newInstance, so it is null after the framework re-creates the fragment; its
     * indexes match eventOffsets one to one.
     */
    private List<EventItem> eventList;
    private EventItem currentEvent;
    private int currentIndex = 0;
    private int pendingIndex = -1;
    /**
     * Only LOCAL lets seekTo and togglePlayPause drive the player and lets the controls auto-hide;
     * other modes keep the controls visible.
     */
    PlaybackSource playbackMode = PlaybackSource.LOCAL;
    int orientation;
    final Handler uiHandler = new Handler();
    PixiPanelListener callback = null;
    /**
     * 12-hour clock with an AM/PM marker for the event time; the file-name format below uses a
     * 24-hour clock.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
    private SimpleDateFormat fileNameFormat = new SimpleDateFormat(
            "yyyy-MMdd-HHmmss");

    // video related
    IjkMediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    boolean fullscreen;

    /**
     * Repeating ProgressTimerTask timer, replaced on each start because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer trickPlayTimer;
    /**
     * One-shot timer that runs HideControlsTimerTask 5 seconds after the last scheduleHideControls
     * call.
     */
    private Timer positionTimer;
    private Toast eventToast;

    /**
     * Duration in milliseconds, set by the prepared listener.
     */
    int videoDuration;
    /**
     * Null until startPlayback sets BUFFERING; the listeners and togglePlayPause then move it
     * between PLAYING, PAUSED and IDLE.
     */
    PlaybackState playerState;

    /**
     * Created with the fragment, so it runs on the looper of the thread that constructs the
     * fragment; downloadRecording and shareRecording post code 1 here on failure.
     */
    Handler messageHandler = new DetailMessageHandler(EventDetailFragment.this);

    /**
     * Offset of each event from recording.startTime in milliseconds, filled once by
     * buildEventOffsets in eventList order.
     */
    List<Integer> eventOffsets = new ArrayList<Integer>();
    /**
     * Index into eventOffsets of the event the position last matched; -1 until a match, so
     * nextEvent first moves to 0.
     */
    int eventIndex = -1;

    /**
     * Only the recording goes into the arguments Bundle; the other fields are lost if the
     * framework re-creates the fragment, which then shows nothing. events must not be empty,
     * because the item at position is read at once; playback starts at that event.
     */
    public static EventDetailFragment newInstance(String deviceId,
            String host, String port, VideoRecordingClass recording,
            List<EventItem> events, int position) {

        EventDetailFragment fragment = new EventDetailFragment();
        fragment.deviceId = deviceId;
        fragment.host = host;
        fragment.port = port;
        fragment.eventList = events;
        fragment.currentIndex = position;
        // startPlayback later seeks to this event's offset.
        fragment.currentEvent = fragment.eventList.get(fragment.currentIndex);

        Bundle args = new Bundle();
        args.putParcelable("data", recording);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both references point at the host activity and must be set before the singletons below
        // are fetched with it.
        context = activity = getActivity();
        networkClient = new NetworkClient(getActivity());

        accessoryManager = AccessoryDeviceManager.getInstance(context);
        deviceManager = DeviceManager.getInstance(context);
        notificationDbHelper = NotificationDbHelper.getInstance(context);

        // Orientation at creation; setScrollVisible updates it later.
        orientation = activity.getResources().getConfiguration().orientation;

        // The host gets ready and delete callbacks only if it implements PixiPanelListener.
        // Otherwise callback stays null and onClick offers no delete.
        if (activity instanceof PixiPanelListener) {
            callback = (PixiPanelListener) activity;
        }

        recording = getArguments().getParcelable("data");

        // Without a recording there is nothing to play, so the host activity is closed;
        // onCreateView reads recording without a null check.
        if (recording == null) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Re-created by the system, the fragment has lost its events; the activity adds a new one.
        if (eventList == null) {
            return null;
        }
        // Inflated without a parent; the container passed in is not used.
        View rootView = inflater.inflate(R.layout.fragment_event_detail, null);
        scrollContent = (ScrollView) rootView
                .findViewById(R.id.scrollview_content);
        timeText = (TextView) rootView.findViewById(R.id.textview_time);
        messageText = (TextView) rootView.findViewById(R.id.textview_message);
        deleteText = (TextView) rootView.findViewById(R.id.textview_delete);
        downloadText = (TextView) rootView.findViewById(R.id.textview_download);
        shareButton = (ImageView) rootView.findViewById(R.id.imageview_share);
        bookmarkButton = (ImageView) rootView
                .findViewById(R.id.imageview_bookmark);

        deleteText.setOnClickListener(this);
        downloadText.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);

        videoSection = (RelativeLayout) rootView
                .findViewById(R.id.video_section);

        // The icon mirrors the bookmark flag of the recording as passed in.
        if (recording.bookmarked) {
            bookmarkButton.setImageResource(R.drawable.icon_bookmark_on);
        } else {
            bookmarkButton.setImageResource(R.drawable.icon_bookmark_off);
        }

        // bindViews must come first: it finds the previous and next buttons that showEvent may
        // hide and registers the surface callback that later builds the player. Offsets are built
        // last so progress updates can match events.
        bindViews(rootView);

        showEvent(currentIndex);

        buildEventOffsets();

        return rootView;
    }

    private void bindViews(View rootView) {
        bufferingIndicator = rootView.findViewById(R.id.buffering_indicator);
        startTimeText = (TextView) rootView.findViewById(R.id.startText);
        endTimeText = (TextView) rootView.findViewById(R.id.endText);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar1);
        playPauseButton = (ImageView) rootView.findViewById(R.id.imageView2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        controlsView = rootView.findViewById(R.id.controllers);
        previousButton = (ImageView) rootView
                .findViewById(R.id.imagePrevious);
        nextButton = (ImageView) rootView.findViewById(R.id.imageNext);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.videoView1);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        // Built once here from the current event and reused by selectEvent, placed at the top of
        // the screen 270 dp down.
        this.eventToast = Toast.makeText(context, currentEvent.name + "\t"
                + currentEvent.message, Toast.LENGTH_SHORT);
        eventToast.setGravity(Gravity.TOP, 0, dpToPx(270));
    }

    private void initPlayer() {
        mediaPlayer = new IjkMediaPlayer();
        // With start-on-prepared set to 0 the player does not start by itself;
        // PlayerPreparedListener calls start().
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "start-on-prepared", 0);
        mediaPlayer.setDisplay(surfaceHolder);
    }

    /**
     * No work on size changes; the surface is sized by adjustVideoSize once the video is prepared.
     */
    @Override
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        // A new player is built each time the surface appears, so returning to the screen
        // re-prepares the stream from the current event's offset.
        initPlayer();
        bindPlayerListeners();
        startPlayback();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        // The player lives only as long as the surface and is reset and released when the surface
        // goes away.
        releasePlayer();
    }

    private void bindPlayerListeners() {
        // Must run after initPlayer, since these listeners attach to the new mediaPlayer; each one
        // keeps a reference to this fragment.
        mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
        mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this));
        mediaPlayer
                .setOnCompletionListener(new PlayerCompletionListener(this));
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(this));
        playPauseButton.setOnClickListener(new ForwardClickListener(this));
        previousButton.setOnClickListener(new RewindClickListener(
                this));
        nextButton.setOnClickListener(new StopClickListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tells a PixiPanelListener host that the detail view is ready; other hosts get no notice.
        if (callback != null) {
            callback.onEventDetailReady();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Only local playback stops the progress and hide timers and switches the button to its
        // play icon.
        if (playbackMode == PlaybackSource.LOCAL) {
            if (trickPlayTimer != null) {
                trickPlayTimer.cancel();
                trickPlayTimer = null;
            }
            if (positionTimer != null) {
                positionTimer.cancel();
            }
            playerState = PlaybackState.PAUSED;
            updatePlayerState(playerState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Cancels both timers so no scheduled task runs after the fragment is destroyed.
        cancelPositionTimer();
        stopTrickPlayTimer();
        super.onDestroy();
    }

    private void releasePlayer() {
        // reset then release frees the native player; nothing happens if the surface never created
        // one.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.imageview_share:
            shareRecording();
            break;
        case R.id.imageview_bookmark:
            toggleBookmark();
            break;
        case R.id.textview_download: // download
            downloadRecording();
            break;
        case R.id.textview_delete: // delete
            // Without a PixiPanelListener host there is nobody to carry out the delete, so no
            // dialog is shown.
            if (callback != null) {
                DialogUtils.showDualChoiceDialog(context, "",
                        getString(R.string.delete_recording),
                        getString(R.string.yes), getString(R.string.cancel),
                        new DeleteConfirmListener(this));
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 8 with RESULT_OK starts the save; any other result is ignored.
        if (8 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                new SaveRecordingTask(this).execute(recording);
            }
        }
    }

    final void adjustVideoSize() {
        // Fits the surface inside the window while keeping the video's aspect ratio.
        int deviceWidth = getActivity().getWindow().getDecorView().getWidth();
        int deviceHeight = getActivity().getWindow().getDecorView().getHeight();

        double divideWidth = deviceWidth;
        double divideHeight = deviceHeight;

        boolean isPortrait = false;
        if (surfaceView != null) {
            isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }

        // If the window size disagrees with the orientation, for example 1920 wide and 1080 high
        // while portrait, the two are swapped so the width is the short side in portrait.
        if ((deviceWidth > deviceHeight && isPortrait)
                || (deviceWidth < deviceHeight && !isPortrait)) {
            divideWidth = deviceHeight;
            divideHeight = deviceWidth;
        }
        double ratio = (double) mediaPlayer.getVideoWidth()
                / mediaPlayer.getVideoHeight();

        // Example: a 1080 by 1920 portrait window and a 1280 by 720 video give ratio 1.78;
        // 1080/1920 = 0.56 is smaller, so the height becomes 1080/1.78, rounded up to 608, and the
        // width stays 1080.
        if ((divideWidth / divideHeight) < ratio) {
            divideHeight = divideWidth / ratio;
        } else {
            divideWidth = divideHeight * ratio;
        }

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = (int) Math.ceil(divideWidth);
        params.height = (int) Math.ceil(divideHeight);

        surfaceView.setLayoutParams(params);
        surfaceView.invalidate();
    }

    public void setScrollVisible(int orientation) {
        this.orientation = orientation;
        // Only landscape and portrait change visibility; any other value is just stored.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scrollContent.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            scrollContent.setVisibility(View.VISIBLE);
        }
    }

    private void showEvent(int index) {

        // Updates the time and message texts only; currentEvent and eventIndex are not changed
        // here.
        EventItem eventItem = eventList.get(index);

        timeText.setText(timeFormat.format(new Date(eventItem.timestamp)));
        messageText.setText(eventItem.name + "\t" + eventItem.message);
        messageText.setSelected(true);
        // With a single event there is nowhere to step, so both navigation buttons are hidden.
        if (eventList.size() == 1) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
    }

    private void downloadRecording() {
        File targetFile = getRecordingFile();

        // A null file means the recording folder could not be created, so code 1 reports the
        // failure through messageHandler.
        if (targetFile == null) {
            Message message = Message.obtain(messageHandler, 1);
            messageHandler.sendMessage(message);
            return;
        }

        // An existing file is replaced only after the user confirms in DownloadConfirmListener;
        // otherwise playback is paused and SaveRecordingTask saves at once.
        if (targetFile.exists()) {
            DialogUtils.showDualChoiceDialog(context, "",
                    getStringSafe(R.string.file_exist_msg),
                    getStringSafe(R.string.yes), getStringSafe(R.string.no),
                    new DownloadConfirmListener(this));
        } else {
            mediaPlayer.pause();
            playerState = PlaybackState.PAUSED;
            updatePlayerState(PlaybackState.PAUSED);
            new SaveRecordingTask(this).execute(recording);
        }

    }

    private void shareRecording() {
        String fileName = buildRecordingFileName();
        // Same folder as getRecordingFile; a file already saved there is shared directly,
        // otherwise CopyRecordingTask runs first.
        File media = new File(FileExplorerModes.DEFAULT_FOLDER + "/" + "NextDrive_Connect/Recording");
        boolean mkdirs = true;
        if (!media.exists()) {
            mkdirs = media.mkdirs();
        }
        if (mkdirs) {
            mediaPlayer.pause();
            File target = new File(media, fileName);
            if (target.exists()) {
                shareFile(target);
            } else {
                new CopyRecordingTask(EventDetailFragment.this).execute(recording);
            }
        }else{
            Message message = Message.obtain(messageHandler, 1);
            messageHandler.sendMessage(message);
        }
    }

    /**
     * Offers the file through a file Uri to any app that accepts video, behind a system chooser.
     */
    void shareFile(File target) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, "SUBJECT_NAME");
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(target));
        startActivity(Intent.createChooser(share, "Where you want to share?"));
    }

    private void toggleBookmark() {
        // Requests the opposite of the current flag; the flag itself is not changed here.
        boolean toBookmark = !recording.bookmarked;
        new BookmarkTask(this, toBookmark).execute(recording);
    }

    private void setPlaybackMode(PlaybackSource mode) {
        playbackMode = mode;
        if (mode == PlaybackSource.LOCAL) {
            // While playing or buffering the controls are set to hide after 5 seconds; otherwise
            // the pending hide is cancelled so they stay up.
            if (playerState == PlaybackState.PLAYING
                    || playerState == PlaybackState.BUFFERING) {
                // hide controls after 5s
                scheduleHideControls();
            } else {
                // stop hide timer
                cancelPositionTimer();
            }
        } else {
            // stop hide timer
            cancelPositionTimer();
            // keep controls visible
            setControlsVisible(true);
        }
    }

    final void stopTrickPlayTimer() {
        Log.d(TAG, "Stopped TrickPlay Timer");
        // The timer is cancelled but kept; startTrickPlayTimer always replaces it.
        if (trickPlayTimer != null) {
            trickPlayTimer.cancel();
        }
    }

    final void startTrickPlayTimer() {
        stopTrickPlayTimer();
        trickPlayTimer = new Timer();
        // First tick after 100 ms, then every 500 ms, each running ProgressTimerTask.
        trickPlayTimer.scheduleAtFixedRate(new ProgressTimerTask(this), 100, 500);
        Log.d(TAG, "Restarted TrickPlay Timer");
    }

    final void cancelPositionTimer() {
        if (positionTimer != null) {
            positionTimer.cancel();
        }
    }

    private void scheduleHideControls() {
        // Any pending hide is cancelled first, so each call restarts the 5-second count; in REMOTE
        // mode no new timer is set.
        if (positionTimer != null) {
            positionTimer.cancel();
        }
        if (playbackMode != PlaybackSource.REMOTE) {
            positionTimer = new Timer();
            positionTimer.schedule(new HideControlsTimerTask(this), 5000);
        }
    }

    void setControlsVisible(boolean visible) {
        if (visible) {
            controlsView.setVisibility(View.VISIBLE);
        } else {
            controlsView.setVisibility(View.INVISIBLE);
        }
    }

    private void seekTo(long position) {
        NdLog.logDebug(TAG, "position():" + position);

        scheduleHideControls();
        // Only LOCAL mode seeks the player; other modes just restart the hide timer.
        switch (playbackMode) {
        case LOCAL:
            mediaPlayer.seekTo(position);
            break;
        }
    }

    public void startPlayback() {
        // a stream on port 443 is requested on port 80
        String url;
        if (port.equals("443")) {
            url = "http://(ip):(port)"
                    .replace("(ip)", host).replace("(port)", "80")
                    + recording.url;
        } else {
            url = "http://(ip):(port)"
                    .replace("(ip)", host).replace("(port)", port)
                    + recording.url;
        }
        // Buffering until onPrepared, so a tap on play/pause meanwhile finds a state to switch on.
        playerState = PlaybackState.BUFFERING;
        updatePlayerState(playerState);
        // Any exception from setting the source or preparing is printed, and the method goes on to
        // the seek below.
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // playerState is BUFFERING here, so this schedules the controls to hide.
        setPlaybackMode(PlaybackSource.LOCAL);

        // Example: startTime 1,000,000 and an event at 1,030,000 give playAt 30,000 ms; an event
        // before the start or past the duration plays from 0.
        long playAt = currentEvent.timestamp - recording.startTime;
        if (playAt < 0 || playAt > recording.duration) {
            playAt = 0;
        }
        NdLog.logDebug(TAG, "play(), at:" + playAt);
        seekTo(playAt);
    }

    void updateProgress(int position, int duration) {
        // Sets the bar and both time labels, then lets the position choose the highlighted event.
        seekBar.setProgress(position);
        seekBar.setMax(duration);
        startTimeText.setText(Utils.formatMillis(position));
        endTimeText.setText(Utils.formatMillis(duration));

        updateEventForPosition(position);
    }

    private void updateEventForPosition(int position) {
        updateCurrentEvent(position);
    }

    void updatePlayerState(PlaybackState state) {
        // BUFFERING hides the play button behind the indicator; the other states show it, with a
        // pause icon while playing and a play icon otherwise.
        switch (state) {
        case PLAYING:
            bufferingIndicator.setVisibility(View.INVISIBLE);
            playPauseButton.setEnabled(true);
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_av_pause_dark));
            break;
        case PAUSED:
        case IDLE:
            bufferingIndicator.setVisibility(View.INVISIBLE);
            playPauseButton.setEnabled(true);
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_av_play_dark));
            break;
        case BUFFERING:
            bufferingIndicator.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.INVISIBLE);
            break;
        }
    }

    final void togglePlayPause() {
        cancelPositionTimer();

        // BUFFERING has no case, so a tap while buffering changes nothing but refreshes the
        // controls.
        switch (playerState) {
        case PLAYING:
            playerState = PlaybackState.PAUSED;
            mediaPlayer.pause();
            break;
        case PAUSED:
            switch (playbackMode) {
            case LOCAL:
                mediaPlayer.start();
                playerState = PlaybackState.PLAYING;
                scheduleHideControls();
                startTrickPlayTimer();
                break;
            case REMOTE:
                // In REMOTE mode the player is not touched; only the controls are refreshed.
                updatePlayerState(playerState);
                return;
            }
            // playerState is PLAYING now, so this reschedules the 5-second hide.
            setPlaybackMode(PlaybackSource.LOCAL);
            break;
        case IDLE:
            // IDLE restarts from the beginning and starts the progress timer.
            mediaPlayer.seekTo(0);
            playerState = PlaybackState.PLAYING;
            startTrickPlayTimer();
            break;
        }
        updatePlayerState(playerState);
    }

    final void previousEvent() {
        NdLog.logDebug(TAG, "eventIndex is " + Integer.toString(eventIndex));
        // Example: event 2 at 9000 ms with position 9500 is within one second of its start, so the
        // jump goes to event 1 at 4000; at 12000 it restarts event 2 at 9000.
        int pos = (int) mediaPlayer.getCurrentPosition();

        // Nothing happens until eventIndex points at a known event.
        if (!(eventIndex < 0 || eventIndex >= eventOffsets.size())) {
            if (pos >= eventOffsets.get(eventIndex)
                    && pos <= eventOffsets.get(eventIndex) + 1000) {
                if (eventIndex > 0) {
                    eventIndex--;
                }
            }

            currentIndex = eventIndex;
            showEvent(currentIndex);

            mediaPlayer.pause();
            seekAndResume(mediaPlayer, eventOffsets.get(eventIndex));
        }
    }

    final void nextEvent() {
        NdLog.logDebug(TAG, "eventIndex is " + Integer.toString(eventIndex));

        // Steps only when eventIndex + 1 is a valid offset index: from -1 it moves to event 0, and
        // at the last event it does nothing.
        if (!(((eventIndex + 1) < 0) || ((eventIndex + 1) > eventOffsets
                .size() - 1))) {
            eventIndex++;

            currentIndex = eventIndex;
            showEvent(currentIndex);

            mediaPlayer.pause();
            seekAndResume(mediaPlayer, eventOffsets.get(eventIndex));
        }
    }

    final String buildRecordingFileName() {
        // The name is the device name, empty when the device is not in DeviceManager, then a dash,
        // the recording start as yyyy-MMdd-HHmmss, and .mp4.
        String deviceName = "";
        int index = deviceManager.indexOfDevice(deviceId);
        if (index != -1) {
            deviceName = DeviceManager.associatedList.get(index).device.name;
        }

        return deviceName + "-" + fileNameFormat.format(new Date(recording.startTime))
                + ".mp4";
    }

    final File getRecordingFile() {
        String fileName = buildRecordingFileName();
        File media = new File(FileExplorerModes.DEFAULT_FOLDER + "/" + "NextDrive_Connect/Recording");
        boolean mkdirs = true;
        if (!media.exists()) {
            mkdirs = media.mkdirs();
        }

        // Returns null only when the folder is missing and mkdirs fails; the file itself is not
        // created.
        File targetFile = null;
        if (mkdirs) {
            targetFile = new File(media, fileName);
        }
        return targetFile;
    }

    final boolean deleteRecordingFile() {
        File targetFile = getRecordingFile();

        // A file that is not there counts as deleted.
        if (targetFile.exists()) {
            return targetFile.delete();
        } else {
            return true;
        }
    }

    protected String getStringSafe(int resId) {
        String result = null;
        // getString needs an attached activity, so a detached fragment gets null and a debug log
        // instead.
        if (isAdded()) {
            result = getString(resId);
        } else {
            NdLog.logDebug(TAG, "Fragment not attached to Activity");
        }
        return result;
    }

    protected int dpToPx(int dps) {
        // Scales by the physical horizontal dpi over 160; for example 270 dp at 320 xdpi gives 540
        // px.
        return Math.round(dps * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    final int findEventIndex(int position) {
        NdLog.logDebug(TAG, "Position is" + Integer.toString(position));

        int eventIndex = -1;

        // Keeps the last event whose offset the position has reached: with offsets 0, 4000 and
        // 9000, position 5000 gives 1 and a negative position gives -1.
        for (int i = 0; i < eventOffsets.size(); i++) {
            if (position >= eventOffsets.get(i)) {
                eventIndex = i;
            }
        }

        return eventIndex;
    }

    private void updateCurrentEvent(int position) {
        // The first event whose one-second window holds the position becomes current; a position
        // between windows, such as 5000 after an event at 4000, leaves the current event
        // unchanged.
        for (int i = 0; i < eventOffsets.size(); i++) {
            int eventPos = eventOffsets.get(i);

            // event matched range: [ evtPos, evtPos + 999]
            if (position >= eventPos && position < eventPos + 1000) {
                eventIndex = i;
                selectEvent(eventIndex);
                return;
            }
        }
    }

    private void selectEvent(int index) {
        currentIndex = index;
        // currentEvent changes here, so a later startPlayback seeks to this event.
        currentEvent = eventList.get(currentIndex);

        showEvent(currentIndex);

        // The toast appears only while playing and when it is not already on screen, so repeated
        // ticks in the same window do not stack it.
        if (playerState == PlaybackState.PLAYING
                && eventToast.getView() != null
                && !eventToast.getView().isShown()) {
            
            eventToast.show();
        }

    }

    private void buildEventOffsets() {
        for (EventItem e : eventList) {
            // Offsets are cast to int and are negative for events before the recording start.
            int pos = (int) (e.timestamp - recording.startTime);
            eventOffsets.add(pos);
        }
    }

    void seekAndResume(IjkMediaPlayer mp, int position) {
        // The indicator shows at once; while playing, seekTo is used and the state becomes
        // BUFFERING, otherwise the player seeks directly and keeps its state.
        updatePlayerState(PlaybackState.BUFFERING);

        if (playerState == PlaybackState.PLAYING) {
            seekTo(position);
            playerState = PlaybackState.BUFFERING;
        } else {
            mediaPlayer.seekTo(position);
        }
        scheduleHideControls();
    }

}
