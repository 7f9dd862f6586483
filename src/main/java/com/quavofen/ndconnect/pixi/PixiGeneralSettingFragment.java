/*
 * Lets the user rename an accessory by publishing the new name over MQTT through its host device,
 * and shows names that the device pushes back. onCreate uses loadDevice to find the accessory, its
 * host device and its type "23" endpoint, then obtains the host's connection. onResume registers
 * on the EventBus, attaches ConnectionChangeListener and either connects or subscribes; onPause
 * undoes both registrations. Input starts disabled and is enabled only when onEvent receives a
 * type "23" message for this accessory, so editing waits until the device has reported its name.
 */
package com.quavofen.ndconnect.pixi;

import de.greenrobot.event.EventBus;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.AssociatedClass;
import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.NextDriveApplication;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.AssociateDbHelper;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.MqttMessageEvent;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class PixiGeneralSettingFragment extends Fragment implements View.OnClickListener  {
    private final String tag = "PixiGeneralSetting";

    Context context = null;
    private ImageView backButton;
    private TextView saveButton;
    private EditText deviceNameEdit;
    private AssociateDbHelper deviceStore = null;
    private MqttClientManager mqttManager;
    MqttConnection mqttConnection = null;

    private Accessory deviceInfo = null;
    private AssociatedClass associatedDevice = null;
    ServerEndpoint topic = null;
    /**
     * Created once per fragment, so the object added in onResume is the same one removed in
     * onPause.
     */
    private ConnectionChangeListener propertyListener = new ConnectionChangeListener(this);

    /**
     * Bound to the looper of the thread that creates the fragment; ConnectionChangeListener posts
     * connectRunnable here to retry.
     */
    Handler handler = new Handler();
    private String newDeviceName;
    /**
     * e.g. the name Kitchen becomes {"value":"Kitchen"}.
     */
    private String valueFormat = "{\"value\":\"%s\"}";
    Runnable connectRunnable = new ConnectRunnable(this);

    public static PixiGeneralSettingFragment newInstance(int index) {
        PixiGeneralSettingFragment f = new PixiGeneralSettingFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        deviceStore = AssociateDbHelper.getInstance(context);

        mqttManager = MqttClientManager.getInstance(context);

        // If loadDevice returns false, mqttConnection stays null and onResume and onPause skip all
        // MQTT work.
        if (loadDevice(getArguments().getInt("index", -1))) {
            mqttConnection = mqttManager.getConnection(associatedDevice.device.uuid, associatedDevice.device.ip, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pixi_setting_general, container, false);

        backButton = (ImageView) view.findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new SettingBackClickListener(this));

        deviceNameEdit = (EditText) view.findViewById(R.id.edittext_device_name);
        if (deviceInfo != null) {
            deviceNameEdit.setText(deviceInfo.name);
        }

        saveButton = (TextView) view.findViewById(R.id.textview_save_device_name);
        saveButton.setOnClickListener(this);

        // Kept disabled until onEvent delivers the device's current name.
        setInputEnabled(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        if (mqttConnection != null) {
            mqttConnection.addListener(propertyListener);

            // An inactive connection is connected here, and the subscription follows in
            // ConnectionChangeListener once the status reports connected; an active connection is
            // subscribed at once only if it is already connected.
            if (!mqttConnection.isActive()) {
                connect();
            } else {
                if (mqttConnection.isConnected()) {
                    try {
                        subscribeTopic(topic);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Must stay paired with the register call in onResume, because the default EventBus
        // rejects registering the same subscriber twice.
        EventBus.getDefault().unregister(this);
        if(mqttConnection != null){
            mqttConnection.removeListener(propertyListener);
        }
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textview_save_device_name:
                saveDeviceName();
                break;
            default:
                break;
        }
    }

    /**
     * EventBus finds this handler by its onEvent name; type "23" events for this accessory carry
     * its name, which is copied into deviceInfo, into the endpoint's value and into the edit field
     * before input is enabled.
     */
    public void onEvent(MqttMessageEvent event) {
        if (event.uuid.equals(deviceInfo.uuid)) {
            if (event.eventType.equals("23")) {
                deviceInfo.name = event.value;
                topic.value = deviceInfo.name;
                deviceNameEdit.setText(deviceInfo.name);

                setInputEnabled(true);
            }
        }
    }

    final void connect() {
        NdLog.logDebug(tag, "connect()");
        try {
            // The host's auth token is sent as the sender name together with the application-wide
            // client id; exceptions are only printed, and this method does not retry.
            String senderName = associatedDevice.authToken;
            mqttManager.connect(mqttConnection, NextDriveApplication.clientId, senderName);
        }
        catch (KeyManagementException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private boolean loadDevice(int index) {
        DeviceManager deviceManager = DeviceManager.getInstance(context);
        AccessoryDeviceManager accessoryDeviceManager = AccessoryDeviceManager.getInstance(context);

        // The index picks from DeviceManager.associatedList rather than from the accessory list,
        // and that device's uuid is then looked up among the accessories.
        int idx = accessoryDeviceManager.indexOfDevice(deviceManager.associatedList.get(index).device.uuid);
        if (idx != -1) {
            deviceInfo = accessoryDeviceManager.devices.get(idx);

            // The accessory's hostUuid locates the device whose connection and auth token are
            // used.
            idx = deviceManager.indexOfDevice(deviceInfo.hostUuid);
            if (idx != -1) {
                associatedDevice = deviceManager.associatedList.get(idx);

                // The first characteristic of type "23" becomes the name topic; if none matches,
                // topic stays null and the method still returns true.
                for (ServerEndpoint endpoint : deviceInfo.characteristics) {
                    if (endpoint.type.equals("23")) {
                        topic = endpoint;
                        break;
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private void saveDeviceName() {
        // An empty name raises an alert with an empty title, and nothing is sent.
        if (deviceNameEdit.getText().length() == 0) {
            DialogUtils.showAlert(context, "", getStringIfAdded(R.string.device_name_limit), null);
        }
        else {
            // An unchanged name skips both the publish and the keyboard hiding.
            if (!deviceNameEdit.getText().toString().equals(deviceInfo.name)) {
                // e.g. uuid "a" and iid 5 give "a/5".
                String t = topic.getTopic();
                try {
                    // The name is published only while connected; otherwise nothing is sent, but
                    // the keyboard is still hidden.
                    if (mqttConnection != null && mqttConnection.isConnected()) {
                        newDeviceName = deviceNameEdit.getText().toString();
                        mqttManager.publish(mqttConnection, t, String.format(valueFormat, newDeviceName));
                    }
                } catch (MqttPersistenceException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }

                // Hides the soft keyboard using whichever view holds focus in the activity.
                View focus = getActivity().getCurrentFocus();
                if (focus != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
    }

    void setInputEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
        deviceNameEdit.setEnabled(enabled);
    }

    /**
     * Does nothing for a null endpoint or a missing or disconnected connection; otherwise
     * subscribes to the endpoint's single topic string.
     */
    void subscribeTopic(ServerEndpoint serverEndpoint) throws MqttException {
        if (serverEndpoint != null) {
            if (mqttConnection != null && mqttConnection.isConnected()) {
                mqttManager.subscribe(mqttConnection, new String[]{serverEndpoint.getTopic()});
            }
        }
    }

    /**
     * getString needs an attached activity, so a detached fragment gets null here instead of an
     * exception; callers such as ConnectionChangeListener pass that null on.
     */
    protected String getStringIfAdded(int resId) {
        String btn = null;
        if (isAdded()) {
            btn = getString(resId);
        } else {
            NdLog.logDebug(tag, "Fragment not attached to Activity");
        }

        return btn;
    }
}
