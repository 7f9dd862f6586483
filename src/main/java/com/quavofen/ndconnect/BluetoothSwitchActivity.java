/*
 * Asks the user to turn Bluetooth on, naming the storage passed in the intent's storage extra, and
 * holds a progress dialog to show while Bluetooth switches on. Button clicks and adapter state
 * changes are handled by separate listener and receiver classes. Those classes call back into the
 * open methods here to move on to the next screen.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.ProgressDialogs;

public class BluetoothSwitchActivity extends Activity {
	ProgressDialog progressDialog;
	Context context;
	StorageClass storage;
	BluetoothAdapter bluetoothAdapter;
	private TextView noButton;
	private TextView yesButton;
	private TextView enableBluetoothText;
	
	private BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_switch);
		
		context = this;
		enableBluetoothText = (TextView)findViewById(R.id.textview_enable_bluetooth);
		
		// show the storage name in the prompt
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			storage = bundle.getParcelable("storage");
			// Without a storage extra the prompt keeps the text from the layout.
			if(storage != null)
				enableBluetoothText.setText(String.format(getString(R.string.enable_bluetooth_for_unreachable), storage.name));
		}
		
		// Create a progress bar to display while turning on bluetooth
		progressDialog = ProgressDialogs.createProgressDialog(context, "", getString(R.string.turning_bluetooth_on), false, null);

		// button: NO, cancel bluetooth toggle.
		noButton = (TextView)findViewById(R.id.textview_no);
		noButton.setOnClickListener(new BluetoothToggleListener(this));
		// button: YES, go to enable bluetooth
		yesButton = (TextView)findViewById(R.id.textview_yes);
		yesButton.setOnClickListener(new BluetoothEnableListener(this));
	}
	
	@Override
	protected void onResume() {
		// The state receiver is registered only between onResume and onPause, so adapter changes
		// are not seen while the screen is hidden; each register here is matched by the unregister
		// in onPause.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(stateReceiver, filter);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(stateReceiver);
		super.onPause();
	}

	/**
	 * Each open method starts the next screen and finishes this one, so back does not return to
	 * the prompt, and passes 0, 0 to overridePendingTransition so no animation is shown.
	 */
	final void openChooseDevice(){
		startActivity(new Intent(this, ChooseDeviceActivity.class));
		finish();
		overridePendingTransition(0, 0);
	}
	
	final void openUnreachableWifi(){
		Intent intent = new Intent(this, UnreachableWifiActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	final void openUnreachableBle(StorageClass storage){
		// The storage is passed on under the same storage key that onCreate reads.
		Intent intent = new Intent(this, UnreachableBleActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("storage", storage);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	final void openDirectConnect() {
		startActivity(new Intent(this, DirectConnectActivity.class));
		finish();
		overridePendingTransition(0, 0);
	}
}
