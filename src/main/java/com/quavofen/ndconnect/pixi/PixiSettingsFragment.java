/*
 * Drives the settings screen for one accessory and its host device. onCreate resolves both from
 * the shared device lists and picks an MQTT connection. onCreateView builds the rows, shows only
 * those that fit the accessory kind, and starts with controls disabled. onResume registers for
 * EventBus and connection events, then connects or subscribes to the services topic. An incoming
 * DeviceDataEvent stores the characteristics and enables the controls. Motion-alert toggles, name
 * saves and threshold readouts use the endpoints that loadDevice picked out by characteristic
 * type. Results come back through ConnectionStatusListener and PixiSettingsHandler.
 */
package com.quavofen.ndconnect.pixi;

import de.greenrobot.event.EventBus;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.AssociatedClass;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.NextDriveApplication;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.database.AssociateDbHelper;
import com.quavofen.ndconnect.gcm.SubscribeEvent;
import com.quavofen.ndconnect.gcm.SubscribeIntentService;
import com.quavofen.ndconnect.mqttclient.DeviceDataEvent;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.TemperatureSettings;
import com.quavofen.ndconnect.util.ToastHelper;

import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PixiSettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final String TAG = "PixiSettingsFragment";
    private final int fragmentIndex = 1;
    /**
     * Set once in onCreate and reused for manager lookups, toasts and the temperature-unit
     * setting, so nothing here may run before onCreate.
     */
    Context activity = null;
    private AssociateDbHelper dbHelper = null;
    private MqttClientManager mqttManager;
    MqttConnection mqttConnection = null;
    SettingsActionListener settingsListener = null;

    private LinearLayout generalLayout;
    private LinearLayout motionLayout;
    private LinearLayout groupedCamLayout;
    private LinearLayout temperatureLayout;    
    private LinearLayout humidityLayout;    

    private ImageView backButton;
    private EditText deviceNameEdit;
    private TextView saveNameButton;
    private TextView associatedText;
    Switch motionAlertSwitch;
    private TextView sensitivityText;
    private TextView temperatureText;
    private TextView humidityText;
    private String newDeviceName;

    private Accessory thingInfo = null;
    private AssociatedClass associatedDevice = null;
    /**
     * Shares this fragment with the connection only between onResume and onPause, where it is
     * added and removed.
     */
    private ConnectionStatusListener statusListener = new ConnectionStatusListener(this);

    /**
     * JSON body for the name publish; for the name Hall it yields {"value":"Hall"}.
     */
    private String valueFormat = "{\"value\":\"%s\"}";
    ServerEndpoint thresholdDevice = null;      // 23
    ServerEndpoint motionService = null;        // 22
    private ServerEndpoint sensitivityService = null;   // fe01
    private ServerEndpoint eventService = null; // 25
    private ServerEndpoint temperatureService = null;   // fe02
    private ServerEndpoint humidityService = null;  // fe03
    private ServerEndpoint service68 = null;

    FrameLayout progressOverlay;
    /**
     * Created when the fragment is constructed, so it uses that thread's Looper; handleMessage
     * therefore runs on the constructing thread.
     */
    Handler uiHandler = new PixiSettingsHandler(this);

    /**
     * The index refers to a position in DeviceManager.associatedList, which loadDevice reads in
     * onCreate.
     */
    public static PixiSettingsFragment newInstance(int index) {
        PixiSettingsFragment fragment = new PixiSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        dbHelper = AssociateDbHelper.getInstance(activity);
        mqttManager = MqttClientManager.getInstance(activity);

        Bundle args = getArguments();
        // A missing argument gives -1, which skips both device loading and connection lookup.
        int index = args.getInt("index", -1);

        // read device info.
        if (index != -1) {
            if (loadDevice(index)) {
                // The connection is keyed by the host device's uuid and ip, not by the accessory,
                // because loadDevice resolves associatedDevice as the accessory's host.
                mqttConnection = mqttManager.getConnection(associatedDevice.device.uuid, associatedDevice.device.ip, true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_pixi_settings, container, false);

        generalLayout = (LinearLayout) v.findViewById(R.id.ll_settings_general);
        motionLayout = (LinearLayout) v.findViewById(R.id.fl_settings_motion);
        groupedCamLayout = (LinearLayout) v.findViewById(R.id.ll_settings_grouped_cam);
        temperatureLayout = (LinearLayout) v.findViewById(R.id.fl_settings_temprature);
        humidityLayout = (LinearLayout) v.findViewById(R.id.fl_settings_humidity);

        generalLayout.setOnClickListener(this);
        motionLayout.setOnClickListener(this);
        groupedCamLayout.setOnClickListener(this);
        temperatureLayout.setOnClickListener(this);
        humidityLayout.setOnClickListener(this);

        // Relies on loadDevice having set thingInfo and associatedDevice in onCreate; the
        // accessory kind decides whether the motion rows or the temperature and humidity rows are
        // shown.
        if (thingInfo.isPixiG()) {
            motionLayout.setVisibility(View.VISIBLE);
            temperatureLayout.setVisibility(View.GONE);
            humidityLayout.setVisibility(View.GONE);
        }
        else if (thingInfo.isPixiHt()) {            
            motionLayout.setVisibility(View.GONE);
            temperatureLayout.setVisibility(View.VISIBLE);
            humidityLayout.setVisibility(View.VISIBLE);
        }
        else {
            motionLayout.setVisibility(View.GONE);
        }
        
        // Host model 10 hides the grouped-camera row whatever the accessory kind.
        if (associatedDevice.device.model == 10) {
            groupedCamLayout.setVisibility(View.GONE);
        }

        backButton = (ImageView) v.findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new BackClickListener(this));

        deviceNameEdit = (EditText) v.findViewById(R.id.edittext_device_name);
        deviceNameEdit.setText(thingInfo.name);

        saveNameButton = (TextView) v.findViewById(R.id.textview_save_device_name);
        saveNameButton.setOnClickListener(this);

        associatedText = (TextView) v.findViewById(R.id.textview_associated);
        // The label joins three parts in order: accessory name, a connector string, then host
        // name.
        String value = new StringBuilder().append(thingInfo.name).append(getStringSafe(R.string.pixi_connected_to)).append(associatedDevice.device.name).toString();
        associatedText.setText(value);

        sensitivityText = (TextView) v.findViewById(R.id.textview_sensitivity);

        temperatureText = (TextView) v.findViewById(R.id.textview_temprature);
        humidityText = (TextView) v.findViewById(R.id.textview_humidity);

        motionAlertSwitch = (Switch) v.findViewById(R.id.switch_motion_alert);
        if (motionService != null) {
            // The checked state is set before the listener is attached, so this initial setChecked
            // does not fire onCheckedChanged or send a request.
            motionAlertSwitch.setChecked(motionService.enabled);
        }
        motionAlertSwitch.setOnCheckedChangeListener(this);

        progressOverlay = (FrameLayout) v.findViewById(R.id.pdialog);
        // The overlay covers the screen while a motion-alert change is pending and swallows
        // touches until PixiSettingsHandler hides it.
        progressOverlay.setOnTouchListener(new TouchBlockListener(this));

        if (!ConnectivityUtil.isConnected(activity)) {
            ToastHelper.showToast(activity, getString(R.string.no_network));
        }
        // Rows stay grey and disabled until onEvent receives the device's service data, even when
        // a connection already exists.
        setControlsEnabled(false);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        NdLog.logDebug("Debug", "PixiSettingsFragment::onResume()");

        // Registration is paired with the unregister in onPause, so onEvent only arrives while the
        // fragment is resumed.
        EventBus.getDefault().register(this);

        if (mqttConnection != null) {
            mqttConnection.addListener(statusListener);
            // Three cases: an inactive connection is started, and its later connectionStatus event
            // triggers the subscription. A connected one subscribes now. One that is active but
            // not yet connected waits for the listener.
            if (!mqttConnection.isActive()) {
                connect();
            }
            else if (mqttConnection.isConnected()) {
                subscribeServices();
            }
        }

        // Redraws the sensitivity, temperature and humidity text from the values already stored in
        // the endpoints, before any fresh data arrives.
        refreshStatus();
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops events and listener callbacks from reaching
        // views after the pause.
        EventBus.getDefault().unregister(this);
        if (mqttConnection != null) {
            mqttConnection.removeListener(statusListener);
        }
        super.onPause();
    }

    /**
     * EventBus delivers posts of DeviceDataEvent here by the onEvent naming convention. Each
     * characteristic is stored through DeviceManager keyed by uuid, service type, type and iid;
     * controls are then enabled.
     */
    public void onEvent(DeviceDataEvent event) {
        DeviceManager dManager = DeviceManager.getInstance(activity);
        for (ServerEndpoint server : event.services.characteristics) {
            ContentValues values = new ContentValues();
            values.put("uuid", server.uuid);
            values.put("service_type", server.serviceType);
            values.put("type", server.type);
            values.put("iid", Integer.valueOf(server.iid));
            dManager.addOrUpdateCharacteristic(values);
            NdLog.logDebug("Debug", "PixiSettingsFragment::onEvent(ObjectServices)"+server.serviceType + "|" + server.type + ": " + server.value);
        }

        setControlsEnabled(true);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.textview_save_device_name:
            saveDeviceName();
            break;
        case R.id.ll_settings_general:
            if (settingsListener != null) {
                settingsListener.onGeneralClicked();
            }
            break;

        case R.id.fl_settings_motion:
            if (settingsListener != null) {
                settingsListener.onMotionClicked();
            }
            break;

        case R.id.switch_motion_alert:
            subscribeAlarm(motionAlertSwitch.isChecked());
            break;

        case R.id.ll_settings_grouped_cam:
            if (settingsListener != null) {
                settingsListener.onGroupedCamClicked();
            }
            break;
        case R.id.fl_settings_temprature:
            if (settingsListener != null) {
                settingsListener.onTemperatureClicked();
            }
            break;
        case R.id.fl_settings_humidity:
            if (settingsListener != null) {
                settingsListener.onHumidityClicked();
            }
            break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        
        int id = buttonView.getId();
        switch (id) {
        case R.id.switch_motion_alert:
            // A toggle that already matches motionService.enabled sends nothing. This keeps the
            // programmatic setChecked calls in the listener and handler from starting another
            // request.
            if (motionService.enabled != isChecked) {                
                subscribeAlarm(isChecked);
                // The overlay stays up until PixiSettingsHandler receives the subscribe result
                // message and hides it.
                progressOverlay.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    /**
     * Needs onCreateView to have run, because every row and text view is read from the fields set
     * there. Passing false also greys hidden rows, since visibility is not checked.
     */
    public void setControlsEnabled(boolean enabled) {
        int color;

        if (enabled) {
            color = Color.WHITE;
        } else {
            // Enabled rows use white text; disabled rows use the color resource.
            color = getResources().getColor(R.color.disabled_settings_item_text);
        }

        TextView generalTitle = (TextView) generalLayout.findViewById(R.id.textview_system_settings);
        TextView motionTitle = (TextView) motionLayout.findViewById(R.id.textview_motion_setting);
        TextView temperatureTitle = (TextView) temperatureLayout.findViewById(R.id.textview_temperature_setting);
        TextView humidityTitle = (TextView) humidityLayout.findViewById(R.id.textview_humidity_setting);
        TextView groupedCamTitle = (TextView) groupedCamLayout.findViewById(R.id.textview_grouped_cam);

        generalLayout.setEnabled(enabled);
        motionLayout.setEnabled(enabled);
        temperatureLayout.setEnabled(enabled);
        humidityLayout.setEnabled(enabled);
        groupedCamLayout.setEnabled(enabled);

        generalTitle.setTextColor(color);
        
        motionTitle.setTextColor(color);
        sensitivityText.setTextColor(color);

        temperatureTitle.setTextColor(color);
        temperatureText.setTextColor(color);
        
        humidityTitle.setTextColor(color);
        humidityText.setTextColor(color);
        
        groupedCamTitle.setTextColor(color);
    }

    /**
     * Posts message 1 with arg1 set to 1 on success or 0 on failure, so the handler can close the
     * overlay and toast. On success it sets the motion flag from the action and reports the flag
     * to the host.
     */
    public void onSubscribeResult(SubscribeEvent event) {
        Message msg = uiHandler.obtainMessage(1, event.success ? 1:0, 0);
        uiHandler.sendMessage(msg);

        if (event.success) {
            String[] eventTypes = event.eventTypes;
            for (String type : eventTypes) {
                // The case-insensitive compare matches the "FF01|22" type that subscribeAlarm
                // sends, and only events for the motion endpoint's uuid count.
                if (type.equalsIgnoreCase("ff01|22") && motionService.uuid.equals(event.thingUuid)) {
                    if (event.action.equals("mute")) {
                        motionService.enabled = false;
                    }
                    else {
                        motionService.enabled = true;
                    }
                }
            }            
            // Reported after the loop even if no event type matched, in which case the flag is
            // unchanged.
            settingsListener.onMotionStateChanged(motionService.enabled);
        }
    }

    /**
     * Asks for the state change in two ways. The SubscribeIntentService intent is always started,
     * with "unmute" when enabling and "mute" when disabling. The MQTT subscribe or unsubscribe on
     * the motion topic happens only if the connection is up.
     */
    private void subscribeAlarm(boolean enable) {
        NdLog.logDebug(TAG, "subscribeAlarm():"+enable);
        String thingUuid = thingInfo.uuid;
        
        // subscribe
        String[] deviceStat = new String[] {motionService.getTopic()};
        
        Intent intent = new Intent(getActivity(), SubscribeIntentService.class);
        if (enable) {
            intent.putExtra("action", "unmute");
        }
        else {
            intent.putExtra("action", "mute");
        }
        intent.putExtra("receiver_uuid", NextDriveApplication.receiverUuid);
        intent.putExtra("thing_uuid", thingUuid);
        intent.putExtra("thing_event_type", new String[] {"FF01|22"});
        getActivity().startService(intent);
        
        // Without a connection only the intent is sent, and no SUBSCRIBE or UNSUBSCRIBE history
        // event reaches ConnectionStatusListener. Exceptions are only printed.
        if (mqttConnection != null && mqttConnection.isConnected()) {
            try {
                if (enable) {
                    mqttManager.subscribe(mqttConnection, deviceStat);
                }
                else {
                    mqttManager.unsubscribe(mqttConnection, deviceStat);                    
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs in with NextDriveApplication.receiverUuid and the host's authToken as the password.
     * Success is reported through the connectionStatus event that ConnectionStatusListener handles
     * by calling subscribeServices.
     */
    private void connect() {
        NdLog.logDebug(TAG, "connect()");
        if (mqttConnection != null) {
            try {
                String password = associatedDevice.authToken;
                mqttManager.connect(mqttConnection, NextDriveApplication.receiverUuid, password);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
               e.printStackTrace();
            } catch (MqttException e) {
                e.printStackTrace();
            }                
        }
    }

    /**
     * Subscribes to the accessory's services topic, for example uuid abc gives "abc/services". The
     * data that arrives there reaches onEvent and enables the controls. It does nothing while
     * disconnected.
     */
    final void subscribeServices() {
        String[] obtainUuid = new String[]{thingInfo.uuid + "/services"};
        if (mqttConnection != null && mqttConnection.isConnected()) {
            try {
                mqttManager.subscribe(mqttConnection, obtainUuid);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves two records in turn: the accessory whose uuid matches associatedList at index, then
     * its host, found through thingInfo.hostUuid. It returns true only if both are found. It also
     * maps each characteristic to an endpoint field by its type string; if two have the same type,
     * the later one wins.
     */
    private boolean loadDevice(int index) {
        DeviceManager manager = DeviceManager.getInstance(activity);
        int accessIndex = AccessoryDeviceManager.getInstance(activity).indexOfDevice(DeviceManager.associatedList.get(index).device.uuid);
        if (accessIndex != -1) {
            thingInfo = AccessoryDeviceManager.devices.get(accessIndex);
            int ownerIndex = manager.indexOfDevice(thingInfo.hostUuid);
            if (ownerIndex != -1) {
                associatedDevice = DeviceManager.associatedList.get(ownerIndex);

                for (ServerEndpoint endpoint : thingInfo.characteristics) {
                    if (endpoint.type.equals("22")) {
                        motionService = endpoint;
                    }
                    else if (endpoint.type.equals("23")) {
                        thresholdDevice = endpoint;
                    }
                    else if (endpoint.type.equals("fe01")) {
                        sensitivityService = endpoint;
                    }
                    else if (endpoint.type.equals("25")) {
                        eventService = endpoint;
                    }
                    else if (endpoint.type.equals("68")) {
                        service68 = endpoint;
                    }
                    else if (endpoint.type.equals("fe03")) {
                        humidityService = endpoint;
                    }
                    else if (endpoint.type.equals("fe02")) {
                        temperatureService = endpoint;
                    }
                }
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * An empty name shows the length message; an unchanged name does nothing. Otherwise the name
     * is published only when connected, and the outcome is shown by the PUBLISH branch of
     * ConnectionStatusListener.
     */
    private void saveDeviceName() {

        if (deviceNameEdit.getText().length() == 0) {
            DialogUtils.showMessage(activity,
                    "", getStringSafe(R.string.device_name_limit),
                    null);
        }
        else if (!deviceNameEdit.getText().toString().equals(thingInfo.name)) {
            // The topic is the threshold endpoint's uuid and iid joined by a slash.
            String topic = thresholdDevice.uuid + "/" + thresholdDevice.iid;
            
            if (mqttConnection != null && mqttConnection.isConnected()) {
                try {
                    newDeviceName = deviceNameEdit.getText().toString();
                    mqttManager.publish(mqttConnection, topic, String.format(valueFormat, newDeviceName));
                    
                } catch (MqttPersistenceException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            
            // The keyboard is hidden for every changed name, even when nothing was published
            // because the connection was down.
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

        }
    }

    /**
     * Each readout is redrawn only if loadDevice found its endpoint, so the update methods may
     * assume a non-null endpoint.
     */
    public void refreshStatus() {
        if (sensitivityService != null) {
            updateSensitivity();
        }
        if (temperatureService != null) {
            updateTemperature();
        }
        if (humidityService != null) {
            updateHumidity();
        }
    }

    /**
     * The stored value must parse as an integer. 3 shows the high label, 9 the normal label and 15
     * the low label.
     */
    public void updateSensitivity() {
        int value = Integer.parseInt(sensitivityService.value);
        switch(value) {
        case 3:
            sensitivityText.setText(getStringSafe(R.string.hint_current_pixi_sensitivity)+":\t"+getString(R.string.pixi_sensitivity_high));
            break;

        case 9:
            sensitivityText.setText(getStringSafe(R.string.hint_current_pixi_sensitivity)+":\t"+getString(R.string.pixi_sensitivity_normal));
            break;

        case 15:
            sensitivityText.setText(getStringSafe(R.string.hint_current_pixi_sensitivity)+":\t"+getString(R.string.pixi_sensitivity_low));
            break;

        default:
            // Any other integer leaves only the prefix and tab.
            sensitivityText.setText(getStringSafe(R.string.hint_current_pixi_sensitivity)+":\t");
            break;
        }
    }

    /**
     * Expects JSON such as {"limit":"outside","bounds":[20,30]}. "greater" shows one bound and
     * "outside" shows two joined by a dash, each with a degree sign. Any other limit keeps the
     * no-setting text.
     */
    public void updateTemperature() {        
        String currentSetting = getStringSafe(R.string.thermo_threshold_no_setting);
        char degree = 0x00b0;
        String degreeStr = Character.toString(degree);
        int tempUnit = TemperatureSettings.getTemperatureUnit(activity);
        
        if (temperatureService != null) {
            try {
                JSONObject json = new JSONObject(temperatureService.value);
                String limit = json.getString("limit");
                JSONArray bounds = json.getJSONArray("bounds");
                if ("greater".equals(limit)) {
                    int bound0 = bounds.getInt(0);
                    int value = bound0;
                    // unit 1 shows the bound converted to Fahrenheit
                    if (tempUnit == 1) {
                      // Unit 1 converts Celsius to Fahrenheit rounded half up: 21 gives 37.8 + 32
                      // = 69.8, shown as 70.
                      value= (int) (new BigDecimal(bound0 * 9d / 5d + 32d)).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();  
                    }
                    currentSetting = String.format(getStringSafe(R.string.thremo_alert_current_setting),
                            getStringSafe(R.string.thermo_threshold_greater), value+degreeStr);
                } else if ("outside".equals(limit)) {
                    int bound0 = bounds.getInt(0);
                    int bound1 = bounds.getInt(1);
                    int value0 = bound0;
                    int value1 = bound1;
                    if (tempUnit == 1) {
                        value0 = (int) (new BigDecimal(bound0 * 9d / 5d + 32d)).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
                        value1 = (int) (new BigDecimal(bound1 * 9d / 5d + 32d)).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
                    }
                    currentSetting = String.format(getStringSafe(R.string.thremo_alert_current_setting),
                            getStringSafe(R.string.thermo_threshold_outside), value0 + degreeStr + "-" + value1 + degreeStr);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finally {
                // The finally block sets the text on every path, so bad JSON or a missing key
                // shows the no-setting string instead of stale text.
                temperatureText.setText(currentSetting);
            }
        }
    }

    /**
     * Same JSON shape and limits as the temperature readout, but bounds are shown as whole
     * percentages without conversion: [30,70] with "outside" gives 30%-70%.
     */
    public void updateHumidity() {
        String currentSetting = getStringSafe(R.string.thermo_threshold_no_setting);
        
        if (humidityService != null) {
            try {
                JSONObject json = new JSONObject(humidityService.value);
                String limit = json.getString("limit");
                JSONArray bounds = json.getJSONArray("bounds");
                if ("greater".equals(limit)) {
                    int bound0 = bounds.getInt(0);
                    currentSetting = String.format(getStringSafe(R.string.thremo_alert_current_setting),
                            getStringSafe(R.string.thermo_threshold_greater), bound0+"%");
                } else if ("outside".equals(limit)) {
                    int bound0 = bounds.getInt(0);
                    int bound1 = bounds.getInt(1);
                    currentSetting = String.format(getStringSafe(R.string.thremo_alert_current_setting),
                            getStringSafe(R.string.thermo_threshold_outside), bound0+"%"+"-"+bound1+"%");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finally {
                humidityText.setText(currentSetting);
            }
        }
    }

    /**
     * Returns null when the fragment is detached rather than throwing, so callers pass null to
     * toasts and formats.
     */
    protected String getStringSafe(int resId) {
        String result = null;
        if (isAdded()) {
            result = getString(resId);
        }
        else {
            NdLog.logDebug(TAG, "Fragment not attached to Activity");
        }
        return result;
    }

    /**
     * onClick skips row callbacks while this is null.
     */
    public void setSettingsListener(SettingsActionListener settingsListener) {
        this.settingsListener = settingsListener;
    }
}
