/*
 * Shows instant power and cumulative energy for an accessory, found by the "uuid" extra, over MQTT
 * through the accessory's host gateway. onCreate resolves the accessory's name and its gateway's
 * index into selectedDevice and deviceTitle, then builds a custom action bar. If the network is up
 * and the accessory is enabled, it calls stopStatusTimer, which connects either locally or through
 * connectRemote. On the local path, onConnectionLost creates the MQTT connection and either
 * subscribes at once or starts a connect. subscribeEnergy turns two characteristic iids into
 * topics, and onEvent stores incoming values and redraws both views. Listener and subscription are
 * added in onResume and removed in onPause.
 */
package com.quavofen.ndconnect;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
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

public class SmartMeterActivity extends PixiRemoteActivity {
	
	private final String tag="SmartMeterActivity";
	

	private AccessoryDeviceManager deviceRepository;
	private DeviceManager gatewayRepository;
	private String deviceName3="",deviceAddress="";
	
	MqttClientManager mqttClientManager;
	MqttConnection mqttClient;
	private SmartMeterConnectionListener mqttListener=new SmartMeterConnectionListener(this);
	
	private TextView instantEnergyView,cumulateEnergyView;
	/**
	 * "--" is what the views show until the first matching event arrives.
	 */
	private String instantEnergy="--",cumulateEnergy="--";
	private String uuid;
	private String instantTopic;
	private String cumulateTopic;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context=this;
		
		setContentView(R.layout.activity_smart_meter);
		
		instantEnergyView=(TextView)findViewById(R.id.textview_instant_energy);
		cumulateEnergyView=(TextView)findViewById(R.id.textview_cumulate_energy);
		
		// Called before any data exists, so the screen first shows "-- W" and "-- Wh".
		onSelectionCleared();
		
		deviceRepository=AccessoryDeviceManager.getInstance(this);
		gatewayRepository = DeviceManager.getInstance(this);
		mqttClientManager=MqttClientManager.getInstance(this);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// A missing "uuid" becomes "" and indexOfDevice then returns -1, so the title stays
			// empty and selectedDevice and deviceTitle are not set here.
			uuid=bundle.getString("uuid", "");
			
			//set the name in the action bar
			int index=deviceRepository.indexOfDevice(uuid);
			// If the accessory is not found, the name stays "" and no gateway is chosen.
			if(index!=-1){
				deviceName3=deviceRepository.devices.get(index).name;
				
				//find out the associated gateway
				int gatewayIndex=gatewayRepository.indexOfDevice(deviceRepository.devices.get(index).hostUuid);
				// The gateway is found through the accessory's hostUuid. Its index, uuid and ip
				// are kept for the connection and for the error toast.
				if(gatewayIndex!=-1){
					selectedDevice=gatewayIndex;
					deviceTitle=gatewayRepository.associatedList.get(selectedDevice).device.uuid;
					deviceAddress=gatewayRepository.associatedList.get(selectedDevice).device.ip;
				}
			}
		}
		
		final ActionBar actionBar=getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.custom_actionbar2);
		
		View actionBarLayout=actionBar.getCustomView();
		ImageView backButton=(ImageView)actionBarLayout.findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new SmartMeterFinishListener(this));
		
		TextView title=(TextView)actionBarLayout.findViewById(R.id.textview_title);
		title.setText(deviceName3);
		
		if(ConnectivityUtil.isConnected(context)){
			// The toast format gets the name as its first argument and the gateway address as its
			// second.
			if(deviceRepository.isAccessoryEnabled(deviceTitle, uuid)){
				stopStatusTimer();				
			}else{
				ToastHelper.showToast(context,
						String.format(context.getString(R.string.connection_lost), deviceName3, deviceAddress));										
			}			
		}else{
			ToastHelper.showToast(context, context.getString(R.string.no_network));					
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// mqttClient is null until onConnectionLost has created it, so the first resume after
		// onCreate skips this block.
		if(mqttClient!=null){
			mqttClient.addListener(mqttListener);	
			subscribeEnergy(mqttClient);
		}
	}
	
	@Override
	protected void onPause(){

		if(mqttClient!=null){
			mqttClient.removeListener(mqttListener);
			// Unsubscribes from the topics that subscribeEnergy stored last.
			unsubscribeEnergy(mqttClient);
		}

		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Only the listener is removed here; unsubscribing has already happened in onPause.
		if(mqttClient!=null){
			mqttClient.removeListener(mqttListener);			
		}
		
		super.onDestroy();
	}
	
	/**
	 * Event type "de11" updates the instant value and "de12" updates the cumulative value,
	 * matching the characteristics used in subscribeEnergy. Any other type leaves both values
	 * unchanged but still redraws. For example, a "de11" event with value "120" shows "120 W".
	 */
	public  void onEvent(MqttMessageEvent event){
		NdLog.logDebug(tag, "onEvent():"+event.eventType+", "+event.value);
		if(event.eventType.equals("de11"))
			instantEnergy=event.value;
		else if(event.eventType.equals("de12"))
			cumulateEnergy=event.value;
		onSelectionCleared();
	}
	
	private void onSelectionCleared() {
		
		// Appends the units: W for instant power and Wh for cumulative energy.
		instantEnergyView.setText(instantEnergy+" W");
		cumulateEnergyView.setText(cumulateEnergy+" Wh");

	}

	@Override
	protected void onConnectionReady() {
	}

	@Override
	protected void onConnectionLost() {

		NdLog.logDebug(tag, "onMQTTConnectionEstablished()");
		// Integer.valueOf parses userPassword as a number, so a non-numeric value throws
		// NumberFormatException here.
		mqttClient=mqttClientManager.createConnection(deviceTitle, userName, Integer.valueOf(userPassword).intValue());
		if(mqttClient!=null){
			mqttClient.addListener(mqttListener);
			
			// If the connection is already up, it subscribes right away. Otherwise it only starts
			// a connect, using the gateway's uuid and authToken, and does not subscribe on that
			// path.
			if(mqttClient.isConnected())
				subscribeEnergy(mqttClient);
			else{
				try {
					mqttClientManager.connect(mqttClient, gatewayRepository.associatedList.get(selectedDevice).device.uuid, gatewayRepository.associatedList.get(selectedDevice).authToken);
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

	}
	
	private void stopStatusTimer() {
		// A local gateway is reached directly by host and port; any other gateway goes through
		// connectRemote.
		if(gatewayRepository.associatedList.get(selectedDevice).device.isLocalReachable()){
			// Binds the process to Wi-Fi only when DeviceUtil.needsWifiBinding reports true, and
			// does so before any device info is set.
			if(DeviceUtil.needsWifiBinding()){
				ConnectivityUtil.bindProcessToWifi(context);		
			}
			
			setDeviceInfo(gatewayRepository.associatedList.get(selectedDevice).device.ip,
					String.valueOf(gatewayRepository.associatedList.get(selectedDevice).device.port));
			
			// The broker port setting (8883, MQTT over TLS, by default).
			setUserInfo(gatewayRepository.associatedList.get(selectedDevice).device.ip, String.valueOf(MqttClientManager.mqttPort));		
			
			// onConnectionReady does nothing here; onConnectionLost is what builds the MQTT
			// connection.
			onConnectionReady();
			onConnectionLost();
		}else{
			// mqttFlagValue is passed to connectRemote unchanged.
			connectRemote(mqttFlagValue);						
		}			
	}


	
	/**
	 * Does nothing unless the client exists and is connected. Each topic is the accessory uuid, a
	 * slash, and the characteristic's iid; for example, uuid "A1" with iid 5 gives "A1/5".
	 */
	final void subscribeEnergy(MqttConnection client){
		if(client!=null&&client.isConnected()){
			try {
				ServerEndpoint instant=deviceRepository.getCharacteristic(uuid, "de01", "de11");
				ServerEndpoint cumulate=deviceRepository.getCharacteristic(uuid, "de01", "de12");
				
				// Both characteristics must be found. If either is missing, it only logs an error
				// and the stored topics keep their earlier values.
				if(instant!=null&&cumulate!=null){
					instantTopic=uuid+"/"+instant.iid;
					cumulateTopic=uuid+"/"+cumulate.iid;
					
					NdLog.logDebug(tag, "subscribeMQTTEvent():"+instantTopic+"/"+cumulateTopic);
					mqttClientManager.subscribe(client, new String[]{instantTopic,cumulateTopic});
				}else
					NdLog.logError(tag, "Cannot find Instant & Cumulate Energy characteristic");

			} catch (MqttException e) {
				e.printStackTrace();
			}		
		}			
	}
	
	/**
	 * Uses whatever topics were stored last; if subscribeEnergy never set them, both are still
	 * null.
	 */
	private void unsubscribeEnergy(MqttConnection client){
		if(client!=null&&client.isConnected()){
			try {
				mqttClientManager.unsubscribe(client, new String[]{instantTopic,cumulateTopic});
			} catch (MqttException e) {
				e.printStackTrace();
			}		
		}			
	}
	

}
