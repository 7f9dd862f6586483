/*
 * Plays a camera's RTSP stream full screen through IjkMediaPlayer onto a TextureView. onCreate
 * picks the camera from the "index" extra, and checkNetworkAndConnect then chooses a path. A
 * wireless device that is not stale is played directly over Wi-Fi once the surface exists. Any
 * other device is reached through a UDP peer call and a TCP relay call placed via the cloud
 * client, retried every three seconds until it reports state 4. The player is created only after
 * onSurfaceTextureAvailable supplies videoSurface, onPrepared starts playback and a
 * once-per-second traffic monitor, and onError hangs up both calls and dials again.
 */
package com.quavofen.ndconnect.camerastream;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.FileListActivity;
import com.quavofen.ndconnect.CentralServiceDiscovery;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.LogTrace;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.ToastHelper;

import java.io.IOException;
import java.util.Timer;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class NextCamActivity extends AppCompatActivity implements
TextureView.SurfaceTextureListener, IMediaPlayer.OnErrorListener,
IMediaPlayer.OnPreparedListener {
	
	Context context;
	SharedPreferences preferences;
	
	String cameraHost;

	private NetworkClient cameraConfig;

	private CloudClientManager cloudClientManager;
	private CentralServiceDiscovery networkMonitor;
	private DeviceManager deviceManager;
	String serverName;

	private TextureView videoView;

	private SeekBar seekBar;
	private TextView endTextView;
	private View controllersView;
	private View featuresView;
	private ImageView snapshotButton;
	private ImageView fileListButton;
	private Timer progressTimer;
	private Timer hideControlsTimer;
	private ConnectionMode playMode;
	private PlaybackState playState;

	private String streamUrl;
	
	ProgressDialog connectingDialog;
	boolean prepared;
	int cameraIndex;
	String cameraAddress;
	String cameraPort;
	int lastState;
	/** Seconds in a row with an unchanged output frame rate (the stall counter). */
	int lastMode;
	/** State of the relay call to the camera. */
	int relayCallState;
	private TcpProxyOverUdpCall p2pCall;
	private TcpProxyOverTcpRelayCall relayCall;
	/**
	 * Counts the waits for cloud registration in connectViaCloud; a successful registration check
	 * or either hangup resets it.
	 */
	private int reconnectAttempts = 0;
	/**
	 * Carries the delayed ConnectTask retries; clearing its queue is what ends the registration
	 * wait loop.
	 */
	Handler reconnectHandler = new Handler();
	
	IjkMediaPlayer mediaPlayer = null;
	View bufferingIndicator;
	/**
	 * True selects RTSP over HTTP in prepareMediaPlayer. checkNetworkAndConnect sets it false for
	 * the direct Wi-Fi path, and onSurfaceTextureAvailable also uses that value to start playback
	 * at once.
	 */
	boolean httpTransport = true;
	private boolean viewsInitialized = false;
	/**
	 * Set by onPause so that the next onSurfaceTextureAvailable restarts the stream on the HTTP
	 * path.
	 */
	private boolean wasPaused = false;
	
	private TcpProxyOverUdpCallCallback udpCallback =  new P2pCallListener(this);
	private TcpProxyOverTcpRelayCallCallBack relayCallback = new RelayCallListener(this);
	Handler messageHandler = new SnapshotHandler(this);
	private int aspectMode = 0;
	/**
	 * Shared by every TrafficMonitorTask and cancelled only in onDestroy, after which it cannot
	 * schedule again.
	 */
	private Timer timer = new Timer();
	int trafficCounter = 0;
	Handler uiHandler = new PlayerHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ijkplayer);
		// Make window in full screen mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initViews();
		
		context = NextCamActivity.this;
		preferences =PreferenceManager.getDefaultSharedPreferences(context);
		
		cameraConfig = new NetworkClient(context);
		
		cloudClientManager = CloudClientManager.getInstance(context);
		networkMonitor = CentralServiceDiscovery.getInstance(context);
		deviceManager = DeviceManager.getInstance(context);
		
		Bundle extras = NextCamActivity.this.getIntent().getExtras();
		// Without extras, cameraIndex keeps its default 0 and the address and port stay null, so a
		// later startLocalStream stops at its address check.
		if (extras != null) {
			cameraIndex = extras.getInt("index");
			StorageClass storage = deviceManager.getAssociatedAt(cameraIndex).device;
			cameraAddress = storage.ip;
			// The RTSP port is fixed at 554 for every device; connectCamera passes 8554 to the
			// cloud calls separately.
			cameraPort = String.valueOf(554);
			getSupportActionBar().setTitle(storage.name);
		}
		
		connectingDialog = ProgressDialogs.createProgressDialog(context, "", getString(R.string.connecting), true, new ExitCallbackImpl(this));
	
		checkNetworkAndConnect();
	}

	private void checkNetworkAndConnect() {
		if (ConnectivityUtil.isConnected(context) == false) {
			ToastHelper.showToast(context, getString(R.string.no_network));
		}
		else {
			// The direct path is taken only when the device is wireless and not stale. A wired
			// device, or a wireless one marked stale, goes through connectCamera and the cloud.
			if (!(DeviceManager.associatedList.get(cameraIndex).device.isWireless() && 
					!DeviceManager.associatedList.get(cameraIndex).device.isStale())) {
				connectCamera();
			}
			else {
				// Bind process to no_net wifi
				if (DeviceUtil.supportsProcessBinding()) {
					ConnectivityUtil.bindProcessToWifi(context);
				}
				// With httpTransport false, playback starts from onSurfaceTextureAvailable rather
				// than from a cloud call.
				httpTransport = false;
				connectingDialog.show();
			}
		}
	}
	
	private void initViews() {
		if (!viewsInitialized){		
			videoView = (TextureView) findViewById(R.id.videoView1);
			videoView.setSurfaceTextureListener(this);
			bufferingIndicator = this.findViewById(R.id.buffering_indicator);
			endTextView = (TextView)findViewById(R.id.endText);
			seekBar = (SeekBar) findViewById(R.id.seekBar1);

			controllersView = findViewById(R.id.controllers);
			controllersView.setVisibility(View.GONE);

			featuresView = findViewById(R.id.features);
			featuresView.setVisibility(View.VISIBLE);
			
			snapshotButton = (ImageView)findViewById(R.id.snapshot);
			fileListButton = (ImageView)findViewById(R.id.filelist);
			
			// playMode is still null here, which is not REMOTE, so the five-second auto-hide is
			// scheduled at once.
			scheduleHideControls();
			
			viewsInitialized = true;
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        networkMonitor.startDiscovery();
		networkMonitor.register();		
		// Playback counts as unprepared again until the next onPrepared.
		prepared = false;
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		networkMonitor.unregister();
		networkMonitor.stopDiscovery();		
		// Timers are stopped only in LOCAL mode. hideControlsTimer is cancelled but its reference
		// is kept, and scheduleHideControls replaces it later.
		if ( playMode == ConnectionMode.LOCAL ) {
			if (progressTimer != null) {
				progressTimer.cancel();
				progressTimer = null;
			}
			if(hideControlsTimer != null){
				hideControlsTimer.cancel();
			}
			
		}
		wasPaused = true;
	}

	@Override
	protected void onDestroy() {
		// Both hangups also drop any queued ConnectTask retry before the player and the traffic
		// timer are released.
		hangupP2P();
		hangupRelay();
		cancelHideTimer();
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		if(playState == PlaybackState.PLAYING && mediaPlayer != null){
			adjustVideoSize();
		}
		super.onConfigurationChanged(config);
	}

	void startLocalStream(boolean transport) {
		// A null or empty address ends here with a toast, and no player is created.
		if ( cameraAddress == null || cameraAddress.length() == 0) {
			ToastHelper.showToast(context, getString(R.string.connection_failed_title));
			return;
		}
		String urlSpec = "rtsp://(ip):(port)";
		String url = urlSpec.replace("(ip)", cameraAddress).replace("(port)", cameraPort);
		streamUrl = url + "/nextcam";

		LogTrace.logTraceMessage(streamUrl);
		httpTransport = transport;
		
		// setPlayMode runs before playState becomes PLAYING, so whether it schedules the auto-hide
		// depends on the state left from earlier playback.
		setPlayMode(ConnectionMode.LOCAL);
		playState = PlaybackState.PLAYING;

		prepareMediaPlayer(streamUrl);
	}

	private void setPlayMode(ConnectionMode connectionMode) {
		playMode = connectionMode;
		// LOCAL mode auto-hides the controls only while playing or buffering; every other mode
		// cancels the hide timer and keeps the controls shown.
		if ( connectionMode == ConnectionMode.LOCAL ) {
			if ( playState == PlaybackState.PLAYING || playState == PlaybackState.BUFFERING) {
				scheduleHideControls();
			}
			else {
				cancelHideTimer();
			}
		}
		else {
			cancelHideTimer();
			setControlsVisible(true);
		}
	}

	final void cancelHideTimer() {
		if(hideControlsTimer != null){  
    		hideControlsTimer.cancel(); 
    	} 
    }
	
    final void scheduleHideControls() {
    	// A cancelled java.util.Timer cannot be reused, so each call cancels the old timer and
    	// creates a fresh one. REMOTE mode gets no timer, which leaves the controls visible.
    	if(hideControlsTimer != null){  
    		hideControlsTimer.cancel(); 
    	}
		if (playMode != ConnectionMode.REMOTE ) {
			hideControlsTimer = new Timer();
			hideControlsTimer.schedule(new HideControlsTimerTask(this), 5000);
		}
	}

    final void setControlsVisible(boolean visible) {
    	if (visible) {
    		getSupportActionBar().show();
    		featuresView.setVisibility(View.VISIBLE);
    	}
    	else {
			getSupportActionBar().hide();
    		// INVISIBLE rather than GONE keeps the layout space of featuresView while it is
    		// hidden.
    		featuresView.setVisibility(View.INVISIBLE);
    	}
    }
	
    private void setupListeners() {
		// Called from onPrepared, so touches and buttons respond only once a stream has been
		// prepared, and each prepare installs fresh listener objects.
		videoView.setOnTouchListener(new ControlsTouchListener(this));
		snapshotButton.setOnClickListener(new PrimaryClickListener(this));
		fileListButton.setOnClickListener(new SecondaryClickListener(this));
	}

	private void connectCamera() {
		connectingDialog.show();
		connectViaCloud(cameraIndex, udpCallback, relayCallback, 8554);
	}

	final void connectViaCloud(int slot, TcpProxyOverUdpCallCallback udpCallback, 
			TcpProxyOverTcpRelayCallCallBack relayCallback, int port) {

		/*
		 * check if LinkNext Cloud Client is already registered
		 */
		if (cloudClientManager.getState() != 4) {

			reconnectAttempts++;
			if( reconnectAttempts % 5 == 0){
				LogTrace.logTraceMessage("Try to reconnect LinkNextCloudClient...");
				cloudClientManager.reconnectCloudClient();
			}
			
			LogTrace.logTraceMessage("LinkNextCloudClient is not yet registered! Waiting...");

			reconnectHandler.postDelayed(new ConnectTask(NextCamActivity.this, slot, udpCallback, relayCallback, port), 3000);
			return;
		}
		
		LogTrace.logTraceMessage("LinkNextCloudClient is registered.");	

		// Registration resets the counter. Each call is skipped when its callback is null, so a
		// caller can request only one tunnel.
		reconnectAttempts = 0;
		if (udpCallback != null) {
			/*
			 * Test for Udp Tunnel
			 */
			LogTrace.logTraceMessage("Calling P2P: " + DeviceManager.associatedList.get(slot).device.uuid);
			// The call is kept in p2pCall so that hangupP2P can tear it down later.
			p2pCall = new TcpProxyOverUdpCall(cloudClientManager.getCloudClient(), port);
			p2pCall.setCallback(udpCallback);
			p2pCall.call(DeviceManager.associatedList.get(slot).device.uuid,	DeviceManager.associatedList.get(slot).authToken); 
			

		}
		if (relayCallback != null) {
			/*
			 * Test for Relay Tunnel
			 */		
			LogTrace.logTraceMessage("Calling Relay: " + DeviceManager.associatedList.get(slot).device.uuid);
			relayCall = new TcpProxyOverTcpRelayCall(cloudClientManager.getCloudClient(), port);
			relayCall.setCallback(relayCallback);
			relayCall.call(DeviceManager.associatedList.get(slot).device.uuid,	DeviceManager.associatedList.get(slot).authToken);
		}

	}
    
    final void hangupP2P() {
    	reconnectAttempts = 0;
		// Passing null removes every pending callback and message, which drops any queued
		// ConnectTask retry.
		reconnectHandler.removeCallbacksAndMessages(null);
		if (p2pCall != null) {
			LogTrace.logTraceMessage("hangupP2P()");
			// Teardown runs on the thread pool, off the UI thread. The field is cleared at once,
			// so a repeated hangup does nothing.
			new DestroyUdpCallTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, p2pCall);
			p2pCall = null;

		}

	}

	public void hangupRelay() {
		reconnectAttempts = 0;
		reconnectHandler.removeCallbacksAndMessages(null);
		if (relayCall != null) {
			LogTrace.logTraceMessage("hangupRelay()");
			// The relay call is torn down the same way as the peer call, on the thread pool.
			new DestroyRelayCallTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, relayCall);
			relayCall = null;
		}
	}
	
	final void takeSnapshot() {
		Bitmap bitmap = null;
		boolean done = false;
		try{
			// createBitmap throws IllegalArgumentException when the width or height is 0, as
			// before the video size is known. Message 1 on messageHandler reports the failure.
			bitmap = Bitmap.createBitmap(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), Bitmap.Config.ARGB_8888);
		} catch(IllegalArgumentException e){
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 1;
			messageHandler.sendMessage(msg);
			return;
		}
		
		// getBitmap copies the current TextureView frame into bitmap and returns null when the
		// view cannot provide one.
		if (videoView.getBitmap(bitmap) != null) {
			done = true;
		}
		if (bitmap != null && done) {
			// The serial executor saves snapshots one at a time, in request order.
			new SaveSnapshotTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, bitmap);
		} else {
			Message msg = new Message();
			msg.what = 1;
			messageHandler.sendMessage(msg);
		}
	}

	final void openSnapshotList() {

		Intent intent = new Intent(context, FileListActivity.class);

		Bundle bundle = new Bundle();

		// The list opens on the storage of the first plug device, not on the camera, in the fixed
		// snapshot folder.
		int index = DeviceManager.getInstance(context).indexOfFirstPlug();

		bundle.putInt("index", index);

		bundle.putString("path", FileExplorerModes.DEFAULT_FOLDER + "/" + "NextDrive_Connect/Snapshot");
		bundle.putInt("fileExplorerMode", FileExplorerModes.snapshotMode);

		intent.putExtras(bundle);

		startActivity(intent);
	}
	
	private void prepareMediaPlayer(String urlSpec) {
		// A new player is built on every call. videoSurface is assigned only in
		// onSurfaceTextureAvailable, so a call made before it passes null.
		mediaPlayer = new IjkMediaPlayer();
		try {
			mediaPlayer.setSurface(videoSurface);
			mediaPlayer.setDataSource(urlSpec);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 12);
			// RV32 overlay pixel format
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format",	842225234L);
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
			// With start-on-prepared set to 0, the player stays idle after preparing until
			// onPrepared starts it.
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);

			if(httpTransport){
				// Only the HTTP path sets rtsp_transport; the direct Wi-Fi path leaves it unset.
				mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "http");
			}
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", "2000000");
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "igndts");
			mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
	
			mediaPlayer.prepareAsync();
			
			
		} catch (IllegalArgumentException e) {
			NdLog.logDebug("NextCamPlayer", "setDataSource:" + e.toString());
			e.printStackTrace();
		} catch (SecurityException e) {
			NdLog.logDebug("NextCamPlayer", "setDataSource:" + e.toString());
			e.printStackTrace();
		} catch (IllegalStateException e) {
			NdLog.logDebug("NextCamPlayer", "setDataSource or prepareAsync" + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			NdLog.logDebug("NextCamPlayer", "setDataSource:" + e.toString());
			e.printStackTrace();
		} 
	}
	
	private Surface videoSurface;
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		videoSurface = new Surface(surface);
		// The direct path always starts here. The HTTP path restarts only after a pause, so on its
		// first appearance nothing starts in this method.
		if ( !this.httpTransport ) {
			startLocalStream(false);
		} else if (this.wasPaused) {
			startLocalStream(this.httpTransport);
		}
		wasPaused = false;
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The Surface is released only together with a player. Returning false tells TextureView
		// not to release the SurfaceTexture itself.
		if ( mediaPlayer != null ) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			videoSurface.release();
			cancelPositionTimer();
		}
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}
	
	@Override
	public void onPrepared(IMediaPlayer mp) {
		// If the view is hidden when preparation finishes, nothing runs: the player stays
		// unstarted and the dialog stays up.
		if(videoView.isShown()){
			prepared = true;
			bufferingIndicator.setVisibility(View.INVISIBLE);
			connectingDialog.dismiss();
			setupListeners();
			adjustVideoSize();
			mediaPlayer.start();
			playState = PlaybackState.PLAYING;
			startPositionTimer();
			// On the direct path, a device marked stale still plays but shows the failure toast.
			if (!httpTransport && DeviceManager.associatedList.get(cameraIndex).device.isStale()) {
				ToastHelper.showToast(context, getString(R.string.connection_failed_title));
			}
		}
	}

	private void adjustVideoSize() {
		int windowWidth = getWindow().getDecorView().getWidth();
		int windowHeight = getWindow().getDecorView().getHeight();
		double displayWidth = windowWidth;
		double displayHeight = windowHeight;
		double displayRatio = 0;

		boolean orientationConsistant = true;
		if (videoView != null) {
			int orientation = getResources().getConfiguration().orientation;
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				orientationConsistant = false;
			}
		} else {
			orientationConsistant = false;
		}
		// The decor-view size is swapped when it disagrees with the configured orientation. For
		// example, a 1920x1080 window while the configuration reports portrait becomes a 1080x1920
		// area.
		if ((windowWidth > windowHeight && orientationConsistant) || (windowWidth < windowHeight && !orientationConsistant)) {
			displayWidth = windowHeight;
			displayHeight = windowWidth;
		}
		
		double videoWidth =  mediaPlayer.getVideoWidth();
		double videoRatio = (double) mediaPlayer.getVideoWidth() / (double)mediaPlayer.getVideoHeight();

		// Mode 0 fits the video inside the area. For a 1080x1920 area and a 1280x720 video, 0.5625
		// < 1.778, so the height becomes 1080 / 1.778 = 607.5, rounded up to 608. Other modes keep
		// the whole display area.
		switch (aspectMode) {
		// keep the video's aspect ratio inside the display area
		case 0:
			displayRatio = displayWidth / displayHeight;
			if (displayRatio < videoRatio) {
				displayHeight = displayWidth / videoRatio;
			} else {
				displayWidth = displayHeight * videoRatio;
			}
			break;

		default:
			break;
		}
		
		ViewGroup.LayoutParams lp = videoView.getLayoutParams();
		lp.width = (int) Math.ceil(displayWidth);
		lp.height = (int) Math.ceil(displayHeight);
		videoView.setLayoutParams(lp);
		videoView.invalidate();
	}
	
	int lastWidth;
	int lastHeight;
	int lastFlag;
	
	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		// Any player error tears down both tunnels and dials the camera again through the cloud,
		// which shows the connecting dialog again.
		hangupP2P();
		hangupRelay();
		connectCamera();
		return false;
	}
	
	private TrafficMonitorTask trafficMonitor;
	
	private void startPositionTimer() {
		// Each successful prepare schedules another TrafficMonitorTask on the shared timer,
		// running every second; only the latest task is kept in trafficMonitor.
		if ( mediaPlayer != null ) {
			trafficMonitor = new TrafficMonitorTask(this); 
			timer.scheduleAtFixedRate(trafficMonitor, 1, 1000);
		}
	}
	
	final void cancelPositionTimer() {
		// Cancelling the task stops its future runs, while the shared timer stays alive for the
		// next prepare.
		if ( trafficMonitor != null ) {
			trafficMonitor.cancel();
		}
	}
}
