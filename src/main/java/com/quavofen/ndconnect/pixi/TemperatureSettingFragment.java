/*
 * Shows and edits the temperature alert threshold of one accessory, and keeps it in step with the
 * device over MQTT. onCreate resolves the accessory, its host device and its threshold ("fe02")
 * and mute ("11") characteristics. onResume connects or subscribes to the threshold topic.
 * Incoming threshold messages arrive as MqttMessageEvent, get persisted, and redraw either a
 * single "greater than" slider or an "outside range" slider. Releasing a slider publishes a new
 * setting as {"value":...}. Values stay in Celsius from -20 to 45; the Celsius/Fahrenheit unit
 * choice only changes what is displayed.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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
import com.quavofen.ndconnect.util.TemperatureSettings;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class TemperatureSettingFragment extends Fragment implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
		RangeSeekBar.OnRangeSeekBarChangeListener {

	private final String TAG = "TempSetting";

	/**
	 * Looked up in onCreate; used to persist characteristic rows and, in loadThing, to map list
	 * indexes to devices.
	 */
	private DeviceManager dbHelper;
	private AccessoryDeviceManager thingManager;

	private MqttClientManager mqttManager;

	/**
	 * Only used here to drop pending connectRunnable callbacks in onPause, so nothing queued on it
	 * runs while the fragment is paused.
	 */
	Handler handler = new Handler();
	Runnable connectRunnable;
	Context context = null;
	
	private PixiEventListener callback;

	// Views
	private ImageView backButton;

	private SeekBar seekBar;
	private TextView descriptionText,
					 rangeText, unitText;
	private TextView degreeLabel0,
					 degreeLabel1,
					 degreeLabel2,
					 degreeLabel3,
					 degreeLabel4;

	private RangeSeekBar<Integer> rangeSeekBar;
	private TextView lowerText, upperText, unitText1, unitText2;

	private RadioGroup unitGroup;
	private RadioButton celsiusButton, fahrenheitButton;

	private LinearLayout singleLimitLayout;
	private RelativeLayout doubleLimitLayout;

	// MQTT
	MqttConnection mqttClient = null;
	/**
	 * Set only by loadThing; the event handlers filter on its uuid, so they expect it to be
	 * loaded.
	 */
	private Accessory thing = null;
	private AssociatedClass associatedDevice = null;
	private ThermalSettingChangeListener listener = new ThermalSettingChangeListener(this);

	/**
	 * Characteristic of type "fe02"; its topic is both subscribed to and published on, and its
	 * value is overwritten when a newer threshold arrives.
	 */
	ServerEndpoint thresholdCharacteristic = null;
	private ServerEndpoint muteCharacteristic = null;

	/**
	 * 0 means Celsius and 1 means Fahrenheit, as written by onCheckedChanged and read from
	 * TemperatureSettings in onCreate.
	 */
	private int unitType = 0;
	/**
	 * Sentinel passed to showThreshold to show "OFF" when no threshold bound exists.
	 */
	private final Integer noSettingValue = Integer.MIN_VALUE;
	/**
	 * Slider scale in Celsius: seek bar progress equals temperature minus minValue, so 30 °C maps
	 * to progress 50.
	 */
	private int minValue = -20;
	private int maxValue = 45;

	private ThermalSetting threshold = null;

	/**
	 * The index is looked up in DeviceManager.associatedList by loadThing; -1 is treated as "no
	 * device".
	 */
	public static TemperatureSettingFragment newInstance(int deviceIndex) {
		TemperatureSettingFragment fragment = new TemperatureSettingFragment();
		Bundle args = new Bundle();
		args.putInt("index", deviceIndex);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void setListener(PixiEventListener listener) {
		this.callback = listener;
	}

	public TemperatureSettingFragment() {
		connectRunnable = new TemperatureConnectRunnable(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		dbHelper = DeviceManager.getInstance(context);
		thingManager = AccessoryDeviceManager.getInstance(context);
		mqttManager = MqttClientManager.getInstance(context);

		// The activity's connection is the fallback; it is replaced below only when the accessory
		// and its host device are both found.
		mqttClient = ((SettingsPixiActivity)getActivity()).getMqttConnection();

		Bundle args = getArguments();
		int deviceIndex = args.getInt("index", -1);
		// loadThing also fills threshold and the two characteristics, so a false result leaves
		// them null and refreshView then does nothing.
		if (deviceIndex != -1 && loadThing(deviceIndex) == true) {
			mqttClient = mqttManager.getConnection(associatedDevice.device.uuid, associatedDevice.device.ip, true);
		}

		unitType = TemperatureSettings.getTemperatureUnit(context);
	}

	@Override
	public void onResume() {
		super.onResume();

		EventBus.getDefault().register(this);

		// An inactive client gets a full connect; an active but not yet connected one is left
		// alone here.
		if (mqttClient != null) {
			mqttClient.addListener(listener);
			if (!mqttClient.isActive()) {
				// Connect MQTT broker
				connect();
			} else if (mqttClient.isConnected()) {
				// Subscribe threshold characteristic
				subscribeThreshold();
			}
		}
	}

	@Override
	public void onPause() {
		// Must mirror onResume so EventBus and the MQTT listener are not registered twice after
		// the next resume.
		EventBus.getDefault().unregister(this);
		if(mqttClient != null){
			mqttClient.removeListener(listener);
		}
		handler.removeCallbacks(connectRunnable);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_pixi_temperature_settings, container, false);

		backButton = (ImageView) rootView.findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new ThermalBackClickListener(this));

		singleLimitLayout = (LinearLayout) rootView.findViewById(R.id.ll_single_limit);
		doubleLimitLayout = (RelativeLayout) rootView.findViewById(R.id.rl_double_limit);

		lowerText = (TextView) rootView.findViewById(R.id.textview_range_lower);
		upperText = (TextView) rootView.findViewById(R.id.textview_range_upper);

		unitText1 = (TextView) rootView.findViewById(R.id.textview_unit1);
		unitText2 = (TextView) rootView.findViewById(R.id.textview_unit2);

		rangeSeekBar = (RangeSeekBar<Integer>) rootView.findViewById(R.id.rangeseekbar_temprature);

		seekBar = (SeekBar) rootView.findViewById(R.id.seekbar_temprature);
		unitGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup_unit);
		celsiusButton = (RadioButton) rootView.findViewById(R.id.radiobutton_celsius);
		fahrenheitButton = (RadioButton) rootView.findViewById(R.id.radiobutton_fahrenheit);

		descriptionText = (TextView) rootView.findViewById(R.id.textview_description);
		rangeText = (TextView) rootView.findViewById(R.id.textview_range);
		unitText = (TextView) rootView.findViewById(R.id.textview_unit);

		degreeLabel0 = (TextView) rootView.findViewById(R.id.textview_degree0);
		degreeLabel1 = (TextView) rootView.findViewById(R.id.textview_degree1);
		degreeLabel2 = (TextView) rootView.findViewById(R.id.textview_degree2);
		degreeLabel3 = (TextView) rootView.findViewById(R.id.textview_degree3);
		degreeLabel4 = (TextView) rootView.findViewById(R.id.textview_degree4);

		// Stays disabled until the first threshold message arrives in onEvent, so the user cannot
		// publish before the current value is known.
		seekBar.setEnabled(false);
		seekBar.setOnSeekBarChangeListener(this);

		rangeSeekBar.setOnRangeSeekBarChangeListener(this);
		rangeSeekBar.setNotifyWhileDragging(true);

		// The radio button is checked before the change listener is attached, so this initial
		// state does not rewrite the stored unit.
		if (unitType == 0) {
			celsiusButton.setChecked(true);
		} else { // unitType == 1
			fahrenheitButton.setChecked(true);
		}

		unitGroup.setOnCheckedChangeListener(this);

		updateDegreeLabels();
		refreshView();

		return rootView;
	}

	@Override
	public void onClick(View view) {

	}

	/**
	 * Persists the chosen unit, then redraws the scale labels and the current value in that unit;
	 * other ids are ignored.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		switch (checkedId) {
		case R.id.radiobutton_fahrenheit:
			unitType = 1;
			TemperatureSettings.setTemperatureUnit(context, unitType);
			updateDegreeLabels();
			refreshView();
			break;

		case R.id.radiobutton_celsius:
			unitType = 0;
			TemperatureSettings.setTemperatureUnit(context, unitType);
			updateDegreeLabels();
			refreshView();
			break;

		default:
			break;
		}
	}

	/**
	 * Handles threshold updates for this accessory only. A differing value is parsed into
	 * threshold, written to the database and cached on the characteristic. The view is redrawn and
	 * the slider enabled even when the value is unchanged.
	 */
	public void onEvent(MqttMessageEvent event) {

		if (!event.uuid.equals(thing.uuid)) {
			return;
		}

		if (event.eventType.equals("fe02")) {
			ThermalSetting newThreshold = new ThermalSetting(this);
			newThreshold.parseData(event.value);
			
			if (!newThreshold.equals(threshold)) {
				threshold.parseData(event.value);
				ContentValues values = new ContentValues();
				values.put("uuid", thresholdCharacteristic.uuid);
				values.put("service_type", thresholdCharacteristic.serviceType);
				values.put("type", thresholdCharacteristic.type);
				values.put("enabled", thresholdCharacteristic.enabled);
				values.put("value", event.value);
				dbHelper.addOrUpdateCharacteristic(values);
				thresholdCharacteristic.value = event.value;
				if (muteCharacteristic != null) {
					// sendMuteCommand(true) sends the "unmute" action, so setting any bound while
					// the mute characteristic is disabled turns notifications on.
					if (threshold.hasBounds() && !muteCharacteristic.enabled) {
						sendMuteCommand(threshold.hasBounds());
					}
				}
			}
			refreshView();
			setSeekBarEnabled(true);
		}
	}

	/**
	 * Records the result of a successful mute/unmute request for this accessory in the mute
	 * characteristic and its database row.
	 */
	public void onEvent(SubscribeEvent result) {
		String actionName = result.action;
		String uuid = result.thingUuid;
		String[] types = result.eventTypes;

		if (!uuid.equals(thing.uuid) || result.success != true) {
			return;
		}

		// mute is true when the action was "unmute"; this value is stored in
		// muteCharacteristic.enabled and sent as "enabled".
		boolean mute = actionName.equals("unmute");
		for (String type : types) {
			if (type.equalsIgnoreCase("ff01|11")) {
				if (muteCharacteristic == null) {
					// Returning here ends the whole handler, including any types still left in the
					// array.
					return;
				}

				muteCharacteristic.enabled = mute;

				ContentValues values = new ContentValues();
				values.put("uuid", muteCharacteristic.uuid);
				values.put("service_type", muteCharacteristic.serviceType);
				values.put("type", muteCharacteristic.type);
				values.put("enabled", mute);
				dbHelper.addOrUpdateCharacteristic(values);
				NdLog.logDebug("Debug", "onEvent(SubscribeResult): Push " + mute);
			}
		}
	}

	/**
	 * Picks the layout from the number of bounds. Null bounds, zero bounds or more than two show
	 * "OFF" on the single slider. One bound fills the single slider, and two fill the range
	 * slider. A bound outside -20..45 is still shown as text, but the range slider falls back to
	 * the full span unselected.
	 */
	public void refreshView() {
		if (threshold == null) {
			return;
		}

		if (threshold.bounds == null) {
			showThreshold(noSettingValue);

			rangeSeekBar.setSelectedMinValue(minValue);
			rangeSeekBar.setSelectedMaxValue(maxValue);
			rangeSeekBar.setSelected(false);

			doubleLimitLayout.setVisibility(View.INVISIBLE);
			singleLimitLayout.setVisibility(View.VISIBLE);

			return;
		}

		if (threshold.getBounds().length == 1) {
			// Converts the Celsius bound to slider progress, e.g. 30 - (-20) = 50.
			int progressValue = threshold.getBounds()[0] - minValue;
			int thresholdValue = threshold.getBounds()[0];

			if (thresholdValue < minValue || thresholdValue > maxValue) {
				showThreshold(thresholdValue);
				seekBar.setProgress(minValue);

				rangeSeekBar.setSelectedMinValue(minValue);
				rangeSeekBar.setSelectedMaxValue(maxValue);
				rangeSeekBar.setSelected(false);
			} else {
				showThreshold(thresholdValue);
				seekBar.setProgress(progressValue);

				rangeSeekBar.setSelectedMinValue(minValue);
				// The range slider mirrors a single limit as min..threshold, e.g. -20..30 for a
				// threshold of 30.
				rangeSeekBar.setSelectedMaxValue(thresholdValue);
				rangeSeekBar.setSelected(true);
			}

			doubleLimitLayout.setVisibility(View.INVISIBLE);
			singleLimitLayout.setVisibility(View.VISIBLE);
		} else if (threshold.getBounds().length == 2) {
			int progressValueMin = threshold.getBounds()[0] - minValue;
			int progressValueMax = threshold.getBounds()[1] - minValue;

			int thresholdValueMin = threshold.getBounds()[0];
			int thresholdValueMax = threshold.getBounds()[1];

			if (thresholdValueMin < minValue || thresholdValueMax > maxValue) {
				showRange(thresholdValueMin, thresholdValueMax);
				rangeSeekBar.setSelectedMinValue(minValue);
				rangeSeekBar.setSelectedMaxValue(maxValue);
				rangeSeekBar.setSelected(false);
			} else {
				showRange(thresholdValueMin, thresholdValueMax);
				rangeSeekBar.setSelectedMinValue(thresholdValueMin);
				rangeSeekBar.setSelectedMaxValue(thresholdValueMax);
				rangeSeekBar.setSelected(true);
			}

			doubleLimitLayout.setVisibility(View.VISIBLE);
			singleLimitLayout.setVisibility(View.INVISIBLE);
		} else {
			showThreshold(noSettingValue);

			rangeSeekBar.setSelectedMinValue(minValue);
			rangeSeekBar.setSelectedMaxValue(maxValue);
			rangeSeekBar.setSelected(false);

			doubleLimitLayout.setVisibility(View.INVISIBLE);
			singleLimitLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the big value, the unit and the description sentence for a single "greater"
	 * threshold; the Fahrenheit text is rounded from the Celsius value.
	 */
	private void showThreshold(Integer thresholdValue) {
		
		String degree = Character.toString((char)176);

		if (thresholdValue != noSettingValue) {
			if (unitType == 1) {
				// Thresholds are held in Celsius and converted only for display, rounded half up
				// (21 gives 69.8, shown as 70).
				int fahrVal = Math.round(((9 * thresholdValue.intValue()) / 5f) + 32);
				rangeText.setText("> " + fahrVal);
				unitText.setText("" + degree + "F");

				// getStringSafe returns null when the fragment is detached, so this relies on
				// being attached.
				descriptionText.setText(String.format(getStringSafe(R.string.temperature_alert_description), getStringSafe(R.string.thermo_threshold_greater), fahrVal + degree));
			} else {
				rangeText.setText("> " + thresholdValue);
				unitText.setText("" + degree + "C");

				descriptionText.setText(String.format(getStringSafe(R.string.temperature_alert_description), getStringSafe(R.string.thermo_threshold_greater), thresholdValue + degree));
			}
		} else {
			rangeText.setText("OFF");
			unitText.setText("");

			descriptionText.setText(R.string.thermo_threshold_no_setting);
		}
	}

	/**
	 * Fills both range labels and the "outside" description in the selected unit, e.g. 10..30 °C
	 * becomes 50..86 °F, then makes the range layout the visible one.
	 */
	private void showRange(int minTempValue, int maxTempValue) {
		
		String degree = Character.toString((char)176);
		// Values for the description, in the selected unit
		int shownMin = minTempValue;
		int shownMax = maxTempValue;

		if (unitType == 1) {
			int fahrMin = Math.round(((9 * minTempValue) / 5f) + 32);
			int fahrMax = Math.round(((9 * maxTempValue) / 5f) + 32);
			shownMin = fahrMin;
			shownMax = fahrMax;

			lowerText.setText("" + fahrMin + degree);
			upperText.setText("" + fahrMax + degree);
			unitText1.setText("F");
			unitText2.setText("F");
		} else {
			lowerText.setText("" + minTempValue + degree);
			upperText.setText("" + maxTempValue + degree);
			unitText1.setText("C");
			unitText2.setText("C");
		}
		descriptionText.setText(String.format(getStringSafe(R.string.temperature_alert_description), getStringSafe(R.string.thermo_threshold_outside), shownMin + degree + "-" + shownMax + degree));

		if (doubleLimitLayout.getVisibility() == View.INVISIBLE) {
			singleLimitLayout.setVisibility(View.INVISIBLE);
			doubleLimitLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Spreads five labels evenly over minValue..maxValue: a 65-degree span in steps of 16.25 gives
	 * -20, -4, 13, 29, 45 in Celsius, or -4, 25, 55, 84, 113 in Fahrenheit, each rounded from the
	 * exact point.
	 */
	private void updateDegreeLabels() {

		int tempSpan = maxValue - minValue;
		// segment of degree
		double degreeDistance = tempSpan / 4.0;

		String str[] = new String[5];

		for (int i = 0; i < 5; i++) {
			if (unitType == 0) {
				int degree = (int)Math.round(minValue + (degreeDistance * i));
				str[i] = "" + degree + Character.toString((char)176) + "C";
			} else {
				int degree = (int)Math.round(((9.0 * (minValue + (degreeDistance * i))) / 5.0) + 32.0);
				
				str[i] = "" + degree + Character.toString((char)176) + "F";
			}
		}

		degreeLabel0.setText(str[0]);
		degreeLabel1.setText(str[1]);
		degreeLabel2.setText(str[2]);
		degreeLabel3.setText(str[3]);
		degreeLabel4.setText(str[4]);
	}

	/**
	 * Starts a broker connection using the host device's auth token as the topic; failures are
	 * only printed, so the caller gets no signal.
	 */
	final void connect() {
		NdLog.logDebug(TAG, "connect()");
		try {
			if (mqttClient != null) {
				if (!mqttClient.isActive()) {
					// associatedDevice is set only when loadThing succeeded, which is also the
					// only case where mqttClient came from getConnection.
					String topic = associatedDevice.authToken;
					mqttManager.connect(mqttClient, NextDriveApplication.receiverUuid, topic);
				}
			}
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subscribes only to the threshold characteristic's topic, and only when the client is already
	 * connected; otherwise nothing is queued for later.
	 */
	final void subscribeThreshold() {

		if (thresholdCharacteristic == null) {
			return;
		}
		NdLog.logDebug("Debug", "PixiTempSettingFragment::subscribeThreshold(), " + thresholdCharacteristic.getTopic());
		String[] topics = {thresholdCharacteristic.getTopic()};
		try {
			if (mqttClient != null) {
				if (mqttClient.isConnected()) {
					mqttManager.subscribe(mqttClient, topics);
				}
			}
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends {"value":{}} for a null setting, otherwise {"value":<setting JSON>}. When there is no
	 * connection or no threshold characteristic, the change is dropped without notice. The local
	 * threshold is not updated here; it changes when a "fe02" message comes back.
	 */
	private void publishThreshold(ThermalSetting threshold) {

		new Gson();
		String value = "{\"value\":" + "{}" + "}";
		if (threshold != null) {
			value = String.format("{\"value\":%s}", threshold.toJsonString());
		}
		if (mqttClient != null) {
			if (mqttClient.isConnected() && thresholdCharacteristic != null) {
				try {
					mqttManager.publish(mqttClient, thresholdCharacteristic.getTopic(), value);
					// Runs only after publish returns without an exception; it drops the
					// accessory's "ff01"/"11" characteristic entry from thingManager.
					thingManager.removeCharacteristic(thing.uuid, "ff01", "11");
				} catch (MqttPersistenceException e) {
					e.printStackTrace();
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Two-step lookup: the list index gives a device uuid, which finds the accessory in
	 * AccessoryDeviceManager.devices; the accessory's hostUuid then finds the host device in
	 * associatedList. threshold is created even if no "fe02" characteristic exists; if several
	 * exist, the last one wins.
	 */
	private boolean loadThing (int deviceIndex) {
		DeviceManager dbHelper = DeviceManager.getInstance(context);
		int index = AccessoryDeviceManager.getInstance(context).indexOfDevice(
				dbHelper.associatedList.get(deviceIndex).device.uuid);
		if (index != -1) {
			thing = AccessoryDeviceManager.devices.get(index);
			index = dbHelper.indexOfDevice(thing.hostUuid);
			if (index != -1) {
				associatedDevice = dbHelper.associatedList.get(index);
				threshold = new ThermalSetting(this);
				for (ServerEndpoint ch : thing.characteristics) {
					if (ch.type.equals("fe02")) {
						thresholdCharacteristic = ch;
						threshold.parseData(ch.value);
					} else if (ch.type.equals("11")) {
						muteCharacteristic = ch;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks SubscribeIntentService to mute or unmute this accessory's "FF01|11" event type; the
	 * SubscribeEvent handler matches that type ignoring case.
	 */
	private void sendMuteCommand (boolean unmute) {
		Intent subIntent = new Intent(context, SubscribeIntentService.class);
		if (unmute) {
			subIntent.putExtra("action", "unmute");
		} else {
			subIntent.putExtra("action", "mute");
		}
		subIntent.putExtra("receiver_uuid", NextDriveApplication.receiverUuid);
		subIntent.putExtra("thing_uuid", thing.uuid);
		String[] types = {"FF01|11"};
		subIntent.putExtra("thing_event_type", types);
		context.startService(subIntent);
	}

	/**
	 * Only previews the value while dragging; publishing waits for onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		int value = minValue + progress;
		showThreshold(value);
		// minValue=-20 <-> maxValue=45

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * On release, the slider position becomes a one-bound "greater" setting, e.g. progress 50
	 * publishes a bound of 30.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		ThermalSetting newThreshold = new ThermalSetting(this);

		int progress = seekBar.getProgress();
		int value = minValue + progress;

		newThreshold.setLimit("greater");
		newThreshold.setBounds(new int[]{value});

		publishThreshold(newThreshold);
	}

	/**
	 * Fires during the drag as well (notify while dragging is on). The parameters hide the
	 * minValue/maxValue fields, so here they are the selected thumbs, not the scale limits.
	 */
	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
		if (doubleLimitLayout.getVisibility() != View.VISIBLE) {
			doubleLimitLayout.setVisibility(View.VISIBLE);
		}
		if (singleLimitLayout.getVisibility() == View.VISIBLE) {
			singleLimitLayout.setVisibility(View.INVISIBLE);
		}
		showRange((Integer)minValue, (Integer)maxValue);
	}

	/**
	 * On release, the two thumbs become an "outside" setting with bounds [min, max] in Celsius;
	 * the parameters again hide the scale-limit fields.
	 */
	@Override
	public void onStopTrackingTouch(RangeSeekBar bar, Object minValue, Object maxValue) {
		ThermalSetting newThreshold = new ThermalSetting(this);

		int minValueInt = (Integer)minValue;
		int maxValueInt = (Integer)maxValue;
		newThreshold.setLimit("outside");
		newThreshold.setBounds(new int[]{minValueInt, maxValueInt});

		publishThreshold(newThreshold);
	}

	public void setSeekBarEnabled (boolean enabled) {
		seekBar.setEnabled(enabled);
	}
	
	/**
	 * Returns null instead of calling getString when the fragment is not attached to an activity.
	 */
	protected String getStringSafe(int resId){
		String result = null;
		if(isAdded()){
			result = getString(resId);
		} else {
			NdLog.logDebug(TAG, "Fragment not attached to Activity");
		}
		return result;
	}

}
