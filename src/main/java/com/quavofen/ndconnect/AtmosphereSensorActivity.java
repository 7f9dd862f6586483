/*
 * Shows readings from one accessory sensor over MQTT: a pressure value, turned into an altitude
 * estimate, and a colour reading shown as RGB numbers and a filled swatch. onCreate finds the
 * accessory from the intent's uuid extra and then its host node. It starts connecting only when
 * the network is up and the accessory is enabled. Local hosts get a connection built through
 * onConnectionLost, and other hosts go through connectRemote. Incoming events reach onEvent, which
 * updates the shared pressure and colour fields and redraws through onSelectionCleared; the
 * listener and topic subscriptions are added in onResume and removed in onPause.
 */
package com.quavofen.ndconnect;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.MqttMessageEvent;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.pixi.PixiRemoteActivity;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;

public class AtmosphereSensorActivity extends PixiRemoteActivity {
	private final String TAG = "AtmosphereSensor";
	private AccessoryDeviceManager deviceStore;
	private DeviceManager nodeStore;
	private ImageView colorImage;
	private TextView pressureText;
	private TextView textViewRed;
	private TextView textViewGreen;
	private TextView textViewBlue;

	/**
	 * Reference pressure in hPa for the altitude estimate; onCreate replaces it with the saved
	 * STANDARD_ATM preference, falling back to the same 1013.25.
	 */
	float standardPressure = 1013.25f;

	MqttClientManager mqttClientManager;
	MqttConnection mqttConnection;
	private SensorEventListener sensorListener = new SensorEventListener(this);

	private String deviceName2 = "";
	private String deviceHost = "";

	private String deviceUuid;

	private String pressureTopic;
	private String energyTopic;

	/**
	 * -1 means no pressure reading yet; onSelectionCleared leaves the pressure text untouched
	 * until a positive value arrives.
	 */
	private double pressure = -1;
	private double altitude = -1;

	/**
	 * Colour channels start at 255, so the swatch stays white until the first valid colour event.
	 */
	private int red = 255;
	private int green = 255;
	private int blue = 255;
	private int clearLight = 255;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_atmosphere);

		// get View
		colorImage = (ImageView) findViewById(R.id.imageview_Color);
		pressureText = (TextView) findViewById(R.id.textview_atmosphere);
		textViewRed = (TextView) findViewById(R.id.textview_Red);
		textViewGreen = (TextView) findViewById(R.id.textview_Green);
		textViewBlue = (TextView) findViewById(R.id.textview_Blue);

		// get Data from Siblings Activity
		deviceStore = AccessoryDeviceManager.getInstance(this);
		nodeStore = DeviceManager.getInstance(this);
		mqttClientManager = MqttClientManager.getInstance(this);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			deviceUuid = bundle.getString("uuid", "");
			// If the uuid is not a known accessory, or its host node is unknown, selectedDevice,
			// deviceTitle and deviceHost keep their earlier values.
			int accessoryIndex = deviceStore.indexOfDevice(deviceUuid);
			if(accessoryIndex != -1){
				deviceName2 = AccessoryDeviceManager.devices.get(accessoryIndex).name;

				int nodeIndex = nodeStore.indexOfDevice(AccessoryDeviceManager.devices.get(accessoryIndex).hostUuid);
				if(nodeIndex != -1){
					selectedDevice = nodeIndex;
					deviceTitle = DeviceManager.associatedList.get(selectedDevice).device.uuid;
					deviceHost = DeviceManager.associatedList.get(selectedDevice).device.ip;
				}
			}
		}

		// set Actionbar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.custom_actionbar2);
		View mCustomView = actionBar.getCustomView();

		ImageView close = (ImageView) mCustomView.findViewById(R.id.imageview_back);
		close.setOnClickListener(new AtmosphereCloseListener(this));

		// set refresh icon
		ImageView refresh = (ImageView) mCustomView.findViewById(R.id.imageview_menu);
		refresh.setVisibility(View.VISIBLE);
		refresh.setOnClickListener(new AtmosphereRefreshClickListener(this));

		TextView title = (TextView) mCustomView.findViewById(R.id.textview_title);
		title.setText(deviceName2);

		// Connecting only starts when a network is up and the accessory is enabled for this host;
		// otherwise a toast explains why and the screen keeps its starting values.
		if(ConnectivityUtil.isConnected(context)){
			if(deviceStore.isAccessoryEnabled(deviceTitle, deviceUuid)){
				startPollTimer();
			}else{
				ToastHelper.showToast(context, String.format(context.getString(R.string.connection_lost), deviceName2, deviceHost));
			}
		}else{
			ToastHelper.showToast(context, context.getString(R.string.no_network));
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Loaded after connecting has started but before the first draw, so the first altitude
		// already uses the saved reference.
		standardPressure = pref.getFloat("STANDARD_ATM", 1013.25f);

		onSelectionCleared();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPause, so events are handled and topics subscribed only while the screen is
		// in the foreground; nothing is done until a connection has been created.
		if(mqttConnection != null){
			// Register to receive state updates about connection status
			mqttConnection.addListener(sensorListener);	
			// Subscribe to a sensor topics
			subscribeSensorTopics(mqttConnection);
		}
	}

	@Override
	protected void onPause() {
		// unsubscribe to a sensor topics
		if(mqttConnection != null){
			mqttConnection.removeListener(sensorListener);
			unsubscribeSensorTopics(mqttConnection);
		}
		super.onPause();
	}

	@Override
	public void onDestroy(){
		// stop receiving connection status updates
		if(mqttConnection != null){
			mqttConnection.removeListener(sensorListener);
		}
		super.onDestroy();
	}

	public void onEvent(MqttMessageEvent event){
		NdLog.logDebug(TAG, "onEvent():"+event.eventType + ", "+event.value);
		// de13 carries the pressure as decimal text; a non-numeric value makes parseDouble throw
		// NumberFormatException.
		if(event.eventType.equals("de13")){
			pressure = Double.parseDouble(event.value);
		}else if(event.eventType.equals("de14")){
			byte[] encodedBytes = Base64.decode(event.value, Base64.DEFAULT);
			// Payloads that do not decode to exactly 8 bytes are ignored, and the previous colours
			// stay.
			if(encodedBytes.length == 8){
				// each channel is a 16-bit little-endian value, padded to 4 bytes
				byte[] b1 = {encodedBytes[0], encodedBytes[1], 0, 0};
				byte[] b2 = {encodedBytes[2], encodedBytes[3], 0, 0};
				byte[] b3 = {encodedBytes[4], encodedBytes[5], 0, 0};
				byte[] b4 = {encodedBytes[6], encodedBytes[7], 0, 0};
				double r,g,b,c;
				r = bytesToInt(b1);
				g = bytesToInt(b2);
				b = bytesToInt(b3);
				c = bytesToInt(b4);
				// Each raw channel (0 to 65535) is scaled, divided by 256, truncated and
				// multiplied by 13, then capped at 255. Example: g = 1000 gives 570/256 = 2.2,
				// truncated to 2, times 13 = 26; r = 1000 gives 1250/256 = 4.9, so 4 × 13 = 52; b
				// = 65535 gives 255 × 13 = 3315, capped to 255.
				double newg = (int)((g*0.57)/256) * 13;
				double newa = (int)((r*1.25)/256) * 13;
				double newb = (int)((b*1)/256) * 13;
				newg = Math.min(newg, 255);
				newa = Math.min(newa, 255);
				newb = Math.min(newb, 255);
				// The fourth channel is stored raw, without scaling.
				clearLight = (int)c;
				red = (int)newa;
				green = (int)newg;
				blue = (int)newb;
				NdLog.logDebug(TAG, "onEvent(): rgb:" + c + "|"+newa + "|"+ newg + "|"+ newb);
			}
		}
		// Runs for every event type, including unknown ones, so the screen is redrawn after each
		// message.
		onSelectionCleared();
	}

	/**
	 * Reads four bytes as a little-endian int; with the upper two bytes zero the result is 0 to
	 * 65535, e.g. {0x34, 0x12, 0, 0} gives 0x1234 = 4660.
	 */
	private int bytesToInt(byte[] encodedBytes){
		int value = (encodedBytes[0] & 0xFF)
				| ((encodedBytes[1] & 0xFF)<<8)
				| ((encodedBytes[2] & 0xFF)<<16)
				| ((encodedBytes[3] & 0xFF)<<24);
		return value;
	}

	// draw background and text
	final void onSelectionCleared() {
		if(pressure > 0){
			// Altitude is estimated linearly at 9 m per hPa below the reference: with reference
			// 1013.25 and reading 1003.25 the difference is 10, giving "90.0 m / 1003.25 hPa".
			altitude =  (standardPressure - pressure) * 9;
			pressureText.setText(String.format("%.1f m", altitude) + " / " + pressure + " hPa");
		}
		textViewRed.setText(String.valueOf(red));
		textViewGreen.setText(String.valueOf(green));
		textViewBlue.setText(String.valueOf(blue));

		// The swatch background must be a GradientDrawable, or this cast throws
		// ClassCastException.
		GradientDrawable bgShape = (GradientDrawable)colorImage.getBackground();
		bgShape.setColor(Color.rgb(red,green,blue));
	}

	// shows the calibration dialog for the standard pressure
	final void stopStatusTimer(){
		EditText editText = new EditText(this);
		editText.setTextSize(22);
		// Prefilled with the current reading, which shows -1.0 before any pressure event has
		// arrived.
		editText.setText("" + pressure);
		editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The dialog listener is given the EditText so it can read the entered value when OK is
		// pressed.
		new AlertDialog.Builder(this).setTitle("Atm Calibration").setMessage("Input Standard Pressure")
		.setView(editText)
		.setPositiveButton("OK", 
				new AtmosphereDialogClickListener(this, editText))
				.show();
	}

	@Override
	protected void onConnectionReady() {
		NdLog.logDebug(TAG, "onConnectionEstablished(): " + (deviceName + ":" + deviceId));
	}

	// Creates the MQTT connection, then connects or subscribes
	@Override
	protected void onConnectionLost() {
		// userPassword must parse as an integer, or Integer.valueOf throws NumberFormatException;
		// the connection is keyed by deviceTitle, the host node's uuid.
		mqttConnection = mqttClientManager.createConnection(deviceTitle, userName, Integer.valueOf(userPassword));
		if(mqttConnection != null){
			// Register to receive state updates about connection status
			mqttConnection.addListener(sensorListener);
			// connect if not connected yet, otherwise subscribe directly.
			if(!mqttConnection.isConnected()){
				// Connection exceptions are only printed; nothing retries here, and this branch
				// does not subscribe the topics itself.
				try {
					mqttClientManager.connect(mqttConnection, DeviceManager.associatedList.get(selectedDevice).device.uuid, DeviceManager.associatedList.get(selectedDevice).authToken);
				} catch (KeyManagementException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}else{
				// Already connected, so the topics can be subscribed at once.
				subscribeSensorTopics(mqttConnection);
			}
		}
	}

	@Override
	protected void onConnectionError() {
		ToastHelper.showToast(context, "Connection Lost.");
	}

	private void startPollTimer(){
		NdLog.logDebug(TAG, "connectDevice()");
		// Local devices connect directly to their host. All others go through connectRemote.
		if(DeviceManager.associatedList.get(selectedDevice).device.isLocalReachable()){
			if(DeviceUtil.isDeviceReady())
				ConnectivityUtil.bindProcessToWifi(context);
			setDeviceInfo(DeviceManager.associatedList.get(selectedDevice).device.ip, String.valueOf(DeviceManager.associatedList.get(selectedDevice).device.port));
			// The user info pairs the device host with the broker port setting (8883 by default).
			setUserInfo(DeviceManager.associatedList.get(selectedDevice).device.ip, String.valueOf(MqttClientManager.mqttPort));

			// Called directly rather than from a connection callback: onConnectionReady only logs,
			// and onConnectionLost builds and connects the MQTT connection.
			onConnectionReady();
			onConnectionLost();
		}else{
			connectRemote(mqttFlagValue);
		}
	}

	// Subscribe to the pressure and color topics
	final void subscribeSensorTopics(MqttConnection activeConnection){
		// Does nothing unless the connection exists and is already connected.
		if(activeConnection != null && activeConnection.isConnected()){
			try {
				ServerEndpoint character = deviceStore.getCharacteristic(deviceUuid, "de02", "de13");
				ServerEndpoint character2 = deviceStore.getCharacteristic(deviceUuid, "de02", "de14");
				if(character != null && character2 != null){
					// Topics take the form deviceUuid/iid; the de13 characteristic's iid goes into
					// energyTopic and the de14 one into pressureTopic, and both are subscribed in
					// one call.
					energyTopic = deviceUuid + "/" + character.iid;
					pressureTopic = deviceUuid + "/" + character2.iid;
					NdLog.logDebug(TAG, "subscribeMQTTEvent():" + energyTopic + "/" + pressureTopic);
					mqttClientManager.subscribe(activeConnection, new String[]{energyTopic, pressureTopic});
				}else{
					NdLog.logError(TAG, "Cannot find Instant & Cumulate Energy characteristic");
				}
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}

	// Unsubscribe from the pressure and color topics
	private void unsubscribeSensorTopics(MqttConnection activeConnection){
		// Uses the topic names set by the last successful subscribeSensorTopics call.
		if(activeConnection != null && activeConnection.isConnected()){
			try {
				mqttClientManager.unsubscribe(activeConnection, new String[]{energyTopic, pressureTopic});
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}
}
