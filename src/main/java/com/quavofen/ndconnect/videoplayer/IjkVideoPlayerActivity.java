/*
 * Plays a video locally with an IjkMediaPlayer drawn on a TextureView, or hands it to a connected
 * cast device. onCreate reads the name and both paths from the intent extras. When the cast
 * manager is connected, it opens the cast controller activity and finishes; otherwise it waits for
 * the texture surface, then creates the player, attaches the listeners and prepares the local path
 * asynchronously. playerState, playbackLocation, the seek bar and the time labels are
 * package-visible, and this activity is handed to every listener and timer task object it creates.
 * Two Timers run beside playback, one for the trick-play task and one for hiding the controls;
 * onPause and onDestroy cancel them, and onResume and onPause register and unregister the cast
 * listener in pairs.
 */
package com.quavofen.ndconnect.videoplayer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.quavofen.ndconnect.NextDriveApplication;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.FileUtil;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.sample.castcompanionlibrary.utils.Utils;
import com.totsp.server.HTTPServerService;

import java.io.IOException;
import java.util.Timer;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoPlayerActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
  private static final String TAG = "IjkVideoPlayerActivity";

  /**
   * Set only in createPlayer, once the surface exists, so it stays null when onCreate takes the
   * cast branch.
   */
  IjkMediaPlayer mediaPlayer = null;
  private String title;
  /**
   * localPath (extra "path_ijk") is what the local player opens; chromecastPath becomes the
   * content id sent to the cast device and is compared with the content already loaded there.
   */
  private String localPath, chromecastPath;
  private TextureView videoView = null;
  TextView startTimeText;
  TextView endTimeText;
  SeekBar seekBar;
  private ImageView playPauseButton;
  private View controllersView;
  boolean controlsVisible = true;
  private View bufferingIndicator;
  /**
   * A cancelled java.util.Timer cannot take new tasks, so startTrickPlayTimer builds a fresh one
   * each time instead of reusing this one.
   */
  private Timer trickPlayTimer;
  private Timer hideControllersTimer;
  private ProgressBar loadingProgress;
  int seekPosition;
  final Handler handler = new Handler();
  PlayerState playerState;
  boolean paused;
  VideoCastManager castManager;
  private VideoCastConsumerImpl castListener;
  /**
   * Set through setPlaybackLocation; onPause, seekToPosition, togglePlayPause and
   * scheduleControllerHide all branch on it.
   */
  PlaybackLocation playbackLocation;
  protected MediaInfo castClient;
  /**
   * Stays null when the intent carries no "path_chromecast" extra; startCastSession passes it on
   * unchanged.
   */
  MediaInfo remoteMediaInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ijkplayer);

    // goes fullscreen
    this.getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // keep the screen on during playback
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Must run before the local branch below, because updatePlayButton touches loadingProgress and
    // playPauseButton.
    bindViews();

    // get the cast manager as it is needed for several different lifecycle methods
    castManager = NextDriveApplication.getCastManager(IjkVideoPlayerActivity.this);
    // made before onResume registers it with the cast manager
    initCastListener();

    // Without extras nothing below runs: no player is created and the video view gets no surface
    // listener.
    Bundle bundle = this.getIntent().getExtras();
    if (bundle != null) {
      title = bundle.getString("name");
      localPath = bundle.getString("path_ijk");
      chromecastPath = bundle.getString("path_chromecast");

      ActionBar ab = getSupportActionBar();
      ab.setTitle(title);

      //Create metadata (media type 1 = movie)
      MediaMetadata mediaMetadata =
          new MediaMetadata(1);
      mediaMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", "");
      mediaMetadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
      mediaMetadata.putString("com.google.android.gms.cast.metadata.STUDIO", "");

      mediaMetadata.addImage(new WebImage(Uri.parse("")));
      mediaMetadata.addImage(new WebImage(Uri.parse("")));

      if (chromecastPath != null) {
        // stream type 1 = buffered
        remoteMediaInfo =
            new MediaInfo.Builder(chromecastPath)
                .setStreamType(1)
                .setContentType(FileUtil.getMimeType(title))
                .setMetadata(mediaMetadata).build();
      }

      if (castManager.isConnected()) {
        // already connected to a cast device: play remotely
        setPlaybackLocation(PlaybackLocation.REMOTE);

        try {
          // If the device already has this same content id loaded and a remote player exists, the
          // controller is only brought to the front instead of restarting the video from position
          // 0; both paths finish this activity.
          if (castManager.isRemoteMediaLoaded()
              && castManager.getRemoteMediaInformation().getContentId().equals(chromecastPath)
              && castManager.getRemoteMediaPlayer() != null) {
            //Launch extended player interface
            castManager.onTargetActivityInvoked(this);
            finish();
          } else {
            //Launch extended player interface and play the video
            startCastSession(0, true);
            finish();
          }
        } catch (TransientNetworkDisconnectionException e) {
          e.printStackTrace();
        } catch (NoConnectionException e) {
          e.printStackTrace();
        }
      } else {
        // playerState is still null here, so setPlaybackLocation only cancels the (absent) hide
        // timer. BUFFERING then shows the spinner and disables the play button until the prepared
        // listener changes the state.
        setPlaybackLocation(PlaybackLocation.LOCAL);
        playerState = PlayerState.BUFFERING;
        updatePlayButton(playerState);

        // The player itself is created later, in onSurfaceTextureAvailable, once the TextureView
        // has a surface.
        setupVideoView();
      }
    }
  }

  private void bindViews() {
    bufferingIndicator = (View)findViewById(R.id.buffering_indicator);
    startTimeText = (TextView)findViewById(R.id.startText);
    endTimeText = (TextView)findViewById(R.id.endText);
    seekBar = (SeekBar)findViewById(R.id.seekBar1);
    playPauseButton = (ImageView)findViewById(R.id.imageView2);
    loadingProgress = (ProgressBar)findViewById(R.id.progressBar1);
    controllersView = findViewById(R.id.controllers);
  }

  private void setupVideoView() {
    videoView = (TextureView)findViewById(R.id.videoView1);
    videoView.setSurfaceTextureListener(this);
  }

  private void createPlayer(Surface surface) {
    // All options are applied to the fresh player before a surface or data source is attached;
    // prepareSource only runs after this method returns.
    mediaPlayer = new IjkMediaPlayer();
    mediaPlayer.setOption(4, "mediacodec-all-videos", 1);
    mediaPlayer.setOption(4, "start-on-prepared", 0);
    mediaPlayer.setOption(4, "framedrop", 1);
    mediaPlayer.setOption(4, "overlay-format", 842225234);
    mediaPlayer.setOption(4, "mediacodec-handle-resolution-change", 1);
    mediaPlayer.setOption(4, "buffer_size", 5000000);
    mediaPlayer.setOption(2, "skip_loop_filter", 48);

    mediaPlayer.setSurface(surface);
  }

  private void releasePlayer() {
    // Does nothing when the surface was destroyed before a player was ever created.
    if (mediaPlayer != null) {
      mediaPlayer.reset();
      mediaPlayer.release();
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                        int width, int height) {
    Surface surface = new Surface(surfaceTexture);

    // Order matters: setListeners dereferences mediaPlayer, and the prepared listener must be
    // attached before prepareAsync can report completion.
    createPlayer(surface);
    setListeners();

    prepareSource(localPath);
  }


  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
                                          int width, int height) {

  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    releasePlayer();
    // Returning false means the TextureView does not release the SurfaceTexture itself.
    return false;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {

  }

  private void prepareSource(String path) {
    // prepareAsync returns at once, and readiness arrives through the PreparedListener. Any
    // exception is only printed, so the UI stays in BUFFERING.
    if (mediaPlayer != null) {
      try {
        mediaPlayer.setDataSource(path);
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
    }
  }

  private void initCastListener() {
    // Only built here; onResume registers it with the cast manager and onPause removes it.
    castListener = new CastSessionListener(this);
  }

  /**
   * For LOCAL, the 5 s hide is scheduled while PLAYING or BUFFERING and cancelled otherwise. For
   * REMOTE, the controls are forced visible, since scheduleControllerHide never hides them in that
   * mode.
   */
  void setPlaybackLocation(PlaybackLocation location) {

    playbackLocation = location;
    if (location == PlaybackLocation.LOCAL) {
      if (playerState == PlayerState.PLAYING
          || playerState == PlayerState.BUFFERING) {
        scheduleControllerHide();
      } else {
        cancelControllerTimer();
      }
    } else {
      cancelControllerTimer();
      setControllersVisible(true);
    }
  }

  void seekToPosition(int seekPosition) {
    // Every seek restarts the 5 s hide countdown and, after the switch, the trick-play timer.
    scheduleControllerHide();

    switch (playbackLocation) {
      case LOCAL:
        mediaPlayer.seekTo(seekPosition);
        break;
      case REMOTE:
        // A remote seek shows BUFFERING right away; a failure is reported to the user and the
        // state is left as is.
        playerState = PlayerState.BUFFERING;
        updatePlayButton(playerState);
        try {
          castManager.seek(seekPosition);
        } catch (Exception e) {
          ActivityUiUtils.showError(this, e);
        }
        break;
      default:
        break;
    }
    startTrickPlayTimer();
  }

  final void togglePlayPause() {
    // The pending hide is cancelled first, so the controls stay up while paused; resuming
    // reschedules it.
    cancelControllerTimer();
    switch (playerState) {
      case PLAYING:
        playerState = PlayerState.PAUSED;
        mediaPlayer.pause();
        break;
      case PAUSED:
        switch (playbackLocation) {
          case LOCAL:
            // Resuming locally schedules the hide twice, once directly and again through
            // setPlaybackLocation, which now sees PLAYING; the second call replaces the first
            // timer.
            mediaPlayer.start();
            playerState = PlayerState.PLAYING;
            scheduleControllerHide();
            startTrickPlayTimer();
            setPlaybackLocation(PlaybackLocation.LOCAL);
            break;
          case REMOTE:
            try {
              // A remote resume checks connectivity, then reopens the cast controller from
              // position 0 and closes this screen. On failure it returns before updatePlayButton,
              // so the icon keeps showing play.
              castManager.checkConnectivity();
              startCastSession(0, true);
              finish();
            } catch (Exception e) {
              ActivityUiUtils.showError(this, e);
              return;
            }
            break;
          default:
            break;
        }
        break;
      case IDLE:
        // IDLE restarts from position 0; BUFFERING falls to default, and only the button is
        // refreshed.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();

        playerState = PlayerState.PLAYING;
        startTrickPlayTimer();
        break;
      default:
        break;
    }
    updatePlayButton(playerState);
  }

  void startCastSession(int seekPosition, boolean startPlaying) {
    // The HTTPServerService is started before remoteMediaInfo, the start position and the autoplay
    // flag go to the cast controller activity.
    Intent i = new Intent(IjkVideoPlayerActivity.this, HTTPServerService.class);
    startService(i);

    castManager.startCastControllerActivity(this, remoteMediaInfo, seekPosition, startPlaying);
  }

  final void stopTrickPlayTimer() {
    Log.d(TAG, "Stopped TrickPlay Timer");
    // The reference is kept after cancel; startTrickPlayTimer replaces it, and cancelling twice is
    // harmless.
    if (trickPlayTimer != null) {
      trickPlayTimer.cancel();
    }
  }

  final void startTrickPlayTimer() {
    stopTrickPlayTimer();
    trickPlayTimer = new Timer();
    // First run after 100 ms, then every 1000 ms. Fixed-rate scheduling runs late tasks in quick
    // succession to catch up.
    trickPlayTimer.scheduleAtFixedRate(new TrickPlayTask(this), 100, 1000);
    Log.d(TAG, "Restarted TrickPlay Timer");
  }

  final void cancelControllerTimer() {
    if (hideControllersTimer != null) {
      hideControllersTimer.cancel();
    }
  }

  final void scheduleControllerHide() {
    // Cancelling first leaves at most one pending hide. Example: a seek 3 s into a countdown
    // starts a fresh 5 s wait, so the controls hide 8 s after the first schedule.
    if (hideControllersTimer != null) {
      hideControllersTimer.cancel();
    }
    if (playbackLocation != PlaybackLocation.REMOTE) {
      hideControllersTimer = new Timer();
      hideControllersTimer.schedule(new HideControllersTask(this), 5000);
    }
  }

  void setControllersVisible(boolean show) {
    controlsVisible = show;
    if (show) {
      getSupportActionBar().show();
      controllersView.setVisibility(View.VISIBLE);
    } else {
      getSupportActionBar().hide();
      // INVISIBLE rather than GONE keeps the panel's layout space, so the video view does not
      // move.
      controllersView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause() was called");

    // Only local playback is paused. The state becomes PAUSED, so togglePlayPause resumes from
    // here when the user returns.
    if (playbackLocation == PlaybackLocation.LOCAL) {
      if (trickPlayTimer != null) {
        trickPlayTimer.cancel();
        trickPlayTimer = null;
      }
      if (hideControllersTimer != null) {
        hideControllersTimer.cancel();
      }
      if (mediaPlayer != null) {
        mediaPlayer.pause();
      }
      playerState = PlayerState.PAUSED;
      updatePlayButton(playerState);
    }

    // Runs for both locations, undoing the add and increment done in onResume.
    castManager.removeVideoCastConsumer(castListener);
    castManager.decrementUiCounter();
  }

  @Override
  protected void onStop() {
    Log.d(TAG, "onStop() was called");

    super.onStop();

  }

  @Override
  protected void onDestroy() {
    Log.d(TAG, "onDestroy() is called");

    if (null != castManager) {
      // Drops this activity from the cast manager. The timers are cancelled again below, and both
      // cancel paths tolerate a null or already-cancelled timer.
      castManager.clearContext(IjkVideoPlayerActivity.this);
      castListener = null;
    }

    cancelControllerTimer();
    stopTrickPlayTimer();

    super.onDestroy();
  }

  @Override
  protected void onStart() {
    Log.d(TAG, "onStart was called");
    super.onStart();

  }

  @Override
  protected void onResume() {
    Log.d(TAG, "onResume() was called");

    // Fetched again on every resume, then registered and counted; onPause removes and decrements
    // the same pair.
    castManager = NextDriveApplication.getCastManager(this);
    castManager.addVideoCastConsumer(castListener);
    castManager.incrementUiCounter();

    super.onResume();

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    //make sure that we use all available screen space in all configurations
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      // Only landscape and portrait changes resize the video to fill the new screen shape.
      adjustVideoSize();
    }
    super.onConfigurationChanged(newConfig);
  }
  // --------------------------------- Video Player Methods --------------------------- //

  private void setListeners() {
    // Every listener gets this activity. setListeners needs the player created and runs before
    // prepareSource starts preparing.
    mediaPlayer.setOnErrorListener(new ErrorListener(this));
    mediaPlayer.setOnPreparedListener(new PreparedListener(this));
    mediaPlayer.setOnCompletionListener(new CompletionListener(this));
    mediaPlayer.setOnBufferingUpdateListener(new BufferingListener(this));
    videoView.setOnTouchListener(new TouchListener(this));
    seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
    mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(this));
    playPauseButton.setOnClickListener(new PlayButtonListener(this));
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean isConsumed;
    // While a cast session is connected, the volume keys step the cast volume by 0.05 each; other
    // keys get the default handling.
    if (castManager.isConnected()) {
      // volume keys control the cast device volume
      if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        changeVolume(0.05);
      } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        changeVolume(-0.05);
      } else {
        return super.onKeyDown(keyCode, event);
      }
      // After a cast volume step, the event is also passed to the default handler only when the
      // playback status equals 2; otherwise it is reported as consumed.
      isConsumed = castManager.getPlaybackStatus() == 2 ? super.onKeyDown(keyCode, event) : true;
    } else {
      isConsumed = super.onKeyDown(keyCode, event);
    }
    return isConsumed;
  }

  private void changeVolume(double increment) {
    if (castManager != null) {
      try {
        castManager.incrementVolume(increment);
      } catch (Exception e) {
        // A failed volume change is only logged, and the key still counts as handled.
        Log.e(TAG, "onVolumeChange() Failed to change volume", e);
      }
    }
  }

  void updateProgress(int position, int duration) {
    // The bar's range is the duration in the same unit as the position, so its progress can go
    // straight back to seekTo.
    seekBar.setProgress(position);
    seekBar.setMax(duration);
    startTimeText.setText(Utils.formatMillis(position));
    endTimeText.setText(Utils.formatMillis(duration));

  }

  void updatePlayButton(PlayerState state) {

    switch (state) {
      case PLAYING:
        loadingProgress.setVisibility(View.INVISIBLE);
        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_pause_dark));
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setEnabled(true);
        break;
      case PAUSED:
      case IDLE:
        loadingProgress.setVisibility(View.INVISIBLE);
        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setEnabled(true);
        break;
      // BUFFERING keeps the button visible but disabled, with the spinner shown; PAUSED and IDLE
      // share the play icon.
      case BUFFERING:
        playPauseButton.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_av_play_dark));
        playPauseButton.setEnabled(false);
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.menu_video_player, menu);
    // The cast manager fills the media_route_menu_item entry with its route button.
    castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
    return true;
  }

  // Help method for updating the overall screen layout ---------------------------------//

  final void adjustVideoSize() {
    // Fits the video inside the decor view while keeping its aspect ratio.
    int sWidth = getWindow().getDecorView().getWidth();
    int sHeight = getWindow().getDecorView().getHeight();

    double screenWidth = sWidth;
    double screenHeight = sHeight;

    boolean isPortrait = false;
    if (videoView != null) {
      isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    // When the decor size disagrees with the configured orientation (for example, 1080x1920
    // reported while landscape), the sides are swapped before fitting.
    if ((sWidth > sHeight && isPortrait) || (sWidth < sHeight && !isPortrait)) {
      screenWidth = sHeight;
      screenHeight = sWidth;
    }

    double ratioVideo = (double)mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();

    // Example: a 1920x1080 screen (ratio 1.78) and a 640x480 video (ratio 1.33) take the else
    // branch, so the width becomes 1080*1.33 = 1440 with the height kept at 1080.
    if (screenWidth / screenHeight < ratioVideo) {
      screenHeight = screenWidth / ratioVideo;
    } else {
      screenWidth = screenHeight * ratioVideo;
    }

    ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
    // Rounding up keeps fractional sizes from losing a pixel of the fitted area.
    layoutParams.width = (int)Math.ceil(screenWidth);
    layoutParams.height = (int)Math.ceil(screenHeight);
    videoView.setLayoutParams(layoutParams);
    videoView.invalidate();
  }
}
