/*
 * Runs the home screen, which shows one pager page for each entry in DeviceManager.associatedList;
 * currentIndex picks the entry that the header labels, action buttons and banners describe.
 * onCreate gets the shared registries, cloud client, relay and MQTT managers and builds the views.
 * onResume starts service discovery, the two polling timers, EventBus delivery and the
 * registration receiver, and onPause stops all of them again; onDestroy closes connections and
 * cancels the timers. EventBus onEvent handlers open MQTT connections (directly or through relay
 * tunnels), record subscription results and either redraw the page or post messages to uiHandler.
 * Clicks open device-specific screens with request codes that onActivityResult uses to refresh
 * state.
 */
package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.ndconnect.activity.FileListActivity;
import com.quavofen.ndconnect.activity.LocalEntryActivity;
import com.quavofen.ndconnect.camerastream.NextCamActivity;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.database.AssociateDbHelper;
import com.quavofen.ndconnect.database.AssociatedEvent;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.gcm.RegistrationIntentService;
import com.quavofen.ndconnect.gcm.SubscribeEvent;
import com.quavofen.ndconnect.gcm.SubscribeIntentService;
import com.quavofen.ndconnect.heartbeatfixerforgcm.HeartbeatFixer;
import com.quavofen.ndconnect.mqttclient.DeviceAddedEvent;
import com.quavofen.ndconnect.mqttclient.DeviceDataEvent;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.pixi.AccessoryEventManager;
import com.quavofen.ndconnect.pixi.PixiMotionActivity;
import com.quavofen.ndconnect.pixi.PixiThermalActivity;
import com.quavofen.ndconnect.pixi.SettingsPixiActivity;
import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.LogTrace;
import com.quavofen.ndconnect.util.MessageEvent;
import com.quavofen.ndconnect.util.NotificationHelper;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.StorageVolume;
import com.quavofen.ndconnect.util.StorageVolumes;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.widgets.MessageBar;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.MqttException;

public class LauncherActivity extends FragmentActivity implements
        LauncherPageFragmentListener {

    private final int dialogId = 1;
    private final int pollPeriodMs = 2000;

    /**
     * "what" codes posted to uiHandler. The two hide codes are also passed as the delay to
     * sendEmptyMessageDelayed, so those banners hide after 8000 ms and 8002 ms.
     */
    private final int msgHideBottomNotification = 8000;
    private final int msgShowBottomNotification = 8001;
    private final int msgHideAccessoryNotification = 8002;
    private final int msgShowAccessoryNotification = 8003;
    private final int msgUpdateNotifications = 8004;
    private final int msgRefreshDevices = 8005;
    private final int msgRefreshPage = 8006;
    private final int connectionRetryLimit = 2;
    int retryCount;
    int retryDelay;
    int pendingState;
    int pendingFlags;
    private static boolean resumed = false;

    private StorageClass storage;

    TextView wifiNameText;
    private TextView deviceNameText;
    private ImageView deviceListIcon;
    private ImageView notificationCenterIcon;
    private TextView settingsText;
    private TextView photoBackupText;
    private TextView ejectText;
    private TextView pixiCameraText;
    private TextView pixiNotificationSwitchText;
    private TextView notificationCountText;
    private RelativeLayout bottomNotificationLayout;
    private RelativeLayout accessoryNotificationLayout;
    MessageBar messageBar;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    ViewPager viewPager;
    ScreenSlidePagerAdapter pagerAdapter;
    AlertDialog connectingDialog;

    private Timer fastTimer;
    private TimerTask fastTask;
    private Timer slowTimer;
    private TimerTask slowTask;
    private BroadcastReceiver registrationReceiver;

    /**
     * Path of primary external storage, read once when the activity is built. showDeviceInfo
     * compares each volume path with it to choose between the volume description and a folder name
     * as the label.
     */
    private String externalStoragePath = Environment
            .getExternalStorageDirectory().getPath();

    Context context;
    NetworkClient settingsHelper;
    DeviceManager deviceRegistry;
    AccessoryDeviceManager gatewayRegistry;
    CentralServiceDiscovery serviceDiscovery;
    CloudClientManager cloudClient;
    RemoteConnectionManager relayManager;
    MqttClientManager mqttManager;

    private final int slowPollMs = 5000;
    private final int connectingTimeoutMs = 60 * 1000;

    /**
     * Added as listener to each local MqttConnection opened in onEvent(DeviceChangeEvent).
     */
    LauncherConnectionStatusListener eventListener = new LauncherConnectionStatusListener(this);
    /**
     * Set on relay tunnels before they are connected, so tunnel state changes reach this activity.
     */
    private MqttConnectionCallback mqttEventListener = new MqttConnectionCallback(this);
    private boolean pendingRefresh = false;
    private boolean pendingConnect = false;
    /**
     * Position both in DeviceManager.associatedList and in the pager. Most page and banner methods
     * read associatedList.get(currentIndex), so it must stay between 0 and size-1; the result
     * handlers clamp it when the list shrinks.
     */
    int currentIndex = 0;
    private int callState = 0;
    /**
     * Cached Version values. updateBottomNotification reads and writes them with the device model
     * number as key, not the page index. Initial capacity 2.
     */
    SparseArray<Version> statusByIndex = new SparseArray<Version>(2);

    /**
     * Carries the delayed and cross-method work of this screen: banner show/hide messages, page
     * refreshes and the connecting timeout. hangupP2pCall and hangupRelayCall clear everything
     * queued on it.
     */
    Handler uiHandler = new LauncherMessageHandler(this);
    /**
     * Posted by showConnectingDialog with a 60 s delay and removed by dismissConnectingDialog.
     */
    private Runnable connectingTimeoutTask = new PlugConnectTimeoutTask(this);

    private TcpProxyOverUdpCall udpCall;
    private TcpProxyOverTcpRelayCall relayCall;
    private TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback udpCallback = new UdpCallCallback(this);
    private TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayCallback = new RelayCallCallback(this);

    /**
     * Reports whether some LauncherActivity is between onResume and onPause, because the flag is
     * static.
     */
    public static boolean isInForeground() {
        return resumed;
    }

    /**
     * Runs when a device entry changes. For an MQTT-capable plug it makes sure an MQTT session
     * exists, either directly on the local network or through a relay tunnel to port 8883. It then
     * redraws the page if the change concerns what is on screen.
     */
    public void onEvent(DeviceChangeEvent event) {
        if (event.device.isPlug() && event.device.isMqttEnabled()) {
            MqttConnection client;
            // Local path: getConnection with true returns a client for this uuid and ip, and
            // connect is only called when the client is not already active, so repeated change
            // events do not open duplicate sessions. The auth token comes from the associatedList
            // entry at event.index.
            if (event.device.isLocalReachable()) {
                client = mqttManager.getConnection(event.device.uuid, event.device.ip, true);
                client.addListener(eventListener);
                if (!client.isActive()) {
                    try {
                        mqttManager.connect(client, NextDriveApplication.clientUuid,
                                DeviceManager.associatedList.get(event.index).authToken);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    } catch (KeyManagementException e) {
                        NdLog.warn("LauncherActivity", "KeyManagementException " + e);
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        NdLog.warn("LauncherActivity", "NoSuchAlgorithmException " + e);
                        e.printStackTrace();
                    }
                }
            } else if (event.device.isRemote()) {
                RemoteTunnel tunnel = relayManager.getTunnel(
                        event.device.uuid, 8883);
                if (tunnel == null) {
                    tunnel = relayManager.getOrCreateTunnel(event.index, 8883);
                    tunnel.setListener(mqttEventListener);
                    relayManager.connectTunnel(tunnel, ConnectionMode.Relay);
                } else {
                    if (!tunnel.isActive()) {
                        tunnel.setListener(mqttEventListener);
                        relayManager.connectTunnel(tunnel, ConnectionMode.Relay);
                    } else {
                        // An active tunnel that is not connected yet is left alone; a later change
                        // event retries this step.
                        if (tunnel.isConnected()) {
                            client = mqttManager.getTunnelConnection(
                                    tunnel.getRemoteId(), tunnel.getHost(), tunnel.getProxyPort(), true);
                            if (client != null && !client.isActive()) {
                                try {
                                    mqttManager.connect(client,
                                            NextDriveApplication.clientUuid,
                                            DeviceManager.associatedList.get(event.index).authToken);
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                } catch (KeyManagementException e) {
                                    NdLog.warn("LauncherActivity", "KeyManagementException " + e);
                                    e.printStackTrace();
                                } catch (NoSuchAlgorithmException e) {
                                    NdLog.warn("LauncherActivity", "NoSuchAlgorithmException " + e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        if (currentIndex != event.index) {
            // Refresh only if one of this gateway's accessories is on screen
            List<Accessory> accessories = gatewayRegistry.getDevicesByType(event.device.uuid);
            for (Accessory accessory : accessories) {
                int index = deviceRegistry.indexOfDevice(accessory.uuid);
                if (currentIndex == index) {
                    refreshLauncherPage();
                    break;
                }
            }
        } else {
            // The changed device is the page on screen: close any connecting dialog opened through
            // show_connecting, redraw, and re-evaluate the firmware banner.
            dismissConnectingDialog();
            refreshLauncherPage();
            updateBottomNotification();
        }
    }

    /**
     * Restarts discovery by stopping and then starting it, so it begins a fresh search with the
     * current network.
     */
    public void onEvent(MessageEvent event) {
        NdLog.info("LauncherActivity", "Received EnforceWifiEvent, Restart ServiceDiscovery...");
        serviceDiscovery.stopDiscovery();
        serviceDiscovery.startDiscovery();
    }

    /**
     * After a gateway reports an added device, drops this gateway's accessories that the gateway
     * no longer lists.
     */
    public void onEvent(DeviceAddedEvent event) {
        removeStaleDevices(event.gatewayUid);
    }

    /**
     * Stores each characteristic reported by a device through addOrUpdateCharacteristic, keyed by
     * uuid, service type, type and iid; one row for each characteristic in the event.
     */
    public void onEvent(DeviceDataEvent event) {
        NdLog.info("LauncherActivity", "onEvent(ObjectServices)");
        for (ServerEndpoint characteristic : event.services.characteristics) {
            NdLog.info("LauncherActivity", "onEvent(): characteristic:"
                    + characteristic.serviceType + "|" + characteristic.type + ", "
                    + characteristic.iid);
            ContentValues values = new ContentValues();
            values.put("uuid", characteristic.uuid);
            values.put("service_type", characteristic.serviceType);
            values.put("type", characteristic.type);
            values.put("iid", Integer.valueOf(characteristic.iid));
            deviceRegistry.addOrUpdateCharacteristic(values);
        }
    }

    /**
     * Sorts incoming events by type code. Codes 22 and 25 only show the message bar, codes 11 and
     * 10 show it and refresh the page, and 68 only refreshes. Refreshes happen only when the
     * event's device is the page on screen. Any other code is ignored.
     */
    public void onEvent(EventItem event) {
        int index = deviceRegistry.indexOfDevice(event.uuid);
        if (event.type.equals("22") || event.type.equals("25")) {
            Message m1 = uiHandler.obtainMessage(msgShowBottomNotification);
            m1.obj = event;
            uiHandler.sendMessage(m1);
        } else if (event.type.equals("11") || event.type.equals("10")) {
            Message m1 = uiHandler.obtainMessage(msgShowBottomNotification);
            m1.obj = event;
            uiHandler.sendMessage(m1);
            if (index == currentIndex) {
                uiHandler.sendEmptyMessage(msgRefreshPage);
            }
        } else if (event.type.equals("68")) {
            if (index == currentIndex) {
                uiHandler.sendEmptyMessage(msgRefreshPage);
            }
        }
    }

    /**
     * Applies the outcome of a mute or unmute request made through SubscribeIntentService. A
     * failed result, or an accessory missing from gatewayRegistry, changes nothing apart from a
     * log line.
     */
    public void onEvent(SubscribeEvent event) {
        String action = event.action;
        String thingUuid = event.thingUuid;
        String[] eventTypes = event.eventTypes;
        int i = gatewayRegistry.indexOfDevice(thingUuid);
        if (i != -1) {
            // Any action other than "unmute" counts as mute.
            boolean mute = !action.equals("unmute");
            Accessory sensor = AccessoryDeviceManager.devices.get(i);
            if (event.success) {
                // Update subscription status on SQL database
                for (String eventType : eventTypes) {
                    for (ServerEndpoint characteristic : sensor.characteristics) {
                        // Matches case-insensitively, so an event type "FF01|22" from
                        // toggleAlarmSubscription matches a characteristic of type "22". Only the
                        // first matching characteristic is updated, in the database and in memory.
                        if (eventType.equalsIgnoreCase("ff01|" + characteristic.type)) {
                            ContentValues values = new ContentValues();
                            values.put("uuid", characteristic.uuid);
                            values.put("service_type", characteristic.serviceType);
                            values.put("type", characteristic.type);
                            values.put("enabled", mute ? false : true);
                            deviceRegistry.addOrUpdateCharacteristic(values);
                            characteristic.enabled = mute ? false : true;
                            break;
                        }
                    }
                }

                // Record the switch in the notification history
                String message = mute ? "\t" + getString(R.string.pixi_notification_off)
                        : "\t" + getString(R.string.pixi_notification_on);
                ContentValues notification = new ContentValues();
                // Each history row takes a new id from NotificationHelper.
                notification.put("msg_id", Long.valueOf(NotificationHelper.nextMessageId(context)));
                notification.put("uuid", thingUuid);
                notification.put("gateway_uid", sensor.hostUuid);
                notification.put("name", sensor.name);
                notification.put("dev_type", Integer.valueOf(sensor.deviceType));
                notification.put("category", Integer.valueOf(0));
                notification.put("type", "nd01");
                notification.put("message", message);
                notification.put("timestamp", Long.valueOf(System.currentTimeMillis()));
                NotificationDbHelper.getInstance(context).addNotification(notification);

                // Alarm subscribe event
                Message m1 = uiHandler.obtainMessage(msgUpdateNotifications);
                Bundle bundle = new Bundle();
                bundle.putBoolean("enabled", !mute);
                bundle.putString("name", sensor.name);
                // arg1 is 1 when alarms were turned on and 0 when muted. The bundle carries the
                // same flag and the accessory name for the handler.
                m1.arg1 = mute ? 0 : 1;
                m1.setData(bundle);
                uiHandler.sendMessage(m1);

                // Called last, after the database and in-memory flags already hold the new state.
                gatewayRegistry.notifySubscriptionChanged(thingUuid);
            }
        } else {
            NdLog.info("LauncherActivity", thingUuid + " not found.");
        }
    }

    /**
     * Order matters here. The device list must be refreshed and loaded before the pager adapter is
     * created, and currentIndex must be settled before refreshLauncherPage reads
     * associatedList.get(currentIndex).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        context = this;
        settingsHelper = new NetworkClient(context);
        deviceRegistry = DeviceManager.getInstance(context);
        deviceRegistry.refresh();

        gatewayRegistry = AccessoryDeviceManager.getInstance(context);
        deviceRegistry.loadDeviceList();

        cloudClient = CloudClientManager.getInstance(context);
        // The network-change receiver registered here is unregistered only in onDestroy, together
        // with the cloud disconnect.
        cloudClient.connectCloudClient();
        cloudClient.registerNetworkChangeReceiver();

        relayManager = RemoteConnectionManager.getInstance(context);
        mqttManager = MqttClientManager.getInstance(context);
        serviceDiscovery = CentralServiceDiscovery
                .getInstance(context);

        wifiNameText = (TextView) findViewById(R.id.textview_wifi_name);
        deviceNameText = (TextView) findViewById(R.id.textview_device_name);
        photoBackupText = (TextView) findViewById(R.id.textview_photo_backup);
        photoBackupText.setOnClickListener(new PbuWarningClickListener(this));
        ejectText = (TextView) findViewById(R.id.textview_eject);
        ejectText.setOnClickListener(new AdminClickListener(this));
        pixiNotificationSwitchText = (TextView) findViewById(R.id.textview_pixi_notification_switch);
        pixiNotificationSwitchText.setOnClickListener(new NetworkCheckClickListener(this));
        pixiCameraText = (TextView) findViewById(R.id.textview_pixi_camera);
        pixiCameraText.setOnClickListener(new LauncherItemActionClickListener(this));
        notificationCountText = (TextView) findViewById(R.id.textview_notification_count);
        bottomNotificationLayout = (RelativeLayout) findViewById(R.id.rl_bottom_notification);
        bottomNotificationLayout.setOnClickListener(new LauncherButtonListener(this));
        accessoryNotificationLayout = (RelativeLayout) findViewById(R.id.rl_bottom_accessory_notification);
        accessoryNotificationLayout.setOnClickListener(new LauncherFirstClickListener(this));
        messageBar = (MessageBar) findViewById(R.id.messagebar);
        messageBar.setOnClickListener(new LauncherItemClickListener(this));
        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_up_out);

		// Instantiate a ViewPager and a PagerAdapter.
		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new ScreenSlidePagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		if (DeviceUtil.isPageTransformerSupported()) {
			viewPager.setPageTransformer(true, new AccessoryPageTransformer(this));
		}

		CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.circlepageindicator);
		mIndicator.setViewPager(viewPager);
		mIndicator.setOnPageChangeListener(new LauncherPageChangeListener(this));
		// Extras choose the start page. A "storage" parcel jumps to the page with the same uuid
		// and may open the connecting dialog. A "notification" uuid jumps to that device's page.
		// Without either, page 0 is drawn. If the uuid is not in the list, currentIndex keeps its
		// value of 0.
		Bundle arguments = getIntent().getExtras();
		if (arguments != null) {
			storage = (StorageClass) arguments.getParcelable("storage");
			String uuid = arguments.getString("notification", null);
			if (storage != null) {
				int index = deviceRegistry.indexOfDevice(storage.uuid);
				if (index != -1) {
					currentIndex = index;
					viewPager.setCurrentItem(currentIndex);
				}
				if (arguments.getBoolean("show_connecting")) {
					showConnectingDialog(getString(R.string.connecting_plug));
				}
			} else if (uuid != null) {
				int index = deviceRegistry.indexOfDevice(uuid);
				if (index != -1) {
					currentIndex = index;
					viewPager.setCurrentItem(currentIndex);
				}
			} else {
				currentIndex = 0;
				refreshLauncherPage();
			}
		} else {
			currentIndex = 0;
			refreshLauncherPage();
		}

		deviceListIcon = (ImageView) findViewById(R.id.imageview_device_list);
        deviceListIcon.setOnClickListener(new LauncherListClickListener(this));
        notificationCenterIcon = (ImageView) findViewById(R.id.imageview_notification_center);
        notificationCenterIcon.setOnClickListener(new LauncherDefaultClickListener(this));
        settingsText = (TextView) findViewById(R.id.textview_settings);
        settingsText.setOnClickListener(new LauncherSecondClickListener(this));

        // The receiver is only created here; it is registered for "registrationComplete" in
        // onResume and unregistered in onPause. The timers are created once and reused by every
        // start/stop pair until onDestroy cancels them.
        registrationReceiver = new TokenReceiver(this);
		fastTimer = new Timer();
		slowTimer = new Timer();
		subscribeToPubsub();
		startHeartbeatFixer();
	}

    /**
     * Handles a relaunch of the running activity. setIntent makes getIntent return the new extras,
     * and the registry is refreshed first because the device list may have changed. A "storage" or
     * "notification" extra selects a page as in onCreate. An extras bundle with neither only logs,
     * while no extras resets to page 0.
     */
    @Override
    protected void onNewIntent(final Intent intent){
        NdLog.info("LauncherActivity", "onNewIntent");
        setIntent(intent);
        deviceRegistry.refresh();
        pagerAdapter.notifyDataSetChanged();
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            storage = (StorageClass) arguments.getParcelable("storage");
            String uuid = arguments.getString("notification", null);
            if (storage != null) {
                int index = deviceRegistry.indexOfDevice(storage.uuid);
                NdLog.info("LauncherActivity", "uid:" + storage.uuid);
                if (index != -1) {
                    currentIndex = index;
                    viewPager.setCurrentItem(currentIndex);
                }
                if (arguments.getBoolean("show_connecting")) {
                    showConnectingDialog(getString(R.string.connecting_plug));
                }
            } else if (uuid != null) {
                int index = deviceRegistry.indexOfDevice(uuid);
                if (index != -1) {
                    currentIndex = index;
                    viewPager.setCurrentItem(currentIndex);
                }
            } else {
                NdLog.info("LauncherActivity", "???");
            }
        } else {
            currentIndex = 0;
            refreshLauncherPage();
        }
        super.onNewIntent(intent);
    }

    /**
     * Request codes match the screens opened here: 1 file list, 2 camera, 3 device list, 4 device
     * settings, 5 firmware update. Code 6 (accessory settings) falls to default and needs no
     * handling. A result code of -99 from codes 1, 2 or 4 shows the authentication-failed dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == -99) {
                    NdLog.info("LauncherActivity", "OPTIGA_FAILED");
                    DialogUtils.showMessage(context, getString(R.string.auth_failed),
                            getString(R.string.optiga_failed_msg), null);
                }
                break;
            case 2:
                if (resultCode == -99) {
                    NdLog.info("LauncherActivity", "OPTIGA_FAILED");
                    DialogUtils.showMessage(context, getString(R.string.auth_failed),
                            getString(R.string.optiga_failed_msg), null);
                }
                break;
            // Returning from the device list: entries may have been added or removed, so the list
            // and adapter are reloaded before any index is used.
            case 3:
                deviceRegistry.refresh();
                pagerAdapter.notifyDataSetChanged();
                if (resultCode == Activity.RESULT_OK) {
                    // Ordered fallbacks: the "index" extra (default 0), then the uuid's position
                    // if it is still registered, else 0.
                    currentIndex = data.getIntExtra("index", 0);
                    String uuid = data.getStringExtra("uuid");
                    if (uuid != null) {
                        int index = deviceRegistry.indexOfDevice(uuid);
                        if (index == -1) {
                            currentIndex = 0;
                        } else {
                            currentIndex = deviceRegistry.indexOfDevice(uuid);
                        }
                    }
                    viewPager.setCurrentItem(currentIndex);
                } else if (currentIndex >= DeviceManager.associatedList.size()) {
                    currentIndex = DeviceManager.associatedList.size() - 1;
                    viewPager.setCurrentItem(currentIndex);
                } else {
                    refreshLauncherPage();
                    updateBottomNotification();
                }
                break;
            case 4:
                if (resultCode == -99) {
                    NdLog.info("LauncherActivity", "OPTIGA_FAILED");
                    DialogUtils.showMessage(context, getString(R.string.auth_failed),
                            getString(R.string.optiga_failed_msg), null);
                }
                // Codes 95, 93, 96 and 94 are only logged.
                if (resultCode == 95) {
                    NdLog.info("LauncherActivity", "JOIN_WIFI_SUCCESS");
                }
                if (resultCode == 93) {
                    NdLog.info("LauncherActivity", "HIDDEN_SSID_SUCCESS");
                }
                if (resultCode == 96) {
                    NdLog.info("LauncherActivity", "DEVICE_RENAME_SUCCESS");
                }
                if (resultCode == 94) {
                    NdLog.info("LauncherActivity", "SET_GUEST_PASSWORD_SUCCESS");
                }
                // A finished firmware upload hides the banner and clears the cached firmware
                // version, so the next updateBottomNotification fetches it again.
                if (resultCode == 97) {
                    NdLog.info("LauncherActivity", "FW_UPLOAD_SUCCESS");
                    hideBottomNotification();
                    DeviceManager.associatedList.get(currentIndex).firmwareVersion = null;
                }
                // Same clamp as the device-list result, since this result can remove the current
                // device from the list.
                if (resultCode == 98) {
                    NdLog.info("LauncherActivity", "BTF_SUCCESS");
                    pagerAdapter.notifyDataSetChanged();
                    if (currentIndex >= DeviceManager.associatedList.size()) {
                        currentIndex = DeviceManager.associatedList.size() - 1;
                        viewPager.setCurrentItem(currentIndex);
                    } else {
                        refreshLauncherPage();
                        updateBottomNotification();
                    }
                }
                break;
            case 5:
                if (resultCode == 97) {
                    NdLog.info("LauncherActivity", "FW_UPLOAD_SUCCESS");
                    hideBottomNotification();
                    DeviceManager.associatedList.get(currentIndex).firmwareVersion = null;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Starts everything onPause stops, in this order: discovery registration, device status
	 * request, discovery, both timers, EventBus, the registration receiver, then badge and banner
	 * refresh.
	 */
	@Override
	@TargetApi(21)
	protected void onResume() {
		// If the Bluetooth flag is set, calls setAdapterEnabled with false and clears the flag, so
		// this runs once each time the flag is set.
		if (BluetoothUtil.available) {
			BluetoothUtil.setAdapterEnabled(BluetoothUtil.getBluetoothAdapter(context), false);
			BluetoothUtil.available = false;
		}
		serviceDiscovery.register();
		cloudClient.getDeviceStatus();
		// Discovery starts only on Wi-Fi. On devices where DeviceUtil requires Wi-Fi info, a
		// non-null getWifiInfo is the test; elsewhere isWifiConnected.
		if (DeviceUtil.isWifiInfoRequired()) {
			if (ConnectivityUtil.getWifiInfo(context) != null) {
				serviceDiscovery.startDiscovery();
			}
		} else {
			if (ConnectivityUtil.isWifiConnected(context)) {
				serviceDiscovery.startDiscovery();
			}
		}
		startFastTimer();
		startSlowTimer();
		EventBus.getDefault().register(this);  // Listen for device changes
		LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
				new IntentFilter("registrationComplete"));
		updatePixiBadge();
		updateNotifications();
		// resumed is static and shared by every instance; isInForeground reads it.
		resumed = true;
		super.onResume();
	}

	/**
	 * Undoes onResume. EventBus is unregistered first, so no onEvent call reaches the activity
	 * while it tears down.
	 */
	@Override
	protected void onPause() {
		EventBus.getDefault().unregister(this);
		stopSlowTimer();
		stopFastTimer();
		serviceDiscovery.unregister();
		serviceDiscovery.stopDiscovery();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
		resumed = false;
		super.onPause();
	}

	/**
	 * Final teardown: cloud client, registries, MQTT, relay tunnels, both calls, then the Timer
	 * threads. After cancel these Timers cannot schedule again, so the start methods must not run
	 * after this point.
	 */
	@Override
	protected void onDestroy() {
		cloudClient.unregisterNetworkChangeReceiver();
		cloudClient.disconnectCloudClient();
		deviceRegistry.close();
		mqttManager.release();
		relayManager.closeAll();
		gatewayRegistry.clearAccessories();
		hangupP2pCall();
		hangupRelayCall();
		fastTimer.cancel();
		slowTimer.cancel();
		super.onDestroy();
	}

	/**
	 * A new TimerTask is built on each start because java.util.Timer refuses to schedule a task
	 * that has been cancelled. The first run is 2000 ms after start, then every 2000 ms.
	 */
	private void startFastTimer() {
		fastTask = new ConnectionPollTask(this);
		fastTimer.schedule(fastTask, pollPeriodMs, pollPeriodMs);
	}

	/**
	 * Cancels only the task, leaving the Timer usable for the next startFastTimer.
	 */
	private void stopFastTimer() {
		if (fastTimer != null) {
			if (fastTask != null) {
				fastTask.cancel();
			}
		}
	}

	/**
	 * Same pattern as the fast timer, with a 5000 ms first delay and period.
	 */
	private void startSlowTimer() {
		slowTask = new NetworkPollTask(this);
		slowTimer.schedule(slowTask, slowPollMs, slowPollMs);
	}

	private void stopSlowTimer() {
		if (slowTimer != null) {
			if (slowTask != null) {
				slowTask.cancel();
			}
		}
	}

	/**
	 * Dispatches a tap on the device icon by type. A phone opens local entry. A reachable plug
	 * opens the camera or the file list, and an unreachable plug goes to connectToDevice. An
	 * accessory opens its own screen.
	 */
	private void onDeviceClicked() {
        if (DeviceManager.associatedList.get(currentIndex).device.isPhone()) {
            openLocalEntry();
        } else if (DeviceManager.associatedList.get(currentIndex).device.isPlug()) {
            // A reachable plug with none of the camera, eject or photo-backup capabilities does
            // nothing.
            if (DeviceManager.associatedList.get(currentIndex).device.isLocalReachable() || DeviceManager.associatedList.get(currentIndex).device.isRemote()) {
                if (DeviceManager.associatedList.get(currentIndex).device.isCamera()) {
                    openNextCam();
                } else if (DeviceManager.associatedList.get(currentIndex).device.canEject()) {
                    openFileList();
                } else if (DeviceManager.associatedList.get(currentIndex).device.canBackupPhotos()) {
                    openFileList();
                }
            } else {
                connectToDevice();
            }
        } else if (DeviceManager.associatedList.get(currentIndex).device.isAccessory()) {
            // Pixi screens need the accessory record from gatewayRegistry to tell the motion model
            // from the thermal model; without that record the tap is ignored.
            if (DeviceManager.associatedList.get(currentIndex).device.isPixi()) {
                int index = gatewayRegistry.indexOfDevice(DeviceManager.associatedList.get(currentIndex).device.uuid);
                if (index != -1) {
                    if (AccessoryDeviceManager.devices.get(index).isPixiG()) {
                        openPixiMotion(DeviceManager.associatedList.get(currentIndex).device.uuid);
                    } else if (AccessoryDeviceManager.devices.get(index).isPixiHt()) {
                        openPixiThermal(DeviceManager.associatedList.get(currentIndex).device.uuid);
                    }
                }
            } else if (DeviceManager.associatedList.get(currentIndex).device.isSmartMeter()) {
                openSmartMeter(DeviceManager.associatedList.get(currentIndex).device.uuid);
            } else if (DeviceManager.associatedList.get(currentIndex).device.isAtmosphereSensor()) {
                openAtmosphereSensor(DeviceManager.associatedList.get(currentIndex).device.uuid);
            } else if (DeviceManager.associatedList.get(currentIndex).device.isSmartSwitch()) {
                openSmartSwitch(DeviceManager.associatedList.get(currentIndex).device.uuid);
            }
        }
	}

    /**
     * Request code 1; the file list gets the page index, not the uuid, so associatedList must keep
     * its order while it is open.
     */
    private void openFileList() {
        Intent it = new Intent(context, FileListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", currentIndex);
        it.putExtras(bundle);
        startActivityForResult(it, 1);
    }

    /**
     * Request code 2, the same code openPixiCamera uses for the camera screen.
     */
    private void openNextCam() {
        Intent it = new Intent(context, NextCamActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", currentIndex);
        it.putExtras(bundle);
        startActivityForResult(it, 2);
    }

    /**
     * The storage parcel is attached only when non-null; started without a result.
     */
    private void openBluetoothSwitch(StorageClass storage) {
        Intent i = new Intent(LauncherActivity.this, BluetoothSwitchActivity.class);
        if (storage != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("storage", storage);
            i.putExtras(bundle);
        }
        startActivity(i);
    }

	/**
	 * Request code 3; onActivityResult reloads the list and chooses the page when it returns.
	 */
	final void openDeviceList() {
        Intent it = new Intent(LauncherActivity.this, DeviceListActivity.class);
        startActivityForResult(it, 3);
	}

	/**
	 * Handles the device info action. For a phone it lists free space per storage volume. For a
	 * reachable plug it opens settings for admins only, and an unreachable plug goes to
	 * connectToDevice. For an accessory it opens accessory settings.
	 */
	final void showDeviceInfo() {
        if (DeviceManager.associatedList.get(currentIndex).device.isPhone()) {
            List<StorageVolume> volumes = StorageVolumes
                    .getStorageVolumes(context);
            StringBuilder availableBuilder = new StringBuilder();
            // The primary volume uses its description as label and is not preceded by a newline.
            // Every other volume starts on a new line labelled by folder name, for example
            // "Internal: x" then "\nsd: y".
            for (StorageVolume volume : volumes) {
                if (volume.path.equals(externalStoragePath)) {
                    availableBuilder.append(volume.getDescription());
                    availableBuilder.append(": " + FileUtil.getAvailableSize(context, externalStoragePath));
                } else {
                    availableBuilder.append('\n' + FileUtil.getFolderName(volume.path));
                    availableBuilder.append(": " + FileUtil.getAvailableSize(context, volume.path));
                }
            }
            DialogUtils.showMessage(
                    context,
                    getString(R.string.available),
                    availableBuilder.toString(), null);
        } else if (DeviceManager.associatedList.get(currentIndex).device.isPlug()) {
            if (DeviceManager.associatedList.get(currentIndex).device.isLocalReachable() || DeviceManager.associatedList.get(currentIndex).device.isRemote()) {
                String role = DeviceManager.associatedList.get(currentIndex).role;
                if (role.equals("admin")) {
                    openSettings();
                } else {
                    DialogUtils.showMessage(context, getString(R.string.permission_denied), getString(R.string.not_admin), null);
                }
            } else {
                connectToDevice();
            }
        } else if (DeviceManager.associatedList.get(currentIndex).device.isAccessory()) {
            int index = gatewayRegistry.indexOfDevice(DeviceManager.associatedList
                    .get(currentIndex).device.uuid);
            if (index != -1) {
                openPixiSettings(AccessoryDeviceManager.devices.get(index).uuid);
            }
        }
    }

	/**
	 * Request code 4; the result case logs the outcome and handles firmware and removal results.
	 */
	private void openSettings() {
        Intent settingsIntent = new Intent(context,
                SettingsMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", currentIndex);
        settingsIntent.putExtras(bundle);
        startActivityForResult(settingsIntent, 4);
    }

    /**
     * Request code 6, which onActivityResult leaves to default; the page index is the only extra.
     */
    private void openPixiSettings(String uuid) {
        Bundle bundle = new Bundle();
        Intent settingsIntent = new Intent(context,
                SettingsPixiActivity.class);
        bundle.putInt("index", currentIndex);
        settingsIntent.putExtras(bundle);
        startActivityForResult(settingsIntent, 6);
    }

    @Override
    public void onIconClicked() {
        onDeviceClicked();
    }

    /**
     * Redraws the header for the current page: connection label, device name and which action
     * buttons are visible. It then asks the page fragment to update its icon. Assumes
     * associatedList has an entry at currentIndex.
     */
    final void refreshLauncherPage() {
        if (DeviceManager.associatedList.get(currentIndex).device.isPhone()) {
            wifiNameText.setVisibility(View.INVISIBLE);
            deviceNameText.setText(DeviceManager.associatedList.get(currentIndex).device.name);
            photoBackupText.setVisibility(View.GONE);
            ejectText.setVisibility(View.GONE);
            pixiCameraText.setVisibility(View.GONE);
            pixiNotificationSwitchText.setVisibility(View.GONE);
        } else if (DeviceManager.associatedList.get(currentIndex).device.isPlug()) {
            wifiNameText.setVisibility(View.VISIBLE);
            // Label priority: direct connect, then same Wi-Fi (shows the current SSID), then
            // remote, else unreachable.
            if (DeviceManager.associatedList.get(currentIndex).device.isDirectConnect()) {
                wifiNameText.setText(R.string.direct_connect);
            } else if (DeviceManager.associatedList.get(currentIndex).device.isSameWifi()) {
                wifiNameText.setText(ConnectivityUtil.getSsid(context));
            } else if (DeviceManager.associatedList.get(currentIndex).device.isRemote()) {
                wifiNameText.setText(R.string.remote_access);
            } else {
                wifiNameText.setText(R.string.unreachable);
            }
            deviceNameText.setText(DeviceManager.associatedList.get(currentIndex).device.name);
            // At most one of photo backup or eject is shown; a camera plug shows neither.
            if (DeviceManager.associatedList.get(currentIndex).device.isCamera()) {
                photoBackupText.setVisibility(View.GONE);
                ejectText.setVisibility(View.GONE);
            } else if (DeviceManager.associatedList.get(currentIndex).device.canEject()) {
                photoBackupText.setVisibility(View.GONE);
                ejectText.setVisibility(View.VISIBLE);
            } else if (DeviceManager.associatedList.get(currentIndex).device.canBackupPhotos()) {
                photoBackupText.setVisibility(View.VISIBLE);
                ejectText.setVisibility(View.GONE);
            } else {
                photoBackupText.setVisibility(View.GONE);
                ejectText.setVisibility(View.GONE);
            }
            pixiCameraText.setVisibility(View.GONE);
            pixiNotificationSwitchText.setVisibility(View.GONE);
        } else if (DeviceManager.associatedList.get(currentIndex).device.isAccessory()) {
            // Defaults assume a connected accessory with alarms off. An accessory missing from
            // gatewayRegistry keeps these defaults, so its label follows the device's own
            // reachability.
            boolean isConnected = true;
            boolean isGatewayConnected = true;
            boolean isPixiAlarmOn = false;
            String type = null;
            int index = gatewayRegistry.indexOfDevice(DeviceManager.associatedList.get(currentIndex).device.uuid);
            if (index != -1) {
                String gatewayUid = AccessoryDeviceManager.devices.get(index).hostUuid;
                // Two separate checks: whether the gateway still offers the accessory's service,
                // and whether the accessory itself is enabled. A disabled accessory always shows
                // connection lost; a missing service matters only for direct and same-Wi-Fi links.
                isGatewayConnected = gatewayRegistry.hasAccessoryService(gatewayUid, DeviceManager.associatedList.get(currentIndex).device.uuid);
                isConnected = gatewayRegistry.isAccessoryEnabled(gatewayUid, DeviceManager.associatedList.get(currentIndex).device.uuid);
                type = AccessoryDeviceManager.devices.get(index).model;
                if ("Pixi-G".equals(type)) {
                    // The alarm counts as on for model "Pixi-G" when characteristic ff01/22 is
                    // enabled, and for "Pixi-HT" when ff01/11 or ff01/10 is.
                    isPixiAlarmOn = gatewayRegistry.isCharacteristicEnabled(AccessoryDeviceManager.devices.get(index).uuid, "ff01", "22");
                } else if ("Pixi-HT".equals(type)) {
                    isPixiAlarmOn = gatewayRegistry.isCharacteristicEnabled(AccessoryDeviceManager.devices.get(index).uuid, "ff01", "11");
                    isPixiAlarmOn = isPixiAlarmOn || gatewayRegistry.isCharacteristicEnabled(AccessoryDeviceManager.devices.get(index).uuid, "ff01", "10");
                }
            }
            wifiNameText.setVisibility(View.VISIBLE);
            if (isConnected) {
                if (DeviceManager.associatedList.get(currentIndex).device.isDirectConnect()) {
                    if (isGatewayConnected) {
                        wifiNameText.setText(R.string.direct_connect);
                    } else {
                        wifiNameText.setText(R.string.mqtt_connection_lost);
                    }
                } else if (DeviceManager.associatedList.get(currentIndex).device.isSameWifi()) {
                    if (isGatewayConnected) {
                        wifiNameText.setText(ConnectivityUtil.getSsid(context));
                    } else {
                        wifiNameText.setText(R.string.mqtt_connection_lost);
                    }
                } else if (DeviceManager.associatedList.get(currentIndex).device.isRemote()) {
                    wifiNameText.setText(R.string.remote_access);
                } else {
                    wifiNameText.setText(R.string.unreachable);
                }
            } else {
                wifiNameText.setText(R.string.mqtt_connection_lost);
            }
            deviceNameText.setText(DeviceManager.associatedList.get(currentIndex).device.name);
            photoBackupText.setVisibility(View.GONE);
            ejectText.setVisibility(View.GONE);
            pixiCameraText.setVisibility(View.GONE);
            pixiNotificationSwitchText.setVisibility(View.GONE);
            // The camera button is for "Pixi-G" only. Every Pixi gets the alarm switch, whose icon
            // and text follow isPixiAlarmOn.
            if (DeviceManager.associatedList.get(currentIndex).device.isPixi()) {
                if ("Pixi-G".equals(type)) {
                    pixiCameraText.setVisibility(View.VISIBLE);
                } else {
                    pixiCameraText.setVisibility(View.GONE);
                }
                pixiNotificationSwitchText.setVisibility(View.VISIBLE);
                if (isPixiAlarmOn) {
                    pixiNotificationSwitchText.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_notification_on, 0, 0);
                    pixiNotificationSwitchText.setText(R.string.pixi_alarm_switch_on);
                } else {
                    pixiNotificationSwitchText.setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.ic_notification_off, 0, 0);
                    pixiNotificationSwitchText.setText(R.string.pixi_alarm_switch_off);
                }
            }
        }

        // The fragment for the page may not exist yet, for example before the pager has created
        // it; then only a warning is logged.
        LauncherPageFragment pageFragment = (LauncherPageFragment) pagerAdapter.getExistingItem(currentIndex);
        if (pageFragment != null) {
            pageFragment.updateDeviceIcon(currentIndex,
                    DeviceManager.associatedList.get(currentIndex).device.storageType, DeviceManager.associatedList.get(currentIndex).device.capabilityFlag);
        } else {
            NdLog.warn("LauncherActivity", "LauncherPageFragment:" + currentIndex + "is null.");
        }
    }

    /**
     * Removes from the device registry this gateway's accessories that the gateway no longer lists
     * and that are inactive. If the gateway's listing is null, nothing is removed.
     */
    private void removeStaleDevices(String uuid) {
        // Work on a copy of this gateway's accessories, so that removals below never touch the
        // registry's lists and other gateways' accessories are left alone.
        List<Accessory> recentAccessories = new ArrayList<Accessory>(gatewayRegistry.getDevicesByType(uuid));
        List<AccessorySpec> outdatedEntries = gatewayRegistry.getAccessories(uuid);
        if (outdatedEntries != null) {
            // Accessories still reported by the gateway are kept
            for (AccessorySpec sEntry : outdatedEntries) {
                for (Accessory sensor : recentAccessories) {
                    if (sEntry.uuid
                            .equals(sensor.uuid)) {
                        recentAccessories.remove(sensor);
                        break;
                    }
                }
            }
            // Whatever is left was not reported; it is removed only if it is also inactive.
            for (Accessory sensor : recentAccessories) {
                if (!sensor.active) {
                    deviceRegistry.removeDevice(sensor.uuid);
                }
            }
        }
    }

	/**
	 * Shows a full-window connecting dialog with a rotating circle, an animated signal icon and a
	 * close button, and arms the 60 s timeout.
	 */
	private void showConnectingDialog(String msg) {
		Rect r = new Rect();
		Window window = this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(r);
		View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_connecting, null);
		// Minimum size is 90 % of the visible window frame; for example 1080 × 1920 gives 972 ×
		// 1728.
		dialogView.setMinimumWidth((int)(r.width() * 0.9f));
		dialogView.setMinimumHeight((int)(r.height() * 0.9f));
		ImageView ccwRotationCircle = (ImageView) dialogView.findViewById(R.id.imageview_connecting_circle);
		Animation clockwiseRotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
		ccwRotationCircle.startAnimation(clockwiseRotation);
		ImageView connectingSignal = (ImageView) dialogView.findViewById(R.id.imageview_connecting_icon);
		connectingSignal.setBackgroundResource(R.anim.wifi_signal);
		AnimationDrawable connectingSignalAnimation = (AnimationDrawable) connectingSignal.getBackground();
		connectingSignalAnimation.start();
		TextView connectingMessage = (TextView) dialogView.findViewById(R.id.textview_connecting_msg);
		connectingMessage.setText(msg);
		TextView closeButton = (TextView) dialogView.findViewById(R.id.textview_close);
		closeButton.setOnClickListener(new LauncherStopClickListener(this));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogView);
		connectingDialog = builder.create();
		connectingDialog.show();
		// The timeout runs after 60 s unless dismissConnectingDialog removes it first.
		uiHandler.postDelayed(connectingTimeoutTask, connectingTimeoutMs);
	}

	/**
	 * Does nothing unless the dialog is showing; otherwise it removes the pending timeout and then
	 * dismisses.
	 */
	final void dismissConnectingDialog() {
		if (connectingDialog != null && connectingDialog.isShowing()) {
            NdLog.info("LauncherActivity", "dismissConnectingDialog()");
			uiHandler.removeCallbacks(connectingTimeoutTask);
			connectingDialog.dismiss();
		}
	}

    /**
     * Loads the status for a key in the background; updateBottomNotification passes the device
     * model.
     */
    private void loadDeviceStatus(int index) {
        new ArchiveVersionTask(this).execute(index);
    }

	/**
	 * Fetches the device's firmware info in the background by uuid.
	 */
	private void fetchFirmwareInfo(String uuid) {
        NdLog.info("LauncherActivity", "getPlugFirmwareInfo():" + uuid);
        new XmlServiceTask(this).execute(uuid);
	}

	/**
	 * True only when a Version is cached for the key, the given string parses, and the cached
	 * Version is greater. For example, cached 1.2 against "1.1" gives true, and an unparseable
	 * string gives false.
	 */
	final boolean matchesStatus(int index, String dVersion) {
        Version checked = FileSizeCalculator.parseVersion(dVersion);
        return statusByIndex.get(index) != null
                && (checked != null ? FileSizeCalculator.isGreaterThan(statusByIndex.get(index), checked)
                : false);
    }

	/**
	 * The visibility check keeps the slide-in from replaying when the banner is already up.
	 */
	final void showBottomNotification() {
		if (bottomNotificationLayout.getVisibility() == View.GONE) {
            NdLog.info("LauncherActivity", "showBottomNotification()");
			bottomNotificationLayout.setVisibility(View.VISIBLE);
			bottomNotificationLayout.startAnimation(slideInAnimation);
		}
	}

	/**
	 * The slide-out starts before GONE is set, so the animation still plays.
	 */
	final void hideBottomNotification() {
		if (bottomNotificationLayout.getVisibility() == View.VISIBLE) {
            NdLog.info("LauncherActivity", "hideBottomNotification()");
			bottomNotificationLayout.startAnimation(slideOutAnimation);
			bottomNotificationLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the banner only for a local, reachable plug whose role is admin, and only when the
	 * cached status for its model is newer than its firmware version. Missing data triggers loads
	 * instead; other devices and roles always hide it.
	 */
	final void updateBottomNotification() {
        if (DeviceManager.associatedList.get(currentIndex).device.isPlug()) {
            if (DeviceManager.associatedList.get(currentIndex).device.isLocalReachable()
                    && DeviceManager.associatedList.get(currentIndex).role
                    .equals("admin")) {
                // Decides only when both values are known. If either is missing, the banner keeps
                // its current state until a later call.
                if (statusByIndex.get(DeviceManager.associatedList.get(currentIndex).device.model) != null) {
                    if (DeviceManager.associatedList.get(currentIndex).firmwareVersion != null) {
                        if (matchesStatus(DeviceManager.associatedList.get(currentIndex).device.model, DeviceManager.associatedList.get(currentIndex).firmwareVersion)) {
                            showBottomNotification();
                        } else {
                            hideBottomNotification();
                        }
                    }
                }
                // Status is cached per model, so it is fetched once for all plugs of that model.
                if (statusByIndex.get(DeviceManager.associatedList.get(currentIndex).device.model) == null) {
                    loadDeviceStatus(DeviceManager.associatedList.get(currentIndex).device.model);
                }
                // A null firmware version, such as after a successful upload, triggers a fresh
                // fetch.
                if (DeviceManager.associatedList.get(currentIndex).firmwareVersion == null) {
                    if (!DeviceManager.associatedList.get(currentIndex).device.isAccessory()) {
                        fetchFirmwareInfo(DeviceManager.associatedList.get(currentIndex).device.uuid);
                    }
                }
            } else {
                hideBottomNotification();
            }
        } else if (DeviceManager.associatedList.get(currentIndex).device.isAccessory()) {
            hideBottomNotification();
        } else {
            hideBottomNotification();
        }
    }

    /**
     * Shows the accessory banner. type 1 selects the security icon and any other value the info
     * icon. enabled sets whether it can be tapped, and timed makes it hide after 8002 ms.
     */
    private void showAccessoryNotification(int type, String msg, boolean timed, boolean enabled) {
        if (accessoryNotificationLayout.getVisibility() == View.GONE) {
            accessoryNotificationLayout.setVisibility(View.VISIBLE);
            accessoryNotificationLayout.startAnimation(slideInAnimation);
        } else if (accessoryNotificationLayout.getVisibility() == View.VISIBLE) {
            // If already showing, the banner is hidden first and its pending hide is cancelled, so
            // the new message gets a full display period.
            accessoryNotificationLayout.setVisibility(View.GONE);
            uiHandler.removeMessages(msgHideAccessoryNotification);
        }
        TextView msgView = (TextView) accessoryNotificationLayout
                .findViewById(R.id.textview_notification);
        msgView.setText(msg);
        Drawable drawable;
        if (type == 1) {
            drawable = getResources().getDrawable(R.drawable.ic_security);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_info);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        msgView.setCompoundDrawables(drawable, null, null, null);
        accessoryNotificationLayout.setClickable(enabled);
        accessoryNotificationLayout.setVisibility(View.VISIBLE);
        // Untimed banners stay until hideAccessoryNotification runs.
        if (timed) {
            accessoryNotificationLayout.startAnimation(slideInAnimation);
            uiHandler.sendEmptyMessageDelayed(msgHideAccessoryNotification, msgHideAccessoryNotification);
        }
    }

    final void hideAccessoryNotification() {
        if (accessoryNotificationLayout.getVisibility() == View.VISIBLE) {
            accessoryNotificationLayout.startAnimation(slideOutAnimation);
            accessoryNotificationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the accessory banner. On a plug's page, it offers pairing when the gateway lists a
     * pairable accessory not yet registered. On an accessory's page, it shows the current alarm
     * messages. Phone pages leave the banner as it is.
     */
    final void updateNotifications() {
        if (DeviceManager.associatedList.get(currentIndex).device.isPlug()) {
            boolean isNew = false;
            List<AccessorySpec> entryList = gatewayRegistry.getAccessories(DeviceManager.associatedList.get(currentIndex).device.uuid);
            if (entryList != null) {
                // A reported accessory that is not registered yet and can be paired
                for (AccessorySpec sEntry : entryList) {
                    if (-1 == deviceRegistry.indexOfDevice(sEntry.uuid)) {
                        if (sEntry.pairable) {
                            isNew = true;
                            break;
                        }
                    }
                }
            }
            if (isNew) {
                showAccessoryNotification(0, getString(R.string.main_new_pixi_available), true, true);
            } else {
                hideAccessoryNotification();
            }
        } else if (DeviceManager.associatedList.get(currentIndex).device.isAccessory()) {
            int index = gatewayRegistry.indexOfDevice(DeviceManager.associatedList.get(currentIndex).device.uuid);
            if (index != -1) {
                List<EventItem> alarms = gatewayRegistry.getCharacteristics(DeviceManager.associatedList.get(currentIndex).device.uuid);
                // The separator goes only after the first message. For example, three alarms A, B,
                // C give "A \ BC".
                if (alarms != null && alarms.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < alarms.size(); i++) {
                        builder.append(alarms.get(i).message);
                        if (alarms.size() > 1 && i == 0) {
                            builder.append(" \\ ");
                        }
                    }
                    showAccessoryNotification(1, builder.toString(), false, false);
                    return;
                }
                hideAccessoryNotification();
            } else {
                hideAccessoryNotification();
            }
        }
    }

	/**
	 * Sums unread event counts over every accessory in associatedList; for example 2 and 3 show
	 * "5". Zero hides the badge but keeps its space.
	 */
	final void updatePixiBadge() {
		AccessoryEventManager eventManager = AccessoryEventManager.getInstance(context);
		int eventCount = 0;
        for (int i = 0; i < DeviceManager.associatedList.size(); i++) {
            if (DeviceManager.associatedList.get(i).device.isAccessory()) {
                eventCount += eventManager.getEventCount(DeviceManager.associatedList.get(i).device.uuid);
            }
        }
		if (eventCount > 0) {
			notificationCountText.setText(String.valueOf(eventCount));
			notificationCountText.setVisibility(View.VISIBLE);
		} else {
			notificationCountText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Restarts the message bar for each new event: a visible bar is reset and its pending hide
	 * cancelled, then it slides in again and hides after 8000 ms.
	 */
	final void showMessageBar(EventItem data) {
		messageBar.setMessage(data);
		if(messageBar.getVisibility() == View.VISIBLE) {
			messageBar.setVisibility(View.GONE);
			uiHandler.removeMessages(msgHideBottomNotification);
		}
		messageBar.setVisibility(View.VISIBLE);
		messageBar.startAnimation(slideInAnimation);
		uiHandler.sendEmptyMessageDelayed(msgHideBottomNotification, msgHideBottomNotification);
	}

	final void hideMessageBar() {
		if (messageBar.getVisibility() == View.VISIBLE) {
            NdLog.info("LauncherActivity", "hideBottomNotification()");
			messageBar.startAnimation(slideOutAnimation);
			messageBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Request code 5; ip and port are passed as strings. overridePendingTransition(0, 0) turns off
	 * the transition animation.
	 */
	final void openFirmwareUpdate() {
        Intent i = new Intent(LauncherActivity.this, SettingsFWUActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("storage", DeviceManager.associatedList.get(currentIndex).device);
        bundle.putString("ip", DeviceManager.associatedList.get(currentIndex).device.ip);
        bundle.putString("port", String.valueOf(DeviceManager.associatedList.get(currentIndex).device.port));
        i.putExtras(bundle);
        startActivityForResult(i, 5);
        overridePendingTransition(0, 0);
    }

    /**
     * A null uuid opens the notification center instead of a device screen.
     */
    final void openPixiMotion(String uuid) {
        Intent i;
        if (uuid == null) {
            i = new Intent(this, NotificationCenterActivity.class);
        } else {
            i = new Intent(this, PixiMotionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uuid", uuid);
            i.putExtras(bundle);
        }
        startActivity(i);
    }

	/**
	 * The thermal, meter, switch and atmosphere openers all return without action on a null uuid.
	 */
	private void openPixiThermal(String uuid) {
		if (uuid == null) {
			return;
		}
		Intent i = new Intent(this, PixiThermalActivity.class);
        Bundle bundle = new Bundle();
		bundle.putString("uuid", uuid);
		i.putExtras(bundle);
        startActivity(i);
	}

	private void openSmartMeter(String uuid) {
		if (uuid == null) {
			return;
		}
		Intent i = new Intent(this, SmartMeterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uuid", uuid);
		i.putExtras(bundle);
        startActivity(i);
	}

	private void openSmartSwitch(String uuid) {
		if (uuid == null) {
			return;
		}
		Intent i = new Intent(this, SmartSwitchActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uuid", uuid);
		i.putExtras(bundle);
        startActivity(i);
	}

	private void openAtmosphereSensor(String uuid) {
		if (uuid == null) {
			return;
		}
		Intent i = new Intent(this, AtmosphereSensorActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("uuid", uuid);
		i.putExtras(bundle);
        startActivity(i);
	}

	/**
	 * Opens the camera linked to a "Pixi-G" accessory; a "Pixi-HT" opens its thermal screen.
	 * tIndex starts as the gateway's position in associatedList.
	 */
	final void openPixiCamera(String uuid) {
        int index = gatewayRegistry.indexOfDevice(uuid);
        if (index != -1) {
            Accessory sensor = AccessoryDeviceManager.devices.get(index);
            if (sensor.isPixiG()) {
                int tIndex = DeviceManager.getInstance(context).indexOfDevice(sensor.hostUuid);
                if (tIndex != -1) {
                    // Model 7 gateways have no camera of their own; use the associated one
                    if (DeviceManager.associatedList.get(tIndex).device.model == 7) {
                        // Uses the first device associated with this accessory's code 22 events.
                        // If that device is not registered, tIndex becomes -1 and nothing opens.
                        List<AssociatedEvent> temp = AssociateDbHelper.getInstance(this).getAssociatedEvents(uuid,
                                "22");
                        if (null != temp && temp.size() > 0) {
                            String camthingUuid = temp.get(0).associatedDevice;
                            tIndex = DeviceManager
                                    .getInstance(context)
                                    .indexOfDevice(camthingUuid);
                        } else {
                            ToastHelper.showToast(context,
                                    getString(R.string.association_cam_null));
                            tIndex = -1;
                        }
                    }
                    // The chosen entry must be a camera; otherwise a toast reports it as
                    // unplugged.
                    if (tIndex != -1) {
                        if (DeviceManager.associatedList.get(tIndex).device.isCamera()) {
                            Intent i = new Intent(context, NextCamActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("index", tIndex);
                            i.putExtras(bundle);
                            startActivityForResult(i, 2);
                        } else {
                            ToastHelper.showToast(context,
                                    getString(R.string.cam_unplugged));
                        }
                    }
                }
            } else if (sensor.isPixiHt()) {
                openPixiThermal(uuid);
            }
        }
    }

    /**
     * Admins on devices with a Bluetooth adapter go to the Bluetooth switch screen for the current
     * device; everyone else gets the unreachable Wi-Fi screen.
     */
    final void connectToDevice() {
        if (DeviceManager.associatedList.get(currentIndex).role.equals("admin")
                && BluetoothUtil.isSupported(context)
                && BluetoothUtil.getBluetoothAdapter(context) != null) {
            openBluetoothSwitch(DeviceManager.associatedList.get(currentIndex).device);
        } else {
            openUnreachableWifi();
        }
    }

    private void openUnreachableWifi() {
        Intent i = new Intent(LauncherActivity.this, UnreachableWifiActivity.class);
        startActivity(i);
        overridePendingTransition(0, 0);
    }

	/**
	 * Starts a manual (auto false) photo backup for one uuid through the service. Without a
	 * network connection it only logs.
	 */
	final void startPhotoBackup(String uuid) {
		if (ConnectivityUtil.isConnected(context)) {
			List<String> uuids = new ArrayList<String>();
			uuids.add(uuid);
			Intent intent = new Intent(context, PBUService.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("uuids", (ArrayList<String>) uuids);
			bundle.putBoolean("auto", false);
			intent.putExtras(bundle);
			startService(intent);
		} else {
			NdLog.warn("LauncherActivity", "No network connection, skip this backup...");
		}
	}

    /**
     * The eject service receives the page index, not the uuid.
     */
    final void startEjectService() {
        Intent i = new Intent(context, EjectService.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", currentIndex);
        i.putExtras(bundle);
        startService(i);
    }

    private void openLocalEntry() {
        Intent it = new Intent(context, LocalEntryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", currentIndex);
        it.putExtras(bundle);
        startActivity(it);
    }

	/**
	 * Android pattern form: wait 30 ms, vibrate 50, wait 30, vibrate 50. A repeat index of -1
	 * plays it once.
	 */
	final void vibrateFeedback() {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = {30, 50, 30, 50};
		vibrator.vibrate(pattern, -1);
	}

    /**
     * Flips alarm delivery for an accessory whose gateway is registered and is not a smart switch.
     * It changes the MQTT topic subscriptions directly when a connected client exists, and always
     * asks SubscribeIntentService to record the change.
     */
    final void toggleAlarmSubscription(String thingUuid) {
        int index = gatewayRegistry.indexOfDevice(thingUuid);
        if (index != -1) {
            Accessory sensor = AccessoryDeviceManager.devices.get(index);
            String gatewayId = sensor.hostUuid;
            int gIndex = deviceRegistry.indexOfDevice(gatewayId);
            if (gIndex != -1 && !DeviceManager.associatedList.get(gIndex).device.isSmartSwitch()) {
                String[] msgTypes = null;
                String[] eventTypes = null;
                boolean subscribe = false;
                if (sensor.isPixiG()) {
                    String thingService = "ff01".toUpperCase();
                    ServerEndpoint motion = gatewayRegistry.getCharacteristic(thingUuid, "ff01", "22");
                    ServerEndpoint motionConfig = gatewayRegistry.getCharacteristic(thingUuid, "ff01", "25");
                    msgTypes = new String[] {
                            motion.getTopic(),
                            motionConfig.getTopic()};
                    eventTypes = new String[] {
                            thingService + "|" + "22",
                            thingService + "|" + "25"};
                    // Subscribe only when every listed characteristic is disabled. If any one is
                    // enabled, the toggle unsubscribes all of them.
                    subscribe = !motion.enabled && !motionConfig.enabled;
                } else if (sensor.isPixiHt()) {
                    String thingService = "ff01".toUpperCase();
                    ServerEndpoint humidity = gatewayRegistry.getCharacteristic(thingUuid, "ff01", "11");
                    ServerEndpoint contact = gatewayRegistry.getCharacteristic(thingUuid, "ff01", "10");
                    ServerEndpoint motionConfig = gatewayRegistry.getCharacteristic(thingUuid, "ff01", "25");
                    msgTypes = new String[] {
                            humidity.getTopic(),
                            contact.getTopic(),
                            motionConfig.getTopic()};
                    eventTypes = new String[] {
                            thingService + "|" + "11",
                            thingService + "|" + "10",
                            thingService + "|" + "25"};
                    // Same rule across all three characteristics of a "Pixi-HT".
                    subscribe = !humidity.enabled && !contact.enabled && !motionConfig.enabled;
                } else {
                    return;
                }
                // Client lookup mirrors onEvent(DeviceChangeEvent): direct for a local gateway,
                // else through an already connected relay tunnel to port 8883. A tunnel that is
                // missing or not connected leaves client null.
                MqttConnection client = null;
                if (DeviceManager.associatedList.get(gIndex).device.isLocalReachable()) {
                    client = mqttManager.getConnection(
                            DeviceManager.associatedList.get(gIndex).device.uuid,
                            DeviceManager.associatedList.get(gIndex).device.ip,
                            true);
                } else if (DeviceManager.associatedList.get(gIndex).device.isRemote()) {
                    RemoteTunnel tunnel = relayManager.getTunnel(DeviceManager.associatedList.get(gIndex).device.uuid, 8883);
                    if (tunnel != null && tunnel.isConnected()) {
                        client = mqttManager.getTunnelConnection(
                                DeviceManager.associatedList.get(gIndex).device.uuid, tunnel.getHost(),
                                tunnel.getProxyPort(), true);
                    }
                }
                // Topic changes happen only on a connected client; otherwise only the connection
                // state is logged.
                if (client != null) {
                    try {
                        if (client.isConnected()) {
                            if (subscribe) {
                                NdLog.info("LauncherActivity", DeviceManager.associatedList.get(gIndex).device.name + ": subscribe");
                                mqttManager.subscribe(client, msgTypes);
                            } else {
                                NdLog.info("LauncherActivity", DeviceManager.associatedList.get(gIndex).device.name + ": unsubscribe");
                                mqttManager.unsubscribe(client, msgTypes);
                            }
                        } else {
                            NdLog.info("LauncherActivity", DeviceManager.associatedList.get(gIndex).device.name + ":MQTT connected=" + client.isConnected());
                        }
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
                // Sent even when no MQTT client was available, so the server-side state changes
                // either way. onEvent(SubscribeEvent) applies the result locally.
                sendSubscribeIntent(thingUuid, subscribe, eventTypes);
            }
        }
    }

    /**
     * The list copy is only used for the log line; the extras carry the original array. unmute
     * true sends action "unmute", else "mute".
     */
    private void sendSubscribeIntent(String uuid, boolean unmute, String[] strings) {
        List<String> eventList = new ArrayList<String>();
        for(String s : strings){
            eventList.add(s);
        }
        NdLog.info("LauncherActivity", "subscribeAlarm():" + eventList.toString() + ":" + unmute);
        Intent i = new Intent(this, SubscribeIntentService.class);
        if (unmute) {
            i.putExtra("action", "unmute");
        } else {
            i.putExtra("action", "mute");
        }
        i.putExtra("receiver_uuid", NextDriveApplication.clientUuid);
        i.putExtra("thing_uuid", uuid);
        i.putExtra("thing_event_type", strings);
        startService(i);
    }

    /**
     * Starts token registration only when Play services are available; completion comes back
     * through the "registrationComplete" broadcast.
     */
    private void subscribeToPubsub() {
        NdLog.info("LauncherActivity", "sbscribePubsub()");
        if (checkPlayServices()) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("sentTokenToServer", false);
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        } else {
            NdLog.warn("LauncherActivity", "Your device does not support Play Service...");
        }
    }

    /**
     * Applied only when at least one accessory is known at creation.
     */
    private void startHeartbeatFixer() {
        if (AccessoryDeviceManager.devices.size() > 0) {
            HeartbeatFixer.apply(this, false);
        }
    }

    /**
     * A result of 0 means available. Other results show the library's error dialog if the user can
     * fix the problem, using request code 9000, and return false.
     */
    private boolean checkPlayServices() {
        NdLog.debug("LauncherActivity", "checkPlayServices()");
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Ends the UDP proxy call. Passing null to removeCallbacksAndMessages clears everything queued
     * on uiHandler, including the connecting timeout and pending banner hides.
     */
    final void hangupP2pCall() {
        callState = 0;
        uiHandler.removeCallbacksAndMessages(null);
        if (udpCall != null) {
            LogTrace.info("hangupP2P()");
            // Closing runs on the shared thread pool, and the field is cleared at once, so a later
            // hangup does not close the same call twice.
            new AccessoryDestroyTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new TcpProxyOverUdpCall[]{udpCall});
            udpCall = null;
        }
    }

    /**
     * Relay counterpart of hangupP2pCall, with the same reset of callState and uiHandler and the
     * same close on the thread pool.
     */
    public void hangupRelayCall() {
        callState = 0;
        uiHandler.removeCallbacksAndMessages(null);
        if (relayCall != null) {
            LogTrace.info("hangupRelay()");
            new RelayDestroyTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new TcpProxyOverTcpRelayCall[]{relayCall});
            relayCall = null;
        }
    }
}
