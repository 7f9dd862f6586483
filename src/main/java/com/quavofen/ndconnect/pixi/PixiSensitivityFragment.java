/*
 * Screen for viewing and changing an accessory's sensitivity over MQTT. onCreate resolves the
 * accessory and its host device and creates a connection. onResume registers for EventBus messages
 * and connection events, then connects or subscribes; onPause undoes both. Values go out as JSON
 * publishes. The field sensitivity is set at once, while sensitivityTopic.value holds the last
 * value confirmed by an incoming "fe01" event or a successful publish. The radio controls stay
 * disabled until such an event arrives.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.AssociatedClass;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.NextDriveApplication;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.MqttMessageEvent;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import de.greenrobot.event.EventBus;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class PixiSensitivityFragment extends Fragment implements View.OnClickListener {
    private final String logTag = "PixiSensitivity";
    Context context = null;
    private MqttClientManager mqttManager;
    MqttConnection mqttConnection = null;
    private AssociatedClass deviceInfo = null;
    private Accessory deviceRecord = null;
    /**
     * Built with this fragment; it only gets connection events between onResume and onPause.
     */
    private MqttPropertyListener propertyListener = new MqttPropertyListener(this);
    
    private ImageView backButton;
    private RadioButton highSensitivityButton;
    private RadioButton normalSensitivityButton;
    private RadioButton lowSensitivityButton;
    
    /**
     * Characteristic of type "fe01" found in setupDevice; it stays null when the accessory has
     * none, and the step buttons then do nothing.
     */
    ServerEndpoint sensitivityTopic = null;
    
    SensitivityListener listener = null;

    Handler handler = new Handler();
    /**
     * Lower numbers mean higher sensitivity: 3, 9 and 15 map to the high, normal and low radio
     * buttons, and the step buttons can reach other values between 1 and 31.
     */
    int sensitivity = 9;
    private Button increaseButton;
    private Button decreaseButton;
    /**
     * Publish payload; for example 9 becomes {"value":9}.
     */
    private String valueJsonFormat = "{\"value\":%d}";

    /**
     * The index is later used by setupDevice as a position in DeviceManager.associatedList.
     */
    public static PixiSensitivityFragment newInstance(int index) {
        PixiSensitivityFragment fragment = new PixiSensitivityFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mqttManager = MqttClientManager.getInstance(context);
        
        boolean result = setupDevice(getArguments().getInt("index", -1));
        // Without a resolved device mqttConnection stays null, and the MQTT steps in onResume,
        // onPause and onCreateView are skipped.
        if (result){
            mqttConnection = mqttManager.createConnection(deviceInfo.device.uuid, deviceInfo.device.ip, true);
        }
    }
    
    public void onResume(){
        super.onResume();
        
        // Registered on every resume and unregistered in onPause, so registrations stay paired.
        EventBus.getDefault().register(this);
        
        if (mqttConnection != null){
            mqttConnection.addListener(propertyListener);
            // An inactive connection is (re)connected; an active and connected one is
            // resubscribed, because subscriptions are requested only here.
            if (!mqttConnection.isActive()) {
                connect();
            }else{
                if (mqttConnection.isConnected()){
                    try {
                        subscribeTopic(sensitivityTopic);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    public void onPause(){
        EventBus.getDefault().unregister(this);
        
        if (mqttConnection != null){
            mqttConnection.removeListener(propertyListener);
        }
        // Drops any reconnect posted by the property listener, so it cannot run while the fragment
        // is paused.
        handler.removeCallbacks(connectRunnable);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pixi_sensitivity, container, false);

        backButton = (ImageView) view.findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new BackClickListener(this));
        
        highSensitivityButton = (RadioButton) view.findViewById(R.id.radiobutton_sensitivity_high);
        normalSensitivityButton = (RadioButton) view.findViewById(R.id.radiobutton_sensitivity_normal);
        lowSensitivityButton = (RadioButton) view.findViewById(R.id.radiobutton_sensitivity_low);
        
        highSensitivityButton.setOnClickListener(this);
        normalSensitivityButton.setOnClickListener(this);
        lowSensitivityButton.setOnClickListener(this);
        
        increaseButton = (Button) view.findViewById(R.id.button_sensitivity_increase);
        decreaseButton = (Button) view.findViewById(R.id.button_sensitivity_decrease);
        increaseButton.setOnClickListener(this);
        decreaseButton.setOnClickListener(this);
        
        // setupDevice has already run in onCreate, so the stored value can preselect a radio
        // button before any event arrives.
        if (sensitivityTopic != null)
            updateSensitivityStatus(Integer.parseInt(sensitivityTopic.value));
        
        // Only onEvent enables the controls again, once the device reports its value.
        setControlsEnabled(false);
        if (mqttConnection == null || !mqttConnection.isConnected()) {
            ToastHelper.showToast(context, getStringSafe(R.string.mqtt_connection_lost));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // A radio button publishes its preset only when the value differs. The field is updated
        // before the broker confirms, and the vibration plays on every click.
        switch(v.getId()){
        case R.id.radiobutton_sensitivity_high:
            if (sensitivity != 3) {
                sendSensitivity(3);
                sensitivity = 3;
            }
            vibrate(0);
            break;
        case R.id.radiobutton_sensitivity_normal:
            if (sensitivity != 9) {
                sendSensitivity(9);
                sensitivity = 9;
            }
            vibrate(1);
            break;
        case R.id.radiobutton_sensitivity_low:
            if (sensitivity != 15) {
                sendSensitivity(15);
                sensitivity = 15;
            }
            vibrate(2);
            break;
            
        case R.id.button_sensitivity_increase:
            increaseSensitivity();
            break;
        case R.id.button_sensitivity_decrease:
            decreaseSensitivity();
            break;
        }
    }
    
    public void setListener(SensitivityListener listener){
        this.listener = listener;
    }

    /**
     * EventBus delivers every MqttMessageEvent here. Only "fe01" events for this accessory's uuid
     * update the confirmed value, the radio buttons and the enabled state.
     */
    public void onEvent(MqttMessageEvent e) {
        if (deviceRecord != null && sensitivityTopic != null && e.uuid.equals(deviceRecord.uuid)) {
            if (e.eventType.equals("fe01")) {
                sensitivityTopic.value = e.value;
                updateSensitivityStatus(Integer.parseInt(sensitivityTopic.value));
                setControlsEnabled(true);
            }
        }
    }
    
    /**
     * Posted by MqttPropertyListener after a lost connection and removed in onPause.
     */
    Runnable connectRunnable = new ConnectRunnable(this);
    
    final void connect() {
        NdLog.logDebug(logTag, "connect()");
        try {
            // The host's authToken is passed to the manager as the device id.
            String deviceId = deviceInfo.authToken;
            mqttManager.connect(mqttConnection, NextDriveApplication.userId, deviceId); 
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Walks two lists. The entry at userIndex gives a device uuid, which is looked up among
     * accessories. That accessory's hostUuid is then looked up back in DeviceManager to find the
     * host whose uuid, ip and authToken drive the connection. Returns true once the host is found,
     * even if no "fe01" characteristic exists.
     */
    private boolean setupDevice(int userIndex) {
        int deviceIndex;
        boolean isFound = false;
        
        DeviceManager userDevice = DeviceManager.getInstance(context);

        AccessoryDeviceManager devices = AccessoryDeviceManager.getInstance(context);
        deviceIndex = devices.indexOfDevice(DeviceManager.associatedList.get(userIndex).device.uuid);
        if (deviceIndex != -1) {
            deviceRecord = AccessoryDeviceManager.devices.get(deviceIndex);

            int userIndex2 = userDevice.indexOfDevice(deviceRecord.hostUuid);
            if (userIndex2 != -1) {
                deviceInfo = DeviceManager.associatedList.get(userIndex2);

                for (ServerEndpoint character : deviceRecord.characteristics) {
                    if (character.type.equals("fe01")) {
                        sensitivityTopic = character;
                        // Integer.parseInt throws NumberFormatException if the stored value is not
                        // an integer.
                        sensitivity = Integer.parseInt(sensitivityTopic.value);
                        break;
                    }
                }
                
                isFound = true;
            }
        }
        return isFound;
    }
    
    /**
     * Android patterns alternate off and on durations in ms, starting with a delay; -1 means play
     * once. The gaps of 30, 100 and 200 ms separate high, normal and low.
     */
    private void vibrate(int feedbackMode) {
        Vibrator v = (Vibrator) getActivity().getSystemService(
                Context.VIBRATOR_SERVICE);

        switch (feedbackMode) {
        case 0:
            long[] pattern0 = { 30, 30, 30, 30, 30, 30};
            v.vibrate(pattern0, -1);
            break;

        case 1:
            long[] pattern1 = { 30, 100, 30, 100, 30, 100};
            v.vibrate(pattern1, -1);
            break;

        case 2:
            long[] pattern2 = { 30, 200, 30, 200, 30, 200};
            v.vibrate(pattern2, -1);
            break;

        default:
            break;
        }
    }
    
    /**
     * The parameter hides the field, so the caller is the one that updates this.sensitivity.
     */
    private void sendSensitivity(int sensitivity) {
        if (mqttConnection.isConnected()) {
            try {
                mqttManager.publish(mqttConnection, sensitivityTopic.getTopic(), String.format(valueJsonFormat, sensitivity));
            } catch (MqttPersistenceException e) {
                e.printStackTrace();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        } else {
            ToastHelper.showToast(context, getStringSafe(R.string.mqtt_connection_lost));
        }
    }
    
    /**
     * Moves toward more sensitive, so the number goes down: by 1 at or below 20, by 5 above. For
     * example 25 becomes 20, then 19. At 1 or below it shows "Max limit" and publishes nothing.
     */
    private void increaseSensitivity(){
        if (sensitivityTopic == null) return;
        int newSensitivity = sensitivity;
        if (newSensitivity <= 1){
            Toast.makeText(context, "Max limit", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (newSensitivity <= 20){
            newSensitivity -= 1;
        }else{
            newSensitivity -= 5;
        }
        
        try {
            mqttManager.publish(mqttConnection, sensitivityTopic.getTopic(), String.format(valueJsonFormat, newSensitivity));
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        
        // Set before confirmation; a failed publish is rolled back by MqttPropertyListener.
        sensitivity = newSensitivity;
    }

    /**
     * Moves toward less sensitive, so the number goes up: by 1 at or below 20, by 5 above. For
     * example 20 becomes 21, then 26, then 31. At 30 or above it shows "Min limit".
     */
    private void decreaseSensitivity(){
        if (sensitivityTopic == null) return;
        int newSensitivity = sensitivity;
        if (newSensitivity >= 30){
            Toast.makeText(context, "Min limit", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (newSensitivity <= 20){
            newSensitivity += 1;
        }else{
            newSensitivity += 5;
        }
        
        try {
            mqttManager.publish(mqttConnection, sensitivityTopic.getTopic(), String.format(valueJsonFormat, newSensitivity));
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        
        sensitivity = newSensitivity;
    }

    /**
     * Values other than 3, 9 and 15 leave the radio buttons as they are but are still stored.
     */
    public void updateSensitivityStatus(int newSensitivity) {
        NdLog.logDebug(logTag, "updateSensitivityStatus():" + newSensitivity);
        
        switch (newSensitivity){
            case 3:
                highSensitivityButton.setChecked(true);
                break;
            case 9:
                normalSensitivityButton.setChecked(true);
                break;
            case 15:
                lowSensitivityButton.setChecked(true);
                break;
        }
        
        sensitivity = newSensitivity;
    }
    
    /**
     * Toggles only the three radio buttons; the increase and decrease buttons stay enabled.
     */
    void setControlsEnabled(boolean enable) {
        highSensitivityButton.setEnabled(enable);
        normalSensitivityButton.setEnabled(enable);
        lowSensitivityButton.setEnabled(enable);
    }
    
    /**
     * Does nothing if the topic or connection is null or not connected.
     */
    private void subscribeTopic(ServerEndpoint topic) throws MqttException {
        if (topic != null){
            if (mqttConnection != null){
                if (mqttConnection.isConnected()){
                    mqttManager.subscribe(mqttConnection, new String[]{topic.getTopic()});
                }
            }
        }
    }

    /**
     * Returns null when the fragment is not added to an activity, since getString needs the
     * attached context.
     */
    protected String getStringSafe(int resourceId){
        String value = null;
        if (isAdded()) {
            value = getString(resourceId);
        } else {
            // fragment is not attached
            NdLog.logDebug(logTag, "Fragment not attached to Activity");
        }

        return value;
    }
}
