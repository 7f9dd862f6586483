/*
 * Screen for setting a humidity alert on one accessory. It loads the accessory's "fe03" threshold
 * characteristic and shows it either as a single "greater" limit on a seek bar or as an "outside"
 * range on a two-thumb range bar. When the user releases either control, it publishes the new
 * threshold over MQTT. onCreate resolves the accessory and its connection, and onResume connects
 * or subscribes. Incoming "fe03" messages arrive through EventBus in onEvent, which updates the
 * stored condition and the database and then redraws. Connection status and publish results reach
 * StatusChangeListener, which subscribes, schedules reconnects or shows toasts.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.AssociatedClass;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.NextDriveApplication;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.gcm.SubscribeEvent;
import com.quavofen.ndconnect.gcm.SubscribeIntentService;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.MqttMessageEvent;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.util.NdLog;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

import de.greenrobot.event.EventBus;

public class HumiditySettingFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {

    //-------------------------------------------------------------------------------------//
    // Data model
    //-------------------------------------------------------------------------------------//

    private final String tag = "HumiditySetting";
    /**
     * Host device entry taken from DeviceManager.associatedList for this accessory; its authToken
     * is passed to the MQTT connect call.
     */
    private AssociatedClass associated;
    /**
     * Accessory chosen by the index argument; it stays null unless loadConfig finds it, and
     * onEvent matches incoming uuids against it.
     */
    private Accessory thing;
    /**
     * The accessory's characteristic of type "10"; its enabled flag records whether push alerts
     * are unmuted.
     */
    private ServerEndpoint pushCharacteristic;
    /**
     * The accessory's characteristic of type "fe03", which holds the threshold JSON; its topic is
     * used for subscribe and publish, and it stays null if the accessory has none.
     */
    ServerEndpoint characteristic = null;
    /**
     * Threshold currently shown; it is null until loadConfig succeeds, and until then refreshView
     * draws nothing.
     */
    private ThresholdCondition condition;
    private MqttClientManager mqttManager;
    private DeviceManager deviceManager;
    private AccessoryDeviceManager database;
    /**
     * Receives connection-status and publish-history changes from mqttConnection; it is added in
     * onResume and removed in onPause.
     */
    private StatusChangeListener statusListener = new StatusChangeListener(this);
    /**
     * Taken from the host activity first, then replaced by the host device's connection when
     * loadConfig succeeds.
     */
    MqttConnection mqttConnection;

    /**
     * Bounds of the percentage scale. Seek bar progress is an offset from minValue, so with 0 and
     * 100 the progress equals the percentage.
     */
    private int minValue = 0;
    private int maxValue = 100;
    /**
     * Sentinel passed to showSingleLimit to show "OFF" instead of a limit.
     */
    private final int noValue = Integer.MIN_VALUE;

    //-------------------------------------------------------------------------------------//
    // View state
    //-------------------------------------------------------------------------------------//

    Handler handler = new Handler();
    /**
     * Set to the host activity in onCreate; used to start services and show toasts.
     */
    Context context = null;

    //-------------------------------------------------------------------------------------//
    // UI Layout elements
    //-------------------------------------------------------------------------------------//

    private ImageView backButton;

    /**
     * Single-limit control; it stays disabled until the first "fe03" message arrives and is
     * disabled again when the connection drops.
     */
    private SeekBar seekBar;
    private LinearLayout singleLimitLayout;
    private LinearLayout doubleLimitLayout;
    private TextView rangeText;
    private TextView unitText;
    private TextView descriptionText;
    private TextView lowerText;
    private TextView upperText;
    /**
     * Two-thumb control for the "outside" range; setSeekBarEnabled does not affect it.
     */
    private RangeSeekBar<Integer> rangeSeekBar;

    /**
     * Five scale labels below the bars, filled by setupDegreeLabels.
     */
    private TextView degreeText0;
    private TextView degreeText1;
    private TextView degreeText2;
    private TextView degreeText3;
    private TextView degreeText4;

    //-------------------------------------------------------------------------------------//
    // Lifecycle
    //-------------------------------------------------------------------------------------//

    public HumiditySettingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * @return A new instance of fragment HumiditySettingFragment
     */
    public static HumiditySettingFragment newInstance(int thingIndex) {
        final HumiditySettingFragment fragment = new HumiditySettingFragment();
        final Bundle args = new Bundle();
        // onCreate reads this back with a default of -1, and -1 skips loading the accessory.
        args.putInt("index", thingIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a SettingsPixiActivity, or the cast two lines below throws.
        context = getActivity();

        deviceManager = DeviceManager.getInstance(context);
        database = AccessoryDeviceManager.getInstance(context);
        mqttManager = MqttClientManager.getInstance(context);
        mqttConnection = ((SettingsPixiActivity) getActivity()).getMqttConnection();
        // With no index, or if loadConfig fails, the activity's connection is kept and thing and
        // condition stay null.
        int index = getArguments().getInt("index", -1);
        if (index != -1) {
            if (loadConfig(index)){
                // Switches to the manager's connection for the host device's uuid and ip.
                mqttConnection = mqttManager.getConnection(associated.device.uuid,associated.device.ip,true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pixi_humidity_settings, container, false);

        // The back arrow behaves like the system back key.
        backButton = (ImageView) view.findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new BackClickListener(this));


        singleLimitLayout = (LinearLayout) view.findViewById(R.id.ll_single_limit);
        doubleLimitLayout = (LinearLayout) view.findViewById(R.id.ll_double_limit);
        lowerText = (TextView)view.findViewById(R.id.textview_range_lower);
        upperText = (TextView)view.findViewById(R.id.textview_range_upper);

        seekBar = (SeekBar) view.findViewById(R.id.seekbar_humidity);
        rangeSeekBar = (RangeSeekBar<Integer>) view.findViewById(R.id.rangeseekbar_humidity);
        rangeText = (TextView) view.findViewById(R.id.textview_range);
        unitText = (TextView) view.findViewById(R.id.textview_unit);
        descriptionText = (TextView) view.findViewById(R.id.textview_description);

        degreeText0 = (TextView) view.findViewById(R.id.textview_degree0);
        degreeText1 = (TextView) view.findViewById(R.id.textview_degree1);
        degreeText2 = (TextView) view.findViewById(R.id.textview_degree2);
        degreeText3 = (TextView) view.findViewById(R.id.textview_degree3);
        degreeText4 = (TextView) view.findViewById(R.id.textview_degree4);

        // Starts disabled so no single limit can be published before onEvent has received the
        // current threshold.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(this);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this);
        // Values are reported while dragging so the labels follow the thumbs; publishing happens
        // only when the touch stops.
        rangeSeekBar.setNotifyWhileDragging(true);

        setupDegreeLabels();
        // Draws the condition loaded in onCreate straight away; refreshView returns early if it is
        // null.
        refreshView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onPause, so onEvent runs only while the
        // fragment is resumed.
        EventBus.getDefault().register(this);
        if (mqttConnection != null){
            mqttConnection.addListener(statusListener);
            // An inactive connection is started, and StatusChangeListener subscribes once it
            // reports connected. An already connected one is subscribed here. An active but not
            // yet connected one gets neither call.
            if (!mqttConnection.isActive()) {
                connect();
            } else if (mqttConnection.isConnected()){
                subscribe();
            }
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        if (mqttConnection != null){
            mqttConnection.removeListener(statusListener);
        }
        // Cancels any reconnect that StatusChangeListener has scheduled, so it cannot fire after
        // the fragment is paused.
        handler.removeCallbacks(connectRunnable);
        super.onPause();
    }

    public void onEvent(MqttMessageEvent event) {
        NdLog.logDebug("Debug","onEvent(CharacteristicEvent), value="+event.value);
        // Only "fe03" messages for this accessory are handled; all others are ignored.
        if (event.uuid.equals(thing.uuid) && event.eventType.equals("fe03")) {
            // Parsed into a new condition first, so it can be compared with the current one
            // without changing it.
            ThresholdCondition newCondition = new ThresholdCondition(this);
            newCondition.parseJson(event.value);

            // Only a changed threshold is written back. The current condition is re-parsed in
            // place, the characteristic row is stored in DeviceManager with the new JSON, and the
            // in-memory value is updated to match.
            if (!newCondition.equals(condition)) {
                condition.parseJson(event.value);
                ContentValues contentValues = new ContentValues();
                contentValues.put("uuid",characteristic.uuid);
                contentValues.put("service_type",characteristic.serviceType);
                contentValues.put("type",characteristic.type);
                contentValues.put("enabled",characteristic.enabled);
                contentValues.put("value",event.value);
                deviceManager.addOrUpdateCharacteristic(contentValues);
                characteristic.value = event.value;
                // When the new threshold has bounds but push on the "10" characteristic is off, an
                // unmute is requested; hasBounds is true on this path, so sendPushCommand always
                // receives true here.
                if (pushCharacteristic != null && condition.hasBounds() && !pushCharacteristic.enabled) {
                    sendPushCommand(condition.hasBounds());
                }
            }
            // Runs for every matching message, changed or not, so the first message is what
            // enables the seek bar.
            refreshView();
            setSeekBarEnabled(true);
        }
    }

    public void onEvent(SubscribeEvent event) {
        final String action = event.action, thingUuid = event.thingUuid;
        final String[] eventTypes = event.eventTypes;
        // Only successful results for this accessory count; "unmute" sets enabled to true and any
        // other action sets it to false.
        if (thingUuid.equals(thing.uuid) && event.success) {
            final boolean status = action.equals("unmute");
            for (String eventType : eventTypes) {
                // Compared ignoring case because sendPushCommand sends the type as "FF01|10".
                if (eventType.equalsIgnoreCase("ff01|10")) {
                    if (pushCharacteristic != null) {
                        // Updated both in memory and in DeviceManager, so the push check in
                        // onEvent sees the new state.
                        pushCharacteristic.enabled = status;
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("uuid",pushCharacteristic.uuid);
                        contentValues.put("service_type",pushCharacteristic.serviceType);
                        contentValues.put("type",pushCharacteristic.type);
                        contentValues.put("enabled",status);
                        deviceManager.addOrUpdateCharacteristic(contentValues);
                        NdLog.logDebug("Debug","onEvent(SubscribeResult): Push "+status);
                    }
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------//
    // View logic
    //-------------------------------------------------------------------------------------//

    public void refreshView() {
        // Nothing to draw until loadConfig has created a condition.
        if (condition == null) {
            return;
        }

        if (condition.bounds != null) {
            // One bound means a single "greater" limit. With minValue 0 and maxValue 100, bounds
            // [40] sets the seek bar to 40 and the range bar to 0..40. Bounds [120] still shows ">
            // 120" but resets both bars to the full, unselected range.
            if(condition.getBounds().length == 1)
            {
                int progress = condition.getBounds()[0] - minValue;
                int leftProgress = condition.getBounds()[0];
                if(leftProgress < minValue || leftProgress > maxValue)
                {
                    showSingleLimit(leftProgress);
                    seekBar.setProgress(minValue);
                    rangeSeekBar.setSelectedMinValue(minValue);
                    rangeSeekBar.setSelectedMaxValue(maxValue);
                    rangeSeekBar.setSelected(false);
                }
                else
                {
                    showSingleLimit(leftProgress);
                    seekBar.setProgress(progress);
                    rangeSeekBar.setSelectedMinValue(minValue);
                    rangeSeekBar.setSelectedMaxValue(leftProgress);
                    rangeSeekBar.setSelected(true);
                }
                doubleLimitLayout.setVisibility(View.INVISIBLE);
                singleLimitLayout.setVisibility(View.VISIBLE);
            }
            else if(condition.getBounds().length == 2)
            {
                // Two bounds mean an "outside" range, so [30, 70] selects 30..70 on the range bar.
                // If either end lies off the scale, the text is still shown but the bar stays at
                // the full range.
                int leftProgress = condition.getBounds()[0] - minValue;
                int rightProgress = condition.getBounds()[1] - minValue;
                int start = condition.getBounds()[0];
                int end = condition.getBounds()[1];
                if(start < minValue || end > maxValue)
                {
                    showDoubleLimit(start, end);
                    rangeSeekBar.setSelectedMinValue(minValue);
                    rangeSeekBar.setSelectedMaxValue(maxValue);
                    rangeSeekBar.setSelected(false);
                }
                else
                {
                    showDoubleLimit(start, end);
                    rangeSeekBar.setSelectedMinValue(leftProgress);
                    rangeSeekBar.setSelectedMaxValue(rightProgress);
                    rangeSeekBar.setSelected(true);
                }
                doubleLimitLayout.setVisibility(View.VISIBLE);
                singleLimitLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Any other bound count, including zero, shows "OFF".
                showSingleLimit(noValue);

                rangeSeekBar.setSelectedMinValue(minValue);
                rangeSeekBar.setSelectedMaxValue(maxValue);
                rangeSeekBar.setSelected(false);
                doubleLimitLayout.setVisibility(View.INVISIBLE);
                singleLimitLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // A condition with no bounds array also shows "OFF".
            showSingleLimit(noValue);

            rangeSeekBar.setSelectedMinValue(minValue);
            rangeSeekBar.setSelectedMaxValue(maxValue);
            rangeSeekBar.setSelected(false);
            doubleLimitLayout.setVisibility(View.INVISIBLE);
            singleLimitLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Affects only the single-limit seek bar; the range bar stays usable.
     */
    public void setSeekBarEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }

    /**
     * Shows "> " followed by degC plus minValue, with a percent unit and the "greater"
     * description. noValue shows "OFF" with no unit. The strings come from getStringOrLog, which
     * returns null while the fragment is detached.
     */
    private void showSingleLimit(Integer degC) {
        String unit = Character.toString('%');
        if(degC != noValue)
        {
            String status = "> " + (degC + minValue);
            rangeText.setText(status);
            unitText.setText(unit);
            descriptionText.setText(String.format(
                    getStringOrLog(R.string.humidity_alert_description),
                    getStringOrLog(R.string.thermo_threshold_greater),
                    String.valueOf(degC) + unit));
        }
        else
        {
            rangeText.setText("OFF");
            unitText.setText("");
            descriptionText.setText(getStringOrLog(R.string.thermo_threshold_no_setting));
        }
        // Makes the single-limit layout the visible one, so dragging the seek bar hides the range
        // readout.
        if(singleLimitLayout.getVisibility() == View.INVISIBLE)
        {
            singleLimitLayout.setVisibility(View.VISIBLE);
            doubleLimitLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * For start 30 and end 70 this writes "30%" and "70%" and fills the description with the
     * "outside" wording and "30%-70%".
     */
    private void showDoubleLimit(int start, int end) {
        String unit = Character.toString('%');
        lowerText.setText(String.valueOf(start) + unit);
        upperText.setText(String.valueOf(end) + unit);
        descriptionText.setText(String.format(
                getStringOrLog(R.string.humidity_alert_description),
                getStringOrLog(R.string.thermo_threshold_outside),
                String.valueOf(start) + unit + "-" + String.valueOf(end) + unit));
        if(doubleLimitLayout.getVisibility() == View.INVISIBLE)
        {
            singleLimitLayout.setVisibility(View.INVISIBLE);
            doubleLimitLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupDegreeLabels() {
        String unit = Character.toString('%');
        final int points = 5;
        // With minValue 0 and maxValue 100 the step is 25.0, giving the labels 0%, 25%, 50%, 75%
        // and 100%; the 1.0 keeps the division in floating point.
        double step = (maxValue - minValue) / (points - 1.0);
        String[] degreeText = new String[points];
        for (int i = 0; i < points; i++)
        {
            // Math.round of a double returns a long, so the result is cast to int.
            int degreeValue = (int) Math.round(i * step + minValue);
            degreeText[i] = String.valueOf(degreeValue) + unit;
        }
        degreeText0.setText(degreeText[0]);
        degreeText1.setText(degreeText[1]);
        degreeText2.setText(degreeText[2]);
        degreeText3.setText(degreeText[3]);
        degreeText4.setText(degreeText[4]);
    }

    //-------------------------------------------------------------------------------------//
    // Network logic
    //-------------------------------------------------------------------------------------//

    private void sendPushCommand(boolean value) {
        // true requests "unmute" and false requests "mute"; onEvent(SubscribeEvent) checks the
        // same action names to set the push characteristic's enabled flag.
        Intent intent = new Intent(context, SubscribeIntentService.class);
        if (value) {
            intent.putExtra("action", "unmute");
        }
        else {
            intent.putExtra("action", "mute");
        }
        intent.putExtra("receiver_uuid", NextDriveApplication.appUuid);
        intent.putExtra("thing_uuid", thing.uuid);
        intent.putExtra("thing_event_type", new String[] {
                "FF01|10"
        });
        context.startService(intent);
    }

    /**
     * index points into DeviceManager.associatedList. That entry's device uuid finds the accessory
     * in AccessoryDeviceManager, and the accessory's hostUuid then picks the host entry stored in
     * associated. Returns true only when both lookups succeed; if the second fails, thing is
     * already set but associated and condition are unchanged.
     */
    private boolean loadConfig(int index) {
        boolean isOkay = false;

        final DeviceManager deviceManager = DeviceManager.getInstance(context);
        final AccessoryDeviceManager thingDatabase = AccessoryDeviceManager.getInstance(context);
        final int thingIndex = thingDatabase.indexOfDevice(DeviceManager.associatedList.get(index).device.uuid);
        if (thingIndex != -1) {
            thing = AccessoryDeviceManager.devices.get(thingIndex);
            final int mqttIndex = deviceManager.indexOfDevice(thing.hostUuid);
            if (mqttIndex != -1) {
                associated = DeviceManager.associatedList.get(mqttIndex);
                condition = new ThresholdCondition(this);
                // If several characteristics share a type, the last one wins; with no "fe03"
                // characteristic the condition keeps its constructor defaults.
                for (ServerEndpoint ep : thing.characteristics) {
                    if (ep.type.equals("fe03")) {
                        characteristic = ep;
                        condition.parseJson(ep.value);
                    } else if (ep.type.equals("10")) {
                        pushCharacteristic = ep;
                    }
                }
                isOkay = true;
            }
        }
        return isOkay;
    }

    final void connect() {
        NdLog.logDebug(tag, "connect()");
        if (mqttConnection != null) {
            if (!mqttConnection.isActive()) {
                try {
                    // Connects with the app uuid and the host entry's authToken. Exceptions are
                    // only printed; retries come from StatusChangeListener, which posts
                    // connectRunnable 3000 ms after a status change that leaves the connection
                    // disconnected.
                    final String hostname = associated.authToken;
                    mqttManager.connect(mqttConnection, NextDriveApplication.appUuid,  hostname);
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

    final void subscribe() {
        // Does nothing without an "fe03" characteristic.
        if (characteristic == null) {
            return;
        }
        // Subscribes to the one topic of the "fe03" characteristic, and only when already
        // connected.
        final String[] topics = {
                characteristic.getTopic()
        };
        if (mqttConnection != null) {
            if (mqttConnection.isConnected()) {
                try {
                    mqttManager.subscribe(mqttConnection, topics);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null condition is sent as {"value":{}}. A "greater" condition with bounds [40] is sent as
     * {"value":{"type":"trigger", "bounds":[40], "limit":"greater"}}. Nothing is sent unless the
     * connection is up and the "fe03" characteristic exists.
     */
    private void publishSetting(ThresholdCondition condition) {
        final Gson gson = new Gson();
        String json = "{\"value\":{}}";
        if (condition != null) {
            json = String.format("{\"value\":%s}", condition.toJson());
        }
        if (mqttConnection != null){
            if (mqttConnection.isConnected()) {
                if (characteristic != null) {
                    try {
                        mqttManager.publish(mqttConnection, characteristic.getTopic(), json);
                        // Runs only when publish returned without throwing; it passes the
                        // accessory uuid, "ff01" and "10".
                        database.removeCharacteristic(thing.uuid, "ff01", "10");
                    } catch (MqttPersistenceException e) {
                        e.printStackTrace();
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Posted by StatusChangeListener 3000 ms after a disconnect; removed in onPause.
     */
    Runnable connectRunnable = new HumidityConnectRunnable(this);

    //-------------------------------------------------------------------------------------//
    // SeekBar listener
    //-------------------------------------------------------------------------------------//

    @Override
    public void onProgressChanged(SeekBar seekMinBar, int progress, boolean fromUser) {
        // Updates only the readout while dragging; nothing is published until onStopTrackingTouch.
        showSingleLimit(minValue + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekMinBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekMinBar) {

        // Publishes a new condition built from the released value. this.condition is not changed
        // here; it changes only when an "fe03" message reaches onEvent.
        ThresholdCondition singleCondition = new ThresholdCondition(this);

        // For example, progress 40 with minValue 0 gives the bound 40.
        int degC = seekMinBar.getProgress() + minValue;
        singleCondition.setLimit("greater");
        singleCondition.setBounds(new int[]{degC});

        publishSetting(singleCondition);
    }

    //-------------------------------------------------------------------------------------//
    // RangeSeekBar listener
    //-------------------------------------------------------------------------------------//

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Integer obj1, Integer obj2) {
        NdLog.logDebug(tag, "onRangeSeekBarValuesChanged():" + obj1 + " / " + obj2);

        // Dragging the range bar switches the readout to the two-limit layout even when a single
        // limit was shown.
        if(doubleLimitLayout.getVisibility() != View.VISIBLE)
        {
            doubleLimitLayout.setVisibility(View.VISIBLE);
        }
        if(singleLimitLayout.getVisibility() == View.VISIBLE)
        {
            singleLimitLayout.setVisibility(View.INVISIBLE);
        }
        showDoubleLimit((Integer)obj1, (Integer)obj2);
    }

    @Override
    public void onStopTrackingTouch(RangeSeekBar<?> rangeSeekBar, Integer obj1, Integer obj2) {
        NdLog.logDebug(tag, "onStopTrackingTouch():" + obj1 + " / " + obj2);

        // Publishes an "outside" condition with both thumb values, for example [30, 70]; the type
        // stays "trigger" from the constructor.
        ThresholdCondition doubleCondition = new ThresholdCondition(this);

        int start = (Integer) obj1;
        int end = (Integer) obj2;
        doubleCondition.setLimit("outside");
        doubleCondition.setBounds(new int[]{start, end});

        publishSetting(doubleCondition);
    }

    //-------------------------------------------------------------------------------------//
    // Helper methods
    //-------------------------------------------------------------------------------------//

    protected String getStringOrLog(int id) {
        // Returns null instead of calling getString while detached, because getString needs the
        // host activity and would throw.
        String value = null;
        if (isAdded()) {
            value = getString(id);
        } else {
            NdLog.logDebug(tag, "Fragment not attached to Activity");
        }
        return value;
    }

}
