/*
 * Lets the user set up automatic photo and video backup to one associated device, chosen by the
 * "index" extra. Each toggle shows the value stored for the device's uuid in DeviceManager and
 * writes changes back through addOrUpdateNextDrive with that uuid as the key. On start a partition
 * load task runs when the device has a uuid and an ip. Choosing a path opens PasteActivity with
 * request code 7. A result that names a known partition is saved, reveals the backup rows and
 * offers an immediate backup, which starts PBUService.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quavofen.ndconnect.activity.PasteActivity;
import com.quavofen.ndconnect.machine.TransferMachine;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.xmlparser.StorageInfo;

import java.util.ArrayList;
import java.util.List;

public class SettingsPBUActivity extends Activity {
    private ImageView backButton;
	private LinearLayout autoPbuLayout;
	private LinearLayout backupAllLayout;
	
	private LinearLayout pathLayout;
	/**
	 * Shows the chosen partition followed by the stored directory; onActivityResult updates it.
	 */
	TextView pathText;

	LinearLayout wifiOnlyLayout;
	CheckBox wifiOnlyCheckBox;
	LinearLayout chargingOnlyLayout;
	private CheckBox chargingOnlyCheckBox;
	
	/** Auto sync switch: Turn auto sync (PBU) service on and off */
	
	private Switch autoPbuSwitch;
	
	private CentralServiceDiscovery lifecycleHelper;
	private DeviceManager storageManager;
	
	/** Index of specific storage entry */
	
	int deviceIndex;
	
	/** The ip address passed in the extras */
	
	String ip;
	
	/** The port passed in the extras */
	
	String port;
	
	/** Partition info list */
	
	List<StorageInfo> storageEntries;
	
	Context context;
	
	NetworkClient settingsHelper;

	private CompoundButton.OnCheckedChangeListener autoPbuListener = new PbuSwitchListener(this);

	private CompoundButton.OnCheckedChangeListener wifiOnlyListener = new DataUsageSwitchListener(this);
	private CompoundButton.OnCheckedChangeListener chargingOnlyListener = new PbuCheckedListener(this);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_pbu);
				
		// Setup param
		context = this;
		
		settingsHelper = new NetworkClient(context);
		storageManager = DeviceManager.getInstance(context);
		lifecycleHelper = CentralServiceDiscovery.getInstance(context);
		
		// Setup bundle extras
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Without extras, ip stays null, so startBackupTask loads nothing and the index falls
			// back to 0.
			deviceIndex = extras.getInt("index");
			ip = extras.getString(SettingsMainActivity.IP_ADDRESS);
			port = extras.getString(SettingsMainActivity.PORT);
		}

		// Setup button
		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new PbuCloseClickListener(this));
		
		pathLayout = (LinearLayout) findViewById(R.id.ll_pbu_path);
		pathLayout.setOnClickListener(new PbuBackupClickListener(this));
		pathText = (TextView) findViewById(R.id.textview_pbu_path);

		/** Switch for the Photos/Videos auto backup function */
		
		autoPbuLayout = (LinearLayout) findViewById(R.id.ll_auto_pbu);
		autoPbuSwitch = (Switch) findViewById(R.id.switch_auto_pbu);
		// The stored state is set before the listener is attached, so restoring it does not fire a
		// save. The two checkboxes below keep the same order.
		autoPbuSwitch.setChecked(isAutoPbuEnabled());
		autoPbuSwitch.setOnCheckedChangeListener(autoPbuListener);

		/** Automatically back up photos/videos only in WiFi */
		
		wifiOnlyLayout = (LinearLayout) findViewById(R.id.ll_auto_pbu_wifi_only);
		wifiOnlyCheckBox = (CheckBox) findViewById(R.id.checkbox_auto_pbu_wifi_only);
		wifiOnlyCheckBox.setChecked(isWifiOnly());
		wifiOnlyCheckBox.setOnCheckedChangeListener(wifiOnlyListener);
		
		chargingOnlyLayout = (LinearLayout) findViewById(R.id.ll_auto_pbu_charging_only);
		chargingOnlyCheckBox = (CheckBox) findViewById(R.id.checkbox_auto_pbu_charging_only);
		chargingOnlyCheckBox.setChecked(isChargingOnly());
		chargingOnlyCheckBox.setOnCheckedChangeListener(chargingOnlyListener);
		
		// The Wi-Fi-only and charging-only options appear only while automatic backup is on.
		if (autoPbuSwitch.isChecked()) {
			wifiOnlyLayout.setVisibility(View.VISIBLE);
			chargingOnlyLayout.setVisibility(View.VISIBLE);
		} else {
			wifiOnlyLayout.setVisibility(View.GONE);
			chargingOnlyLayout.setVisibility(View.GONE);
		}

		/** Set up ll_backup_all to react to user clicks */
		
		backupAllLayout = (LinearLayout) findViewById(R.id.ll_backup_all);
		backupAllLayout.setOnClickListener(new PbuRefreshClickListener(this));
		
		// Get backup partition information
		startBackupTask();
	}
	
	@Override
    protected void onResume() {
    	lifecycleHelper.startDiscovery();
    	lifecycleHelper.register();
    	
    	super.onResume();
    }
	
	@Override
	protected void onPause() {
		lifecycleHelper.unregister();
		lifecycleHelper.stopDiscovery();
		
		super.onPause();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	NdLog.logDebug("SettingsPBUActivity", "onActivityResult:"+requestCode);
		switch(requestCode) {
		// Only the path picker's request code is handled; a cancelled pick changes nothing.
		case 7:
    		if (resultCode == RESULT_OK) {
    			String partitionName = null;
				// The partition name is checked against the loaded partition list. A name not in
				// that list asks the user to pick again.
				for(StorageInfo info : storageEntries != null ? storageEntries : new ArrayList<StorageInfo>()) {
					// The picker's choice is read from the static fields
					// TransferMachine.destPartition and destDir after it returns.
					if (info.name.equals(TransferMachine.destPartition)) {
						partitionName = info.name;
						break;
					}
				}
				
				if (partitionName == null) {
					DialogUtils.showMessageDialog(context, "", getString(R.string.reselect_backup_path), null);
				} else {
	    			// Stores the partition name; the label below shows it followed by the stored
	    			// dir.
	    			saveBackupPath(partitionName, TransferMachine.destDir);
	    			// The directory is read back from storage right after saving, so the label
	    			// shows what was actually stored.
	    			pathText.setText(TransferMachine.destPartition + getBackupDir());
					pathText.setVisibility(View.VISIBLE);
					autoPbuLayout.setVisibility(View.VISIBLE);
					backupAllLayout.setVisibility(View.VISIBLE);
					
					/** Pop up the dialog asking whether to back up all photos / videos now */
					
					DialogUtils.showChoiceDialog(context, "", getString(R.string.backup_all_photos_now_question), getString(R.string.yes), getString(R.string.no), 
												new PbuEnableCallback(this));
				}
    			break;
    		}
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * This method is to start the partition load task
	 */
	private void startBackupTask() {
		// A missing uuid or ip skips the load, and storageEntries then stays as it was.
		if (DeviceManager.associatedList.get(deviceIndex).device.uuid != null && ip != null) {
			PbuPartitionLoadTask backupTask = new PbuPartitionLoadTask(this);
			backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	final void openPathPicker() {
		Intent intent = new Intent(this, PasteActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("index", deviceIndex);
		// The action value equals the request code, 7, which onActivityResult checks.
		bundle.putInt("action", 7);
		intent.putExtras(bundle);
		startActivityForResult(intent, 7);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * This method is to start the backup service
	 */
	final void startBackupNow() {
		startBackupService(DeviceManager.associatedList.get(deviceIndex).device.uuid);
	}
	
	/**
	 * Reads the stored partition for this device's uuid; saveBackupPath writes it under the same
	 * key.
	 */
	final String getBackupPartition() {
		return storageManager.getStringValue(DeviceManager.associatedList.get(deviceIndex).device.uuid, "pbu_partition");
	}
	
	final String getBackupDir() {
		return storageManager.getStringValue(DeviceManager.associatedList.get(deviceIndex).device.uuid, "pbu_dir");
	}
	
	final void saveBackupPath(String partition, String dir) {
    	ContentValues values = new ContentValues();
    	values.put("uuid", DeviceManager.associatedList.get(deviceIndex).device.uuid);
		values.put("pbu_partition", partition);
		values.put("pbu_dir", dir);
		storageManager.addOrUpdateNextDrive(values);
	}
	
    private boolean isAutoPbuEnabled() {
    	// Flags are stored as 1 or 0 by the save methods, and any nonzero value counts as enabled.
    	return storageManager.getIntValue(DeviceManager.associatedList.get(deviceIndex).device.uuid, "auto_pbu") != 0;
    }
    
	final void saveAutoPbu(boolean enabled) {
    	ContentValues values = new ContentValues();
    	values.put("uuid", DeviceManager.associatedList.get(deviceIndex).device.uuid);
		values.put("auto_pbu", enabled ? 1 : 0);
		storageManager.addOrUpdateNextDrive(values);
	}
	
	private boolean isWifiOnly() {
    	return storageManager.getIntValue(DeviceManager.associatedList.get(deviceIndex).device.uuid, "auto_pbu_wifi_only") != 0;
	}

	final void saveWifiOnly(boolean enabled) {
    	ContentValues values = new ContentValues();
    	values.put("uuid", DeviceManager.associatedList.get(deviceIndex).device.uuid);
		values.put("auto_pbu_wifi_only", enabled ? 1 : 0);
		storageManager.addOrUpdateNextDrive(values);
	}
	
	private boolean isChargingOnly() {
    	return storageManager.getIntValue(DeviceManager.associatedList.get(deviceIndex).device.uuid, "auto_pbu_charging_only") != 0;
	}
	
	final void saveChargingOnly(boolean enabled) {
    	ContentValues values = new ContentValues();
    	values.put("uuid", DeviceManager.associatedList.get(deviceIndex).device.uuid);
		values.put("auto_pbu_charging_only", enabled ? 1 : 0);
		storageManager.addOrUpdateNextDrive(values);
	}
	
	/**
	 * Stores the given value under auto_pbu_last_id for this device, in the same per-uuid record
	 * as the other settings.
	 */
	final void saveLastBackupId(long timestamp) {
    	ContentValues values = new ContentValues();
    	values.put("uuid", DeviceManager.associatedList.get(deviceIndex).device.uuid);
		values.put("auto_pbu_last_id", timestamp);
		storageManager.addOrUpdateNextDrive(values);
	}
	
	/**
	 * Starts one manual backup for the single given uuid, with auto set to false. Without a
	 * network it only logs, and nothing is started.
	 */
	final void startBackupService(String deviceUuid) {
		if (ConnectivityUtil.isConnected(context)) {
			List<String> uuids = new ArrayList<String>();
			uuids.add(deviceUuid);
			Intent intent = new Intent(context, PBUService.class);
			Bundle bundle = new Bundle();
			// The cast holds because the list was created as an ArrayList just above.
			bundle.putStringArrayList("uuids", (ArrayList<String>) uuids);
			bundle.putBoolean("auto", false);
			intent.putExtras(bundle);
			this.startService(intent);
		} else {
			NdLog.logWarn("SettingsPBUActivity", "No network connection, skip this backup...");
		}
	}
}
