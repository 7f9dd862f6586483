/*
 * Shows the settings screens for one accessory, chosen by an index into
 * DeviceManager.associatedList. onCreate runs loadDevice, which finds the accessory entry and its
 * host device and keeps the characteristics of interest by type code. It then builds all setting
 * fragments, shows the main one, and lets the click callbacks add the others on the back stack.
 * While the activity is resumed, EventBus events refresh stored characteristic values and the
 * fragments, and user changes are written back through DeviceManager. connectMqtt either
 * subscribes to the accessory's services topic or starts a connection with mqttCallback attached.
 */
package com.quavofen.ndconnect.pixi;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.AssociatedClass;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.NextDriveApplication;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.gcm.SubscribeEvent;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.mqttclient.DeviceDataEvent;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.MqttMessageEvent;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;

public class SettingsPixiActivity extends Activity implements SensitivityListener, SettingsActionListener, PixiEventListener {

    private final String TAG = "SettingsPixiActivity";

    private Context context;

    private final String HOST_FRAGMENT_TAG = "frgment_host";
    private final String SENSITIVITY_FRAGMENT_TAG = "fragment_sensitivity";
    private final String TEMPERATURE_FRAGMENT_TAG = "fragment_temperature";
    private final String HUMIDITY_FRAGMENT_TAG = "fragment_humidity";
    private final String GENERAL_FRAGMENT_TAG = "fragment_general";

    private DeviceManager dataManager;

    /**
     * selectedIndex indexes DeviceManager.associatedList and serviceIndex indexes
     * AccessoryDeviceManager.devices. Both stay -1 until they are set.
     */
    private int selectedIndex = -1;
    private int serviceIndex = -1;

    /**
     * topicPrefix is the selected device's uuid. It is used to find the accessory and as the MQTT
     * topic prefix. deviceUuid is the accessory's host uuid.
     */
    private String topicPrefix = null;
    private String deviceUuid = null;
    private AssociatedClass associatedDevice = null;
    /**
     * associatedDevice is the selected entry. pairedDevice is the host entry, and its local
     * reachability gates both the setting screens and MQTT.
     */
    private AssociatedClass pairedDevice = null;
    private Accessory deviceEntry = null;
    private MqttClientManager mqttManager = null;
    MqttConnection mqttConnection = null;
    private SettingsConnectionListener mqttCallback = new SettingsConnectionListener(this);

    /**
     * These fields are filled by type code in loadDevice. Each stays null when no characteristic
     * of that type was found.
     */
    private ServerEndpoint characteristic23;
    private ServerEndpoint pixiSensitivityService; // sensitivity
    private ServerEndpoint enableService;

    private ServerEndpoint statusService = null;

    /**
     * sensitivityService holds type fe02 and generalService holds type fe03. Both are filled only
     * for PixiHt accessories.
     */
    private ServerEndpoint sensitivityService = null;
    private ServerEndpoint generalService = null;

    FragmentManager fragmentManager = null;

    private PixiGeneralSettingFragment generalFragment;
    private TemperatureSettingFragment temperatureFragment;
    private HumiditySettingFragment humidityFragment;
    private PixiSensitivityFragment sensitivityFragment;

    PixiSettingsFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        context = this;

        dataManager = DeviceManager.getInstance(this);
        mqttManager = MqttClientManager.getInstance(this);

        Bundle extras = this.getIntent().getExtras();

        // Without extras nothing is built and the activity stays open with an empty container. A
        // missing index or a failed load finishes the activity.
        if (extras != null) {
            selectedIndex = extras.getInt("index", -1);
            if (selectedIndex != -1) {
                if (loadDevice(selectedIndex)) {
                    // Every fragment is created once here, so each click handler reuses the same
                    // instance whenever it opens that screen.
                    mainFragment = PixiSettingsFragment.newInstance(selectedIndex);
                    mainFragment.setSettingsListener(this);

                    sensitivityFragment = PixiSensitivityFragment.newInstance(selectedIndex);
                    sensitivityFragment.setListener(this);

                    temperatureFragment = TemperatureSettingFragment.newInstance(selectedIndex);
                    temperatureFragment.setListener(this);

                    humidityFragment = HumiditySettingFragment.newInstance(selectedIndex);
                    generalFragment = PixiGeneralSettingFragment.newInstance(selectedIndex);

                    fragmentManager = getFragmentManager();
                    fragmentManager.addOnBackStackChangedListener(new SettingsBackStackListener(this));
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragment_container, mainFragment);
                    transaction.commit();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means the onEvent handlers only run
        // while the activity is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        if (mqttConnection != null) {
            // The MQTT listener is detached here too, so connection callbacks stop while the
            // activity is paused.
            mqttConnection.removeListener(mqttCallback);
        }

        super.onPause();
    }

    /**
     * For each service, a record keyed by host, username and port is passed to addOrUpdateCharacteristic. The
     * characteristics are then synced, and only after that are the main controls enabled again.
     */
    public void onEvent(DeviceDataEvent event) {
        for (ServerEndpoint s : event.services.characteristics) {
            NdLog.logDebug("Debug", "SettingsPixiActivity::onEvent(ObjectServices):" + s.serviceType + "|" + s.type + ":" + s.value);

            // Each record holds uuid, service_type, type and iid, but no value. The whole services
            // object is passed to syncCharacteristics after the loop.
            ContentValues d = new ContentValues();
            d.put("uuid", s.uuid);
            d.put("service_type", s.serviceType);
            d.put("type", s.type);
            d.put("iid", s.iid);

            DeviceManager.getInstance(this).addOrUpdateCharacteristic(d);
        }

        AccessoryDeviceManager.getInstance(this).syncCharacteristics(event.services);
        if (mainFragment != null) {
            // Controls are re-enabled only after the records are written and the sync has run.
            // mainFragment is null if onCreate did not build the fragments.
            mainFragment.setControlsEnabled(true);
        }
    }

    public void onEvent(MqttMessageEvent e) {
        NdLog.logDebug(TAG, "onEvent():" + e.uuid + " ,eventType= " + e.eventType + ", msg= " + e.value);

        // Nothing happens without deviceEntry, which only a successful loadDevice sets. Messages
        // for other uuids are ignored. A change is detected by comparing the message with the
        // stored label.
        if ((deviceEntry != null) && e.uuid.equals(deviceEntry.uuid)) {
            if (e.eventType.equals("23"))
            {
                String schedule = e.value;
            } else if (e.eventType.equals("fe01")) // sensitivity
            {
                String sensitivity = e.value;

                // Example: a cached value of 3 and a message of 3 does nothing. A message of 5
                // stores 5, refreshes the main fragment and passes 5 to the sensitivity fragment.
                // parseInt throws NumberFormatException for a non-numeric value.
                if ((pixiSensitivityService != null) && (!pixiSensitivityService.value.equals(sensitivity))) {
                    pixiSensitivityService.value = sensitivity;
                    mainFragment.updateSensitivity();
                    int advTemp2 = Integer.parseInt(sensitivity);
                    this.sensitivityFragment.updateSensitivityStatus(advTemp2);
                }
            } else if (e.eventType.equals("fe02")) // temperature
            {
                String temperature = e.value;

                // sensitivityService is the fe02 characteristic, so a changed fe02 value refreshes
                // the temperature display.
                if ((sensitivityService != null) && (!sensitivityService.value.equals(temperature))) {
                    sensitivityService.value = temperature;
                    mainFragment.updateTemperature();
                }
            } else if (e.eventType.equals("fe03")) // humidity
            {
                String humidity = e.value;

                if ((generalService != null) && (!generalService.value.equals(humidity))) {
                    generalService.value = humidity;
                    mainFragment.updateHumidity();
                }
            } else if (e.eventType.equals("68"))
            {
                String status = e.value;
                int batteryLevel = Integer.valueOf(status);
            }
        }
    }

    public void onEvent(SubscribeEvent e) {
        // Subscribe results for other accessories, or results that arrive before a device is
        // loaded, are ignored.
        if ((deviceEntry == null) || !e.thingUuid.equals(deviceEntry.uuid)) {
            return;
        }

        mainFragment.onSubscribeResult(e);
    }

    @Override
    public void onMotionStateChanged(boolean state) {
        // enableService is the type 22 characteristic, which loadDevice sets only for PixiG
        // accessories. The record stores the enabled flag rather than a value.
        ContentValues d = new ContentValues();
        d.put("uuid", enableService.uuid);
        d.put("service_type", enableService.serviceType);
        d.put("type", enableService.type);
        d.put("enabled", state);

        dataManager.addOrUpdateCharacteristic(d);
    }

    @Override
    public void onGeneralClicked() {
        // The four setting screens share these checks. With no loaded device or no network the
        // handler returns silently, and an unreachable host shows a dialog instead. A successful
        // loadDevice sets pairedDevice together with associatedDevice.
        if (this.associatedDevice == null) {
            return;
        }

        if (!ConnectivityUtil.isConnected(this)) {
            return;
        }

        if (pairedDevice.device.isLocalReachable()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // add keeps the main fragment under the new screen, and addToBackStack lets back
            // remove only the added screen.
            transaction.add(R.id.fragment_container, this.generalFragment, GENERAL_FRAGMENT_TAG);
            transaction.addToBackStack(GENERAL_FRAGMENT_TAG);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            DialogUtils.showDialog(this, "", getString(R.string.remote_setting_denied_desc), null);
        }
    }

    @Override
    public void onMotionClicked() {
        if (this.associatedDevice == null) {
            return;
        }

        if (!ConnectivityUtil.isConnected(this)) {
            return;
        }

        if (pairedDevice.device.isLocalReachable()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, this.sensitivityFragment, SENSITIVITY_FRAGMENT_TAG);
            transaction.addToBackStack(SENSITIVITY_FRAGMENT_TAG);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            DialogUtils.showDialog(this, "", getString(R.string.remote_setting_denied_desc), null);
        }
    }

    @Override
    public void onHumidityClicked() {
        if (this.associatedDevice == null) {
            return;
        }

        if (!ConnectivityUtil.isConnected(this)) {
            return;
        }

        if (pairedDevice.device.isLocalReachable()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, this.humidityFragment, HUMIDITY_FRAGMENT_TAG);
            transaction.addToBackStack(HUMIDITY_FRAGMENT_TAG);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            DialogUtils.showDialog(this, "", getString(R.string.remote_setting_denied_desc), null);
        }
    }

    @Override
    public void onTemperatureClicked() {
        if (this.associatedDevice == null) {
            return;
        }

        if (!ConnectivityUtil.isConnected(this)) {
            return;
        }

        if (pairedDevice.device.isLocalReachable()) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, this.temperatureFragment, TEMPERATURE_FRAGMENT_TAG);
            transaction.addToBackStack(TEMPERATURE_FRAGMENT_TAG);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        } else {
            DialogUtils.showDialog(this, "", getString(R.string.remote_setting_denied_desc), null);
        }
    }

    @Override
    public void onGroupedCamClicked() {
        FragmentTransaction transaction;

        // The accessory list index is passed on. Unlike the setting screens, this one opens
        // without any connectivity or reachability check.
        PixiAccessoryFragment fragment = PixiAccessoryFragment.newInstance(serviceIndex);
        transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment, HOST_FRAGMENT_TAG);
        transaction.addToBackStack(HOST_FRAGMENT_TAG);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    @Override
    public void onSensitivityChanged(int qValue) {
        NdLog.logDebug(TAG, "onSensitivityChanged()");

        // Only a real change is stored. The int is compared as text with the cached value, then
        // written with uuid, service_type, type and value, and shown on the main fragment.
        // Example: a cached 2 with qValue 4 stores 4.
        if ((pixiSensitivityService != null) && (!pixiSensitivityService.value.equals(String.valueOf(qValue)))) {
            pixiSensitivityService.value = String.valueOf(qValue);

            ContentValues d = new ContentValues();
            d.put("uuid", pixiSensitivityService.uuid);
            d.put("service_type", pixiSensitivityService.serviceType);
            d.put("type", pixiSensitivityService.type);
            d.put("value", pixiSensitivityService.value);

            dataManager.addOrUpdateCharacteristic(d);
            mainFragment.updateSensitivity();
        }
    }

    public MqttConnection getMqttConnection() {
        return this.mqttConnection;
    }

    private boolean loadDevice(int deviceIndex) {
        boolean returnValue = false;

        // The field selectedIndex is read rather than deviceIndex. onCreate passes the same value
        // for both.
        associatedDevice = DeviceManager.associatedList.get(selectedIndex);
        topicPrefix = associatedDevice.device.uuid;
        // The lookup chain is: selected entry uuid, then accessory index, then accessory host
        // uuid, then host index in associatedList. A -1 at either index step returns false.
        serviceIndex = AccessoryDeviceManager.getInstance(this).indexOfDevice(topicPrefix);
        if (serviceIndex != -1) {
            deviceEntry = AccessoryDeviceManager.devices.get(serviceIndex);
            deviceUuid = deviceEntry.hostUuid;

            int groupIndex = DeviceManager.getInstance(context).indexOfDevice(deviceUuid);
            if (groupIndex != -1) {
                pairedDevice = DeviceManager.associatedList.get(groupIndex);

                // The accessory kind decides which characteristics are kept. If a type code
                // repeats, the last match wins, and the load still succeeds when nothing matches.
                if (deviceEntry.isPixiG()) {
                    for (ServerEndpoint s : deviceEntry.characteristics) {
                        if (s.type.equals("23"))
                        {
                            this.characteristic23 = s;
                        } else if (s.type.equals("fe01")) // sensitivity
                        {
                            this.pixiSensitivityService = s;
                        } else if (s.type.equals("22"))
                        {
                            this.enableService = s;
                        } else if (s.type.equals("68"))
                        {
                            this.statusService = s;
                        }
                    }
                } else if (deviceEntry.isPixiHt()) {
                    for (ServerEndpoint s : deviceEntry.characteristics) {
                        if (s.type.equals("23"))
                        {
                            this.characteristic23 = s;
                        } else if (s.type.equals("fe02")) // temperature
                        {
                            this.sensitivityService = s;
                        } else if (s.type.equals("fe03")) // humidity
                        {
                            this.generalService = s;
                        } else if (s.type.equals("68"))
                        {
                            this.statusService = s;
                        }
                    }
                } else if (deviceEntry.isSmartMeterDemo()) {
                    for (ServerEndpoint s : deviceEntry.characteristics) {
                        if (s.type.equals("23"))
                        {
                            this.characteristic23 = s;
                        }
                    }
                }

                returnValue = true;
            }
        }

        return returnValue;
    }

    final void connectMqtt() {

        // MQTT is used only when the host device is loaded and locally reachable. Otherwise the
        // method returns without doing anything.
        if (pairedDevice != null) {
            if (!pairedDevice.device.isLocalReachable()) {
                return;
            }
        } else {
            return;
        }

        this.mqttConnection = mqttManager.getConnection(pairedDevice.device.uuid, pairedDevice.device.ip, true);
        // A connection that is already up only needs the subscription to topicPrefix/services.
        // Otherwise mqttCallback is added to the connection before connect is called.
        if (this.mqttConnection.isConnected()) {
            String[] topics = new String[]{topicPrefix + "/" + "services"};

            try {
                mqttManager.subscribe(mqttConnection, topics);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            try {
                mqttConnection.addListener(mqttCallback);
                mqttManager.connect(mqttConnection, NextDriveApplication.userId, pairedDevice.authToken);
            } catch (KeyManagementException e) {
                // Connection and subscription errors are only printed, and the caller gets no
                // result.
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
}
