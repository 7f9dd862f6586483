/*
 * Screen for a switch accessory, found by the "uuid" extra, reached over MQTT through its host
 * gateway. onCreate resolves the accessory name and the gateway index into selectedDevice and
 * deviceTitle, then sets up the custom action bar. If the network is up and the accessory is
 * enabled, it calls onSelectionCleared, which connects locally or through connectRemote. On the
 * local path, onConnectionLost creates the MQTT connection, attaches the listener and starts a
 * connect if one is not already up. The listener is attached in onResume and onConnectionLost, and
 * removed in onPause and onDestroy.
 */
package com.quavofen.ndconnect;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.pixi.PixiRemoteActivity;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.ToastHelper;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;

public class SmartSwitchActivity extends PixiRemoteActivity {
	private final String tag="SmartMeterActivity";
	

	private AccessoryDeviceManager deviceRepository;
	private DeviceManager gatewayRepository;
	private String deviceName4="",deviceAddress="";
	
	MqttClientManager mqttClientManager;
	MqttConnection mqttClient;
	private SmartSwitchConnectionListener mqttListener=new SmartSwitchConnectionListener(this);
	
	Switch powerSwitch;
	private String uuid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context=this;
		
		setContentView(R.layout.activity_smart_switch);
		
		powerSwitch=(Switch)findViewById(R.id.switch_power);
		
		
		deviceRepository=AccessoryDeviceManager.getInstance(this);
		gatewayRepository = DeviceManager.getInstance(this);
		mqttClientManager=MqttClientManager.getInstance(this);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			// A missing "uuid" extra becomes the empty string rather than null.
			uuid=bundle.getString("uuid", "");
			
			//set the name in the action bar
			int index=deviceRepository.indexOfDevice(uuid);
			// If the accessory is not found, the title stays "" and no gateway is chosen.
			if(index!=-1){
				deviceName4=deviceRepository.devices.get(index).name;
				
				//find out the associated gateway
				int gatewayIndex=gatewayRepository.indexOfDevice(deviceRepository.devices.get(index).hostUuid);
				// The host gateway is found through the accessory's hostUuid. Its index, uuid and
				// ip are stored for connecting and for the error toast.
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
		backButton.setOnClickListener(new SmartSwitchFinishListener(this));
		
		TextView title=(TextView)actionBarLayout.findViewById(R.id.textview_title);
		title.setText(deviceName4);
		
		if(ConnectivityUtil.isConnected(context)){
			// Only an enabled accessory starts the connection. Otherwise a toast shows the
			// accessory name and the gateway address, in that order.
			if(deviceRepository.isAccessoryEnabled(deviceTitle, uuid)){
				onSelectionCleared();
			}else{
				ToastHelper.showToast(context,
						String.format(context.getString(R.string.connection_lost), deviceName4, deviceAddress));										
			}			
		}else{
			ToastHelper.showToast(context, context.getString(R.string.no_network));					
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// mqttClient stays null until onConnectionLost creates it, so nothing happens on the first
		// resume.
		if(mqttClient!=null){
			mqttClient.addListener(mqttListener);	
			connectClient(mqttClient);
		}
	}
	
	@Override
	protected void onPause(){

		if(mqttClient!=null){
			// The listener is removed on pause, so it gets no messages from this connection until
			// the next resume.
			mqttClient.removeListener(mqttListener);
			disconnectClient(mqttClient);
		}

		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if(mqttClient!=null){
			mqttClient.removeListener(mqttListener);			
		}
		
		super.onDestroy();
	}

	@Override
	protected void onConnectionReady() {
	}

	@Override
	protected void onConnectionLost() {
		// Integer.valueOf parses userPassword, so a non-numeric value throws
		// NumberFormatException.
		mqttClient=mqttClientManager.createConnection(deviceTitle, userName, Integer.valueOf(userPassword).intValue());
		if(mqttClient!=null){
			mqttClient.addListener(mqttListener);
			
			// If the connection is not up, it starts a connect with the gateway's uuid and
			// authToken. Connect failures below are only printed.
			if(mqttClient.isConnected())
				connectClient(mqttClient);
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
	
	private void onSelectionCleared() {
		// A local gateway is reached by its host and port; any other goes through connectRemote.
		if(gatewayRepository.associatedList.get(selectedDevice).device.isLocalReachable()){
			// Binds the process to Wi-Fi only when DeviceUtil.needsWifiBinding is true, before the
			// device and user info are set.
			if(DeviceUtil.needsWifiBinding()){
				ConnectivityUtil.bindProcessToWifi(context);		
			}
			
			setDeviceInfo(gatewayRepository.associatedList.get(selectedDevice).device.ip,
					String.valueOf(gatewayRepository.associatedList.get(selectedDevice).device.port));
			
			// The broker port setting (8883, MQTT over TLS, by default).
			setUserInfo(gatewayRepository.associatedList.get(selectedDevice).device.ip, String.valueOf(MqttClientManager.mqttPort));		
			
			// onConnectionReady is empty here; the following onConnectionLost call is what builds
			// the MQTT connection.
			onConnectionReady();
			onConnectionLost();
		}else{
			// mqttFlagValue is passed to connectRemote unchanged.
			connectRemote(mqttFlagValue);						
		}			
	}


	
	final void connectClient(MqttConnection client){
		if(client!=null){
			client.isConnected();
		}			
	}
	
	private void disconnectClient(MqttConnection client){
		if(client!=null){
			client.isConnected();
		}			
	}

}
