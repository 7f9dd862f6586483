/*
 * Shows live humidity and temperature for one accessory, named by the "uuid" intent extra, in a
 * ThermalFragment; tapping a reading pushes a ChartFragment onto the back stack. onCreate maps the
 * accessory to its host's entry and sets selectedDevice, hostUid and deviceModel.
 * onSelectionCleared checks connectivity and whether the accessory is enabled, then stopPollTimer
 * connects to the host locally or remotely. MQTT messages arrive in onEvent and are routed by
 * event type into the fragment; subscriptions follow onResume and onPause. Connection changes
 * reach whichever fragment is on top, and an unknown host firmware version is fetched by
 * ThermalXmlLoadTask, which decides whether charts may open.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.MqttMessageEvent;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.util.FileSizeCalculator;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;

public class PixiThermalActivity extends BaseMqttActivity implements ThermalFragmentCallback {

    private final String tag = "PixiThermalActivity";
    /**
     * Tag of the base thermal fragment, which is never added to the back stack.
     */
    private final String thermoTag = "thermo";
    /**
     * Used both as the chart fragment's tag and as its back-stack name. Code checks the top
     * entry's name against it to know whether a chart is showing.
     */
    private final String chartTag = "chart";

    private String eventUuid;
    private AccessoryDeviceManager deviceRecords;
    private Accessory deviceInfo;
    DeviceManager deviceList;

    /**
     * Posts refreshRunnable; onPause removes any pending run.
     */
    Handler handler2 = new Handler();
    MqttClientManager mqttClientManager;
    private MqttConnection mqttConnection = null;
    private ThermalConnectionListener mqttListener = new ThermalConnectionListener(this);

    private String temperatureTopic;
    private String humidityTopic;
    private String sensorTopic;
    /**
     * Holds the last parsed "68" value from onEvent.
     */
    private int sensorValue;

    /**
     * Title shown when no chart is on top; stays empty if the accessory lookup fails.
     */
    private String deviceTitle2 = "";
    private String deviceModel = "";
    private ThermalXmlLoadTask firmwareTask;
    private AccessoryEventManager playbackStore;
    NetworkClient connectionHelper;
    private TextView titleView;

    private FragmentManager fragmentManager;
    private ThermalFragment thermoFragment;
    private ChartFragment chartFragment;

    public void onEvent(MqttMessageEvent event) {
        NdLog.logDebug(tag, "onEvent():" + event.eventType + ", " + event.value);
        // Only messages for this accessory count. Type "10" values go to setHumidity, "11" to
        // setTemperature and "68" to sensorValue. A non-numeric value makes Float.valueOf or
        // Integer.parseInt throw NumberFormatException.
        if (event.uuid.equals(deviceInfo.uuid)) {
            if (event.eventType.equals("10")) {
                thermoFragment.setHumidity(Float.valueOf(event.value));
            } else if (event.eventType.equals("11")) {
                thermoFragment.setTemperature(Float.valueOf(event.value));
            } else if (event.eventType.equals("68")) {
                sensorValue = Integer.parseInt(event.value);
                if (sensorValue > 0) {

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_event_list);

        fragmentManager = getFragmentManager();
        // Registered so back-stack changes reach this activity through a ThermalBackStackListener.
        fragmentManager.addOnBackStackChangedListener(new ThermalBackStackListener(this));

        deviceRecords = AccessoryDeviceManager.getInstance(this);
        deviceList = DeviceManager.getInstance(this);
        playbackStore = AccessoryEventManager.getInstance(this);
        mqttClientManager = MqttClientManager.getInstance(this);
        // Kept as a field, but nothing in this class calls it.
        connectionHelper = new NetworkClient(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            eventUuid = extras.getString("uuid", "");

            int deviceIndex = deviceRecords.indexOfDevice(eventUuid);
            if (deviceIndex != -1) {
                deviceInfo = AccessoryDeviceManager.devices.get(deviceIndex);
                deviceTitle2 = deviceInfo.name;

                String hostUuid = deviceInfo.hostUuid;
                int listIndex = deviceList.indexOfDevice(hostUuid);
                if (listIndex != -1) {
                    selectedDevice = listIndex;
                    hostUid = DeviceManager.associatedList.get(selectedDevice).device.uuid;
                    // The model number, as a string, fills the "connection lost" toast in
                    // onSelectionCleared.
                    deviceModel = String.valueOf(DeviceManager.associatedList.get(selectedDevice).device.model);

                    thermoFragment = ThermalFragment.newInstance();
                    // replace without addToBackStack, so a back-stack count of 0 means the thermal
                    // view is on top.
                    getFragmentManager().beginTransaction().replace(R.id.event_list_container, thermoFragment, thermoTag).commit();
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
        back.setOnClickListener(new PixiThermalBackClickListener(this));

        titleView = (TextView) cv.findViewById(R.id.textview_title);
        titleView.setText(deviceTitle2);

        // The menu icon opens this accessory's threshold-event list.
        ImageView menu = (ImageView) cv.findViewById(R.id.imageview_menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PixiThermalActivity.this, ThermoEventsActivity.class);
                intent.putExtra("uuid", eventUuid);
                startActivity(intent);
            }
        });
        menu.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // subscribeMqttEvents ignores a null or disconnected client, so a resume before
        // onConnectionLost does nothing.
        subscribeMqttEvents(mqttConnection);
    }

    @Override
    protected void onPause() {
        // Unsubscribes only the humidity and temperature topics stored by the last subscribe.
        unsubscribeMqttEvents(mqttConnection);
        handler2.removeCallbacks(refreshRunnable);
        // Stores -1L as this accessory's last event key in the AccessoryEventManager on every
        // pause.
        playbackStore.setLastEventKeyId(eventUuid, -1L);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mqttConnection != null) {
            mqttConnection.removeListener(mqttListener);
        }

        // Cancels a firmware lookup that is still running so it does not finish after the activity
        // is destroyed.
        if (firmwareTask != null) {
            firmwareTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Updates the title from the back stack. A chart on top shows its type label, an empty stack
     * shows the device name, and any other top entry leaves the title unchanged.
     */
    final void startPollTimer() {
        final int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (chartTag.equals(name)) {
                titleView.setText(chartFragment.getTypeLabel());
            }
        } else {
            titleView.setText(deviceTitle2);
        }
    }

    /**
     * Connects to the selected host. A locally reachable host gets HTTP and MQTT connects, then
     * onConnectionReady and onConnectionLost are called directly. A remote host goes through
     * startConnection. A host that is neither gets nothing.
     */
    private void stopPollTimer() {
        if (DeviceManager.associatedList.get(selectedDevice).device.isLocalReachable()) {
            if (DeviceUtil.shouldBindWifi()) {
                ConnectivityUtil.bindProcessToWifi(context);
            }
            connectHost(DeviceManager.associatedList.get(selectedDevice).device.ip, String.valueOf(DeviceManager.associatedList.get(selectedDevice).device.port));
            connectMqttHost(DeviceManager.associatedList.get(selectedDevice).device.ip, String.valueOf(MqttClientManager.mqttPort));

            onConnectionReady();
            onConnectionLost();
        } else if (DeviceManager.associatedList.get(selectedDevice).device.isRemote()) {
            startConnection(deviceUid);
        }
    }

    /**
     * Built with this activity during field initialization; removed from handler2 in onPause.
     */
    Runnable refreshRunnable = new ThermalRefreshRunnable(this);

    /**
     * Requires both the "ff01"/"10" and "ff01"/"11" characteristics; if either is missing, only an
     * error is logged. The "68" topic is added when that characteristic exists. With uuid "u1" and
     * iids 3 and 4, the topics are "u1/3" and "u1/4". The topic fields are kept for
     * unsubscribeMqttEvents.
     */
    void subscribeMqttEvents(MqttConnection mqttConnection) {
        if (mqttConnection != null && mqttConnection.isConnected()) {
            try {
                ServerEndpoint humidity = deviceRecords.getCharacteristic(eventUuid, "ff01", "10");
                ServerEndpoint temperature = deviceRecords.getCharacteristic(eventUuid, "ff01", "11");
                ServerEndpoint motion = deviceRecords.getCharacteristic(eventUuid, "ff01", "68");

                if(humidity != null && temperature != null){
                    temperatureTopic = eventUuid + "/" + temperature.iid;
                    humidityTopic = eventUuid + "/" + humidity.iid;
                    if (motion != null) {
                        sensorTopic = eventUuid + "/" + motion.iid;
                        mqttClientManager.subscribe(mqttConnection, new String[]{humidityTopic, temperatureTopic, sensorTopic});
                    } else {
                        mqttClientManager.subscribe(mqttConnection, new String[]{humidityTopic, temperatureTopic});
                    }
                }else{
                    NdLog.logError(tag, "Cannot find temperature & humidity characteristic");
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    private void unsubscribeMqttEvents(MqttConnection mqttConnection) {
        if (mqttConnection != null && mqttConnection.isConnected()) {
            try {
                mqttClientManager.unsubscribe(mqttConnection, new String[]{humidityTopic, temperatureTopic});
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSelectionCleared() {
        // Offline shows a toast through stopStatusTimer. Online, an unknown accessory does
        // nothing, and a disabled one shows its name and model instead of connecting.
        if (ConnectivityUtil.isConnected(context)) {
            int accessoryIndex = deviceRecords.indexOfDevice(eventUuid);
            if (accessoryIndex != -1) {
                boolean enabled = deviceRecords.isAccessoryEnabled(hostUid, eventUuid);
                if (enabled) {
                    stopPollTimer();
                } else {
                    ToastHelper.showToast(context, String.format(context.getString(R.string.connection_lost), deviceTitle2, deviceModel));
                }
            }
        } else {
            stopStatusTimer();
        }
    }

    @Override
    public void onTemperatureClicked() {
        // Needs an address. onConnectionError clears ip and port, so taps do nothing until a
        // connection is ready again.
        if (ip != null && port != null) {
            // Charts need host firmware 2.0.1781 or later
            if (DeviceManager.associatedList.get(selectedDevice).firmwareVersion != null && !FileSizeCalculator.isGreaterOrEqual(FileSizeCalculator.parseVersion(DeviceManager.associatedList.get(selectedDevice).firmwareVersion), FileSizeCalculator.parseVersion("2.0.1781"))) {
                DialogUtils.showMessageDialog(context, "", getString(R.string.fw_need_update), null);
            } else {
                // Uses the same "ff01"/"11" pair that the temperature subscription uses.
                chartFragment = ChartFragment.newInstance(deviceInfo, ip, port, "ff01", "11");
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // add rather than replace keeps the thermal fragment underneath. The entry is
                // pushed under chartTag so back pops the chart and the title logic can detect it.
                transaction.add(R.id.event_list_container, chartFragment, chartTag);
                transaction.addToBackStack(chartTag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        }
    }

    @Override
    public void onHumidityClicked() {
        if (ip != null && port != null) {
            // Same firmware gate as onTemperatureClicked; a null version still allows the chart.
            if (DeviceManager.associatedList.get(selectedDevice).firmwareVersion != null && !FileSizeCalculator.isGreaterOrEqual(FileSizeCalculator.parseVersion(DeviceManager.associatedList.get(selectedDevice).firmwareVersion), FileSizeCalculator.parseVersion("2.0.1781"))) {
                DialogUtils.showMessageDialog(context, "", getString(R.string.fw_need_update), null);
            } else {
                // Uses the same "ff01"/"10" pair that the humidity subscription uses.
                chartFragment = ChartFragment.newInstance(deviceInfo, ip, port, "ff01", "10");
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.event_list_container, chartFragment, chartTag);
                transaction.addToBackStack(chartTag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        }
    }

    /**
     * Only shows the no-network toast; no timer is touched.
     */
    protected void stopStatusTimer() {
        ToastHelper.showToast(context, context.getString(R.string.no_network));
    }

    @Override
    protected void onConnectionReady() {
        NdLog.logDebug(tag, "onConnectionEstablished()");

        // Only the visible view gets the connection info: the chart when it is on top, or the
        // thermal fragment when the stack is empty.
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (chartTag.equals(name)) {
                chartFragment.setConnectionInfo(true, ip, port);
            }
        } else {
            thermoFragment.setDeviceState(true, ip, port);
        }

        // A null firmware version is fetched once a connection exists; the chart gates read it
        // afterwards.
        if (DeviceManager.associatedList.get(selectedDevice).firmwareVersion == null) {
            fetchFirmwareInfo(hostUid);
        }
    }

    @Override
    protected void onConnectionLost() {
        // Opens the MQTT client for the host. A non-numeric userPassword throws NumberFormatException.
        // A connected client subscribes at once; otherwise authentication starts, and any failure
        // is only logged.
        mqttConnection = mqttClientManager.connect(hostUid, userName, Integer.valueOf(userPassword).intValue());
        if (mqttConnection != null) {
            // Added before subscribe or authenticate, so this activity's listener is in place for
            // messages and state changes.
            mqttConnection.addListener(mqttListener);
            if (mqttConnection.isConnected()) {
                subscribeMqttEvents(mqttConnection);
            } else {
                try {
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

    @Override
    protected void onConnectionError() {
        // Clearing ip and port disables the chart taps until onConnectionReady has a new address.
        ip = null;
        port = null;

        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
            if (chartTag.equals(name)) {
                chartFragment.setConnectionInfo(false, null, null);
            }
        }

        // The thermal fragment is always marked offline, even when a chart covers it.
        thermoFragment.setDeviceState(false, null, null);
        ToastHelper.showToast(context, getString(R.string.mqtt_connection_lost));
    }

    /**
     * Authenticates the existing mqttConnection again with the host's device uuid and auth token;
     * failures are only printed.
     */
    final void reconnectMqtt() {
        try {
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

    private void fetchFirmwareInfo(String hostUid) {
        NdLog.logDebug(tag, "getPlugFirmwareInfo():" + ip + ":" + port);
        // Kept in firmwareTask so onDestroy can cancel it; the task runs with the host uid.
        firmwareTask = new ThermalXmlLoadTask(this);
        firmwareTask.execute(hostUid);
    }

}
