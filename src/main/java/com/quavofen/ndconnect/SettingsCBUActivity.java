/*
 * Settings screen for contact backup to one device, picked by its position in the shared
 * associatedList. Values are read and written per device uuid through DeviceManager: partition and
 * directory, an auto flag, and a time packed as hour*100+minute. Partitions load in the background
 * on create. The path is picked in PasteActivity under request code 6 and checked against them on
 * return. A successful pick is saved and followed by an offer to back up now.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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

/**
 * Backup settings for one device, chosen by the "index" extra. Every setting is stored under that
 * device's storage.uuid as "uuid".
 */
public class SettingsCBUActivity extends Activity {
	/* The context of the activity */
	Context context;

	/* Settings and store */
	NetworkClient settingsStore;

	/* Network related variables */
	String ipAddress;
	String portNumber;
	/**
	 * Position in DeviceManager.associatedList; it stays 0 without extras, and every getter and
	 * saver resolves the device uuid through it on each call.
	 */
	int plugIndex;

	private CentralServiceDiscovery settingsObserver;
	private DeviceManager plugManager;

	private ImageView backButton;
	private LinearLayout pathLayout;
	TextView pathText;

	private LinearLayout autoLayout;
	private Switch autoSwitch;	
	private CompoundButton.OnCheckedChangeListener autoCheckListener = 
			new AutoBackupCheckListener(this);

	LinearLayout autoTimeLayout;
	TextView autoTimeText;

	private LinearLayout backupAllLayout;
	
	/**
	 * Null until the partitions load, in which case every pick is rejected.
	 */
	List<StorageInfo> contacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_cbu);

		// get the context
		context = this;

		// Settings and store
		settingsStore = new NetworkClient(context);

		plugManager = DeviceManager.getInstance(context);
		settingsObserver = CentralServiceDiscovery.getInstance(context);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			plugIndex = extras.getInt("index");
			ipAddress = extras.getString("ip");
			portNumber = extras.getString("port");
		}

		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new CbuFinishClickListener(this));
		
		pathLayout = (LinearLayout) findViewById(R.id.ll_cbu_path);
		pathLayout.setOnClickListener(new CbuConfirmClickListener(this));
		pathText = (TextView) findViewById(R.id.textview_cbu_path);
		
		autoLayout = (LinearLayout) findViewById(R.id.ll_auto_cbu);

		autoSwitch = (Switch) findViewById(R.id.switch_auto_cbu);
		// The stored state is applied before the listener is attached, so setting it here does not
		// trigger a save.
		autoSwitch.setChecked(isAutoBackupEnabled());
		autoSwitch.setOnCheckedChangeListener(autoCheckListener);
		
		autoTimeLayout = (LinearLayout) findViewById(R.id.ll_auto_cbu_time);
		autoTimeLayout.setOnClickListener(new CbuActionClickListener(this));
		// The time row is visible only while auto backup is on.
		if(autoSwitch.isChecked()){
			autoTimeLayout.setVisibility(View.VISIBLE);
		}else{
			autoTimeLayout.setVisibility(View.GONE);
		}

		autoTimeText = (TextView) findViewById(R.id.textview_auto_cbu_time);
		// Hour and minute come from the packed time; a stored 2130 is shown as 21 and 30.
		autoTimeText.setText(String.format(getString(R.string.auto_backup_time_desc),getAutoBackupHour(),getAutoBackupMinute()));

		backupAllLayout = (LinearLayout) findViewById(R.id.ll_backup_all);
		backupAllLayout.setOnClickListener(new CbuRefreshClickListener(this));

		fetchBackupStatus();
	}

	@Override
	protected void onResume() {
		settingsObserver.startDiscovery();
		settingsObserver.register();
		super.onResume();
	}

	@Override
	protected void onPause() {
		settingsObserver.unregister();
		settingsObserver.stopDiscovery();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NdLog.logDebug("SettingsCBUActivity", "onActivityResult:"+requestCode);
		switch(requestCode)
		{
		default:
			break;
		// 6 is the request code openPathPicker uses.
		case 6:
			if(resultCode==RESULT_OK)
			{
				// The pick is read from the static TransferMachine.destPartition and destDir
				// rather than from the result Intent.
				String path=null;
				// The chosen partition name is checked against the partitions
				// LoadStoragePartitionsTask loaded. If nothing matches, the user is asked to
				// reselect and nothing is saved.
				if(contacts!=null){
					for(StorageInfo s: contacts){
						if(s.name.equals(TransferMachine.destPartition)){
							path =s.name;
							break;
						}
					}
				}
				if(path==null){
					DialogUtils.showDialog(context, "", 
						getString(R.string.reselect_backup_path), null);
				}else{
					saveBackupPath(path, TransferMachine.destDir);
					
					// The label joins the partition with the directory read back from storage just
					// after saving.
					pathText.setText(TransferMachine.destPartition+getBackupDir());
					pathText.setVisibility(View.VISIBLE);
					autoLayout.setVisibility(View.VISIBLE);
					
					backupAllLayout.setVisibility(View.VISIBLE);
					// CbuPathCallback handles the yes or no answer.
					DialogUtils.showDialog(context, "", 
							getString(R.string.backup_all_contacts_now_question), 
							getString(R.string.yes), 
							getString(R.string.no), 
							new CbuPathCallback(this));
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void fetchBackupStatus(){
		// Partitions load only when the device has a uuid and an ip was passed; otherwise contacts
		// stays null.
		if(DeviceManager.associatedList.get(plugIndex).device.uuid!=null&&ipAddress!=null)
		{
			/* Get the storage partitions that can be chosen */
			new LoadStoragePartitionsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	final void openPathPicker(){
		Intent intent = new Intent(this,
				com.quavofen.ndconnect.activity.PasteActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("index", plugIndex);
		// The same value 6 is passed both as the "action" extra and as the request code.
		extras.putInt("action", 6);
		intent.putExtras(extras);
		startActivityForResult(intent, 6);
		// Zero resources turn off the transition animation.
		overridePendingTransition(0, 0);
	}

	public void showTimePicker() {
		DialogFragment newFragment = new BackupTimePickerFragment(this);
		newFragment.show(getFragmentManager(), "timePicker");
	}
	
	final void backupAllContacts(){
		// Backs up only the device this screen was opened for.
		startCbuService(DeviceManager.associatedList.get(plugIndex).device.uuid);
	}

	/**
	 * Try to get Cbu settings
	 * 
	 * @return the backup path OR null if no settings exist. 
	 */
	final String getBackupPartition(){
		return plugManager.getStringValue(DeviceManager.associatedList.get(plugIndex).device.uuid, "cbu_partition");
	}

	/**
	 * Try to get Cbu settings
	 *
	 * @return the backup directory OR null if no settings exist.
	 */
	final String getBackupDir(){
		return plugManager.getStringValue(DeviceManager.associatedList.get(plugIndex).device.uuid, "cbu_dir");
	}

	final void saveBackupPath(String path,String dir){
		ContentValues values = new ContentValues();
		values.put("uuid", DeviceManager.associatedList.get(plugIndex).device.uuid);
		values.put("cbu_partition",path);
		values.put("cbu_dir",dir);
		plugManager.addOrUpdateNextDrive(values);
	}

	private boolean isAutoBackupEnabled(){
		return plugManager.getIntValue(DeviceManager.associatedList.get(plugIndex).device.uuid, "auto_cbu") != 0;
	}

	final void saveAutoBackup(boolean enableAuto){
		ContentValues values = new ContentValues();
		values.put("uuid", DeviceManager.associatedList.get(plugIndex).device.uuid);
		// Stored as 1 or 0, read back by the nonzero test in isAutoBackupEnabled.
		values.put("auto_cbu",enableAuto?Integer.valueOf(1):Integer.valueOf(0));
		plugManager.addOrUpdateNextDrive(values);
	}

	private int getAutoBackupTime(){
		return plugManager.getIntValue(DeviceManager.associatedList.get(plugIndex).device.uuid, "auto_cbu_time");
	}
	
	final int getAutoBackupHour(){
		// Integer division drops the minutes; 745 gives hour 7.
		return getAutoBackupTime()/100;
	}
	
	final int getAutoBackupMinute(){
		int time = getAutoBackupTime();
		// Subtracts the whole hundreds, the same as time % 100; 745 gives minute 45.
		return time-time/100*100;
	}

	final void saveAutoBackupTime(int hour, int minute){
		ContentValues values = new ContentValues();
		values.put("uuid", DeviceManager.associatedList.get(plugIndex).device.uuid);
		// Packs as hour*100+minute: 7:05 is stored as 705, which getAutoBackupHour and
		// getAutoBackupMinute split back.
		values.put("auto_cbu_time",hour*100+minute);
		plugManager.addOrUpdateNextDrive(values);
	}

	final void startCbuService(String uuid) {
		// Without a network the backup is only logged and skipped; nothing retries it.
		if(ConnectivityUtil.isConnected(context)){
			List<String> uuids = new ArrayList<String>();
			uuids.add(uuid);
			Intent intent = new Intent(context,CBUService.class);
			Bundle extras = new Bundle();
			// The cast holds because the list is built as an ArrayList just above.
			extras.putStringArrayList("uuids", (ArrayList<String>) uuids);
			extras.putBoolean("auto", false);
			intent.putExtras(extras);
			startService(intent);
		}else{
			NdLog.logWarn("SettingsCBUActivity","No network connection, skip this backup...");
		}
	}
}
