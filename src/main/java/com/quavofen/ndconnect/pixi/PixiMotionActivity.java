/*
 * Shows the event list for one accessory, named by the "uuid" intent extra, in an
 * EventListFragment, and keeps that list fed through the accessory's host. onCreate maps the
 * accessory to its host's entry in DeviceManager.associatedList and sets selectedDevice and
 * hostUid, which all later connection code indexes with. When the fragment calls
 * onSelectionCleared, connectDevice either loads events directly or starts a local or remote
 * connection to the host. onConnectionReady then gives the fragment the stream address and token,
 * and onConnectionLost opens the MQTT client. Topic subscriptions follow the lifecycle: they are
 * added in onResume and dropped in onPause. Recordings picked from the list open a detail screen,
 * and its result can remove events or apply a bookmark.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.jsonparser.RecordingListJsonParser;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.mqttclient.TaskHandle;
import com.quavofen.ndconnect.provider.VideoRecordingClass;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;

public class PixiMotionActivity extends BaseMqttActivity implements RecordingCallback {

    private final String tag = "PixiMotionActivity";

    private DeviceManager deviceList;
    private AccessoryDeviceManager deviceRecords;
    private String deviceUuid;

    /**
     * Request code for the detail screen; onActivityResult acts only on results that come back
     * with this value.
     */
    private final int requestCode = 5431;
    /**
     * Static, so every instance of this activity shares it; set in onResume and cleared in
     * onPause.
     */
    private static boolean resumed = false;
    EventListFragment eventListFragment;
    MqttClientManager mqttClientManager;
    private MqttConnection mqttConnection;
    /**
     * Registered on mqttConnection in onResume and onConnectionLost, and removed again in onPause.
     */
    private MotionConnectionChangeListener mqttHandler = new MotionConnectionChangeListener(this);
    /**
     * Both topic fields are rebuilt on every subscribe and unsubscribe call.
     */
    private String eventTopic = null;
    private String videoTopic = null;

    /**
     * Only events whose uuid equals this screen's accessory uuid reach the list; events for other
     * accessories, or any event arriving before the fragment exists, are dropped.
     */
    public void onEvent(EventItem info) {
        NdLog.logDebug(tag, "onEvent(NotificationInfo):" + info.msgId);
        if (eventListFragment != null && info.uuid.equals(deviceUuid)) {
            eventListFragment.addEvent(info);
        }
    }

    /**
     * Only logs the task id; nothing else reacts to it here.
     */
    public void onEvent(TaskHandle cmd) {
        NdLog.logDebug(tag, "onEvent(EventVideoRecording):" + cmd.id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inherited field that the toast and connectivity calls below use as their Context.
        context = this;
        setContentView(R.layout.activity_event_list);

        deviceRecords = AccessoryDeviceManager.getInstance(this);
        deviceList = DeviceManager.getInstance(this);
        mqttClientManager = MqttClientManager.getInstance(this);
        // Loads the host list when the static list is still null, so the indexOfDevice and get
        // calls below have data to read.
        if (DeviceManager.associatedList == null) {
            deviceList.refresh();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Falls back to an empty string when the extra is absent.
            deviceUuid = extras.getString("uuid", "");
            int deviceIndex = deviceRecords.indexOfDevice(deviceUuid);
            if (deviceIndex != -1) {
                // The accessory record holds its host's uuid, which is the key for the second
                // lookup.
                String hostUuid = AccessoryDeviceManager.devices.get(deviceIndex).hostUuid;
                int listIndex = deviceList.indexOfDevice(hostUuid);
                if (listIndex != -1) {
                    // selectedDevice and hostUid are set only on this path. Later connection code
                    // indexes associatedList with selectedDevice.
                    selectedDevice = listIndex;
                    hostUid = DeviceManager.associatedList.get(selectedDevice).device.uuid;
                    // The fragment exists only when both lookups succeed; otherwise
                    // eventListFragment stays null and no list is shown.
                    eventListFragment = EventListFragment.newInstance(deviceUuid, hostUid);
                    getFragmentManager().beginTransaction().replace(R.id.event_list_container, eventListFragment).commit();
                }
            }
        }

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.custom_actionbar2);
        View cv = actionBar.getCustomView();
        ImageView back = (ImageView) cv.findViewById(R.id.imageview_back);
        back.setOnClickListener(new FinishClickListener(this));

        TextView title = (TextView) cv.findViewById(R.id.textview_title);
        title.setText(getString(R.string.events));

        ImageView menu = (ImageView) cv.findViewById(R.id.imageview_menu);
        menu.setOnClickListener(new ActionClickListener(this));
        menu.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        // Subscribes again on every resume because onPause unsubscribes. Until onConnectionLost
        // has assigned mqttConnection, this does nothing.
        resumed = true;
        if (mqttConnection != null) {
            subscribeMqttEvents(mqttConnection);
            mqttConnection.addListener(mqttHandler);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (mqttConnection != null) {
            unsubscribeMqttEvents(mqttConnection);
            mqttConnection.removeListener(mqttHandler);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first tries to collapse the fragment's calendar. The activity handles back only
        // when there is no fragment or collapseCalendar returns false.
        if (eventListFragment == null || !eventListFragment.collapseCalendar()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NdLog.logDebug(tag, "onActivityResult():requestCode=" + requestCode + " / " + resultCode);
        // this.requestCode is the field; the parameter of the same name shadows it.
        if (this.requestCode == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // A missing "action" defaults to 0, which matches no case, so the result is
                // ignored.
                int action = data.getIntExtra("action", 0);
                NdLog.logDebug(tag, "onActivityResult():action=" + action);
                switch (action) {
                    case 1: {
                        // Action 1 carries the ids of events to remove from the list.
                        long[] id = data.getLongArrayExtra("id");
                        if (id != null) {
                            eventListFragment.removeEvents(id);
                        } else {
                            NdLog.logDebug(tag, "onActivityResult():Remove, NULL !!");
                        }
                    }
                    break;

                    case 2: {
                        // Action 2 carries a VideoRecordingClass that the fragment applies as a
                        // bookmark.
                        VideoRecordingClass parentWithRecording = (VideoRecordingClass) data.getParcelableExtra("data");

                        if (parentWithRecording != null) {
                            eventListFragment.applyVideoBookmark(parentWithRecording);
                        }
                    }
                    break;
                }
            }
        }

        // Every result is still passed to the superclass, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRecordingSelected(EventItem event, RecordingListJsonParser.RecordingVideo recordingVideo) {
        // Offline shows a toast. Online with no host ip yet does nothing at all.
        if (connected) {
            if (ip != null) {
                NdLog.logDebug(tag, "onItemClick(): uid=" + hostUid);
                // Despite the variable name, this holds the host entry's auth token, which is
                // appended to the recording URL; a token of "abc" adds "&auth_token=abc".
                String username = DeviceManager.associatedList.get(selectedDevice).authToken;
                VideoRecordingClass newRecording = new VideoRecordingClass();
                newRecording.setRecording(hostUid, recordingVideo);
                newRecording.url += "&auth_token=" + username;

                Intent intent = new Intent(PixiMotionActivity.this, EventDetailActivtiy.class);
                intent.putExtra("data", newRecording);
                intent.putExtra("host_uid", hostUid);
                intent.putExtra("ip", ip);
                intent.putExtra("port", port);
                intent.putExtra("device_uid", event.uuid);
                intent.putExtra("event_id", event.msgId);
                intent.putExtra("local_event_id", event.id);
                // Started with this activity's request code, so removals and bookmarks come back
                // through onActivityResult.
                startActivityForResult(intent, requestCode);
                overridePendingTransition(0, 0);
            }
        } else {
            ToastHelper.showToast(context, getString(R.string.no_network_connection_toast));
        }
    }

    protected void loadEvents() {
        eventListFragment.fetchCurrentInterval();
    }

    @Override
    protected void onConnectionReady() {
        NdLog.logDebug(tag, "onConnectionEstablished()");
        // Gives the fragment the host uid, address, port and auth token it needs to reach the
        // host's streams.
        eventListFragment.setDeviceStreamInfo(hostUid, ip, port, DeviceManager.associatedList.get(selectedDevice).authToken);
        // An empty list is fetched fresh; a list that already has events only reloads its
        // thumbnails.
        if (eventListFragment.isEventListEmpty()) {
            eventListFragment.fetchCurrentInterval();
        } else {
            eventListFragment.refreshThumbnails();
        }
    }

    @Override
    protected void onConnectionError() {
    }

    @Override
    public void onSelectionCleared() {
        NdLog.logDebug(tag, "onEventListFragmentCreated(): mIndex=" + selectedDevice);
        // Nothing happens when selectedDevice is -1. When offline, stored events are still loaded
        // and a toast is shown.
        if (selectedDevice != -1) {
            // connectDevice checks connectivity again and has its own offline branch.
            if (ConnectivityUtil.isConnected(context)) {
                connectDevice();
            } else {
                eventListFragment.fetchCurrentInterval();
                ToastHelper.showToast(context, context.getString(R.string.no_network));
            }
        }
    }

    protected void showMenu() {
        ImageView menu = (ImageView) getActionBar().getCustomView().findViewById(R.id.imageview_menu);
        PopupMenu popup = new PopupMenu(this, menu);
        popup.getMenuInflater().inflate(R.menu.menu_event_list, popup.getMenu());
        // The popup is anchored to the action-bar menu icon, and its clicks go to a
        // DeleteMenuItemListener bound to this activity.
        popup.setOnMenuItemClickListener(new DeleteMenuItemListener(this));
        popup.show();
    }

    private void connectDevice() {
        NdLog.logDebug(tag, "connectDevice()");

        if (ConnectivityUtil.isConnected(context)) {
            // When the host is not a hub, no connection is made; events are loaded through the
            // fragment directly.
            if (!DeviceManager.associatedList.get(selectedDevice).device.isHub()) {
                loadEvents();
            } else if (DeviceManager.associatedList.get(selectedDevice).device.isLocalReachable()) {
                // Where DeviceUtil asks for it, the process is bound to Wi-Fi before the local ip
                // is contacted.
                if (DeviceUtil.shouldBindWifi()) {
                    ConnectivityUtil.bindProcessToWifi(context);
                }
                connectHost(DeviceManager.associatedList.get(selectedDevice).device.ip, String.valueOf(DeviceManager.associatedList.get(selectedDevice).device.port));
                // MQTT uses the shared MqttClientManager.mqttPort, not the device's own port.
                connectMqttHost(DeviceManager.associatedList.get(selectedDevice).device.ip, String.valueOf(MqttClientManager.mqttPort));

                Handler handler = new Handler();
                // new Handler() uses the calling thread's looper; RefreshRunnable runs 500 ms
                // after both connect calls.
                handler.postDelayed(new RefreshRunnable(this), 500);
            } else {
                // Hubs that are not reachable locally are reached through startConnection, with
                // the inherited deviceUid field.
                startConnection(deviceUid);
            }
        } else {
            loadEvents();
            ToastHelper.showToast(context, context.getString(R.string.no_network));
        }
    }

    /**
     * Runs only on a connected client. It always subscribes to the account's "/events" topic and
     * adds the accessory topic when the "ff01"/"68" characteristic exists. For account "acc1",
     * uuid "u1" and iid 7, the topics are "acc1/events" and "u1/7". MQTT failures are only
     * printed.
     */
    void subscribeMqttEvents(MqttConnection mqttConnection) {
        if (mqttConnection != null && mqttConnection.isConnected()) {
            try {
                ServerEndpoint motion = deviceRecords.getCharacteristic(deviceUuid, "ff01", "68");
                eventTopic = mqttConnection.getAccount() + "/events";
                String[] topics = null;

                if (motion != null) {
                    videoTopic = deviceUuid + "/" + motion.iid;
                    topics = new String[]{eventTopic, videoTopic};
                } else {
                    topics = new String[]{eventTopic};
                }
                mqttClientManager.subscribe(mqttConnection, topics);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the topic list the same way subscribeMqttEvents does, so it drops the same set that
     * subscribe would add now.
     */
    private void unsubscribeMqttEvents(MqttConnection mqttConnection) {
        if (mqttConnection != null && mqttConnection.isConnected()) {
            try {
                ServerEndpoint motion = deviceRecords.getCharacteristic(deviceUuid, "ff01", "68");
                eventTopic = mqttConnection.getAccount() + "/events";
                String[] topics = null;
                if (motion != null) {
                    videoTopic = deviceUuid + "/" + motion.iid;
                    topics = new String[]{eventTopic, videoTopic};
                } else {
                    topics = new String[]{eventTopic};
                }
                mqttClientManager.unsubscribe(mqttConnection, topics);
                NdLog.logDebug(tag, "unSubscribeMQTTEvent():" + topics);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onConnectionLost() {
        NdLog.logDebug(tag, "onMQTTConnectionEstablished()");
        // Opens the MQTT client for the host. A non-numeric userPassword throws NumberFormatException
        // here. An already connected client subscribes at once. Otherwise authentication starts
        // with the host uid and auth token, and any failure is only logged.
        mqttConnection = mqttClientManager.connect(hostUid, userName, Integer.valueOf(userPassword).intValue());
        if (mqttConnection != null) {
            mqttConnection.addListener(mqttHandler);
            if (mqttConnection.isConnected()) {
                subscribeMqttEvents(mqttConnection);
            } else {
                try {
                    // Authenticates with the selected host's device uuid and auth token.
                    mqttClientManager.authenticate(mqttConnection,
                            DeviceManager.associatedList.get(selectedDevice).device.uuid,
                            DeviceManager.associatedList.get(selectedDevice).authToken);
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
