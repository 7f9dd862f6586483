/*
 * Finishes pairing with a device passed in the "storage" extra, then stores the role and token the
 * device returns. On the BLE path the exchange is driven by reads and writes on GATT
 * characteristics. Each reply is gathered chunk by chunk into received. A "not_required" reply
 * leads to writing "admin:" plus the password. Any other first reply is treated as a challenge and
 * answered with sha256(password + challenge). An "authenticated" reply leads to writing the
 * association payload, whose reply "role:token" is saved through DeviceManager before moving on.
 * All writes are split into framed chunks that share the payload, payloadOffset and payloadLength
 * fields, so only one transfer can be in progress at a time.
 */
package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.AppUtil;
import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.util.UUID;

public class AssociateActivity extends Activity {

	Context context;
	StorageClass storage;
	DeviceManager database;
	NetworkClient deviceHelper;

	private ImageView backButton;
	private TextView deviceNameView;
	ProgressDialog progressDialog;
	EditText passwordInput;
	EditText confirmPasswordInput;
	private TextView passwordDescView;
	private TextView doneButton;
	
	//BLE
	BluetoothLeService bleService;
	BleCallbackHandler gattHelper;
	BluetoothGattService gattService;
	BluetoothGattCharacteristic characteristic;
	/**
	 * Reply text built up from chunk reads; each send method resets it to "" before issuing its
	 * read.
	 */
	String received;
	boolean needsPassword;
	String password;
	private int payloadOffset;
	private int payloadLength;
	private byte[] payload;
	/**
	 * Set only once the challenge hash has been fully written, so a later reply that is not
	 * "authenticated" counts as a failed password.
	 */
	private boolean authenticating;
	
	/**
	 * Bluetooth GATT services handler
	 */
    private final ServiceConnection serviceConnection = new AssociateServiceConnection(this);

    private final BroadcastReceiver receiver = new BleGattReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_associate);
		context = this;

		database = DeviceManager.getInstance(context);
		deviceHelper = new NetworkClient(context);
		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new AssociateCloseListener(this));

		deviceNameView = (TextView) findViewById(R.id.textview_device_name);
		passwordInput = (EditText) findViewById(R.id.edittext_password);
		confirmPasswordInput=(EditText)findViewById(R.id.edittext_confirm_password);
		passwordDescView = (TextView) findViewById(R.id.textview_password_desc);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			storage = extras.getParcelable("storage");
			deviceNameView.setText(storage.name);
			// Mode 0 means the device has no password yet, so the user sets one and confirms it.
			// Any other mode asks only for the existing password, so the confirm field and its
			// description are hidden.
			if (storage.mode ==0){
				needsPassword = false;
			} else {
				needsPassword = true;
				passwordInput.setHint(R.string.password);	
				confirmPasswordInput.setVisibility(View.GONE);
				passwordDescView.setVisibility(View.GONE);
			}
		}
		
		progressDialog = ProgressDialogs.createProgressDialog(
                context,
                "",
                getString(R.string.saving),
                false,
                null);


		doneButton = (TextView) findViewById(R.id.textview_done);
		doneButton.setOnClickListener(new PasswordSubmitListener(this));

		// Binding GATT services
		if (BluetoothUtil.isBleSupported(context)) {
			Intent gattServiceIntent = new Intent(AssociateActivity.this, BluetoothLeService.class);
        	// Bound here and unbound in onDestroy under the same BLE check, so unbindService is
        	// only reached when a bind was made.
        	bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		
	}
	
    @Override
    public void onResume() {
    	if (BluetoothUtil.isBleSupported(context)) {
    		// Registered in onResume and unregistered in onPause under the same check, so each
    		// register has a matching unregister.
    		registerReceiver(receiver, BluetoothLeService.makeGattUpdateIntentFilter());
    	}
    	super.onResume();
    }

	@Override
	protected void onPause() {
    	if (BluetoothUtil.isBleSupported(context)) {
    		if (bleService != null) bleService.close();
    		unregisterReceiver(receiver);
    	}
    	super.onPause();
	}
    
	@Override
	protected void onDestroy() {
		if (BluetoothUtil.isBleSupported(context)) {
			unbindService(serviceConnection);
			bleService = null;
		}
		super.onDestroy();
	}

	final void setPassword(String password) {
		// The password is passed twice, as both the password and its confirmation, with "admin" as
		// the first argument.
		new AssociateLoginTask(this).execute("admin", password, password);
	}

	/**
	 * Submits the entered credentials in a background task
	 */
	final void submitCredentials(String password, String passwordConfirmation) {
		new AssociateSaveTask(this).execute(password, passwordConfirmation);
	}
	

	/**
	 * Replace with JoinWifiActivity layout view
	 */
	final void openJoinWifi() {
		Intent intent = new Intent(this, JoinWifiActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable("storage", storage);
		// Passes the entered password on to the next screen along with the device record.
		extras.putString("password", password);
		intent.putExtras(extras);
		
		startActivity(intent);

        finish();
        overridePendingTransition(0, 0);
	}

	/**
	 * Replace with LauncherActivity layout view
	 */
	final void openLauncher(String role) {
		Intent intent = new Intent(this, LauncherActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable("storage", storage);
		// On BLE a guest joins the device's Wi-Fi at once with the device name and entered
		// password; a non-BLE device always gets the connecting flag.
		if (storage.isBle()) {
			if (role.equals("guest")) {
				ConnectivityUtil.connectToWifiDirectly(context, storage.name, password);
				extras.putBoolean("show_connecting", true);
			} else if (role.equals("admin")) {
				
			}
		} else {
			extras.putBoolean("show_connecting", true);
		}
		intent.putExtras(extras);
		// SINGLE_TOP with CLEAR_TOP reuses a LauncherActivity already on the stack and removes the
		// activities above it instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
		
		// Close parent activities 
		EventBus.getDefault().post(new FinishEvent(""));
		finish();
        overridePendingTransition(0, 0);
	}

	final void showMessage(String message) {
		runOnUiThread(new AssociateConnectRunnable(this, message));
	}

	@TargetApi(18)
	final void handleAuthData(byte[] data) {
		byte[] buffer = data.clone();
		
		// Bit 0x80 of the first byte marks that more chunks follow; the remaining bytes are
		// payload text.
		boolean more = ((buffer[0] & 0x80) != 0);

		byte[] bytes = new byte[buffer.length - 1];
		System.arraycopy(buffer, 1, bytes, 0, buffer.length - 1);

		received = received + new String(bytes);
		
		if (more) {
			// Reading the same characteristic again fetches the next chunk, which arrives back in
			// this method.
			if (characteristic != null) bleService.readCharacteristic(characteristic);
		} else {
			// Branches are checked in order: "not_required" skips the challenge, "authenticated"
			// moves on to association, and any other reply is a failure when authenticating is set
			// or a challenge when it is not.
			if (received.equals("not_required")) {
				// Need no autentication
				NdLog.logDebug("BLE", received);
				NdLog.logDebug("BLE", "Try to write password...");
				characteristic = gattService.getCharacteristic(UUID.fromString("7635a2a9-4435-4e2b-9058-32e0a1aa1232"));
				if (characteristic != null) {
					// payloadOffset is reset to 0 so the chunk sender starts from the first byte
					// of this new payload.
					payload = ("admin:" + password).getBytes();
					payloadLength = payload.length;
					payloadOffset = 0;
	
					sendPasswordChunk();
				}
			} else if (received.startsWith("authenticated")) {
				// Should be authenticated 
				NdLog.logDebug("BLE", received);
				NdLog.logDebug("BLE", "Try to write association...");
				characteristic = gattService.getCharacteristic(UUID.fromString("04af4c93-75c8-41fd-bfe4-6aba90bf20d6"));
				if (characteristic != null) {
					payload = NextDriveApplication.b.getBytes();
					payloadLength = payload.length;
					payloadOffset = 0;
	
					sendAssociationChunk();
				}
			} else if (authenticating) {
				// Authentication failed
				NdLog.logError("BLE", "Authentication failed...");
				progressDialog.dismiss();
				bleService.close();
				DialogUtils.showAlertDialog(context, 
						getString(R.string.permission_denied), 
						getString(R.string.re_enter_password), null);
				authenticating = false;
			} else {
				// Send authentication
				NdLog.logDebug("BLE", received);
				NdLog.logDebug("BLE", "Try to write authentication...");
				characteristic = gattService.getCharacteristic(UUID.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
				if (characteristic != null) {
					// The device receives the hash of the password joined with the challenge text
					// just read, not the password itself.
					payload = AppUtil.sha256(password + received);
					payloadLength = payload.length;
					payloadOffset = 0;
	
					sendAuthChunk();
				}
			}
		}
	}

	
	@TargetApi(18)
	final void sendAuthChunk() {
		// Each call sends at most one chunk of up to 20 bytes: a flag byte with 0x80 set when more
		// follow, then up to 19 payload bytes. For example, a 32-byte payload goes out as 20 bytes
		// (flag 0x80 plus 19), then 14 bytes (flag 0 plus 13); the call after that finds length 0
		// and switches to reading the result.
		int length = payloadLength - payloadOffset;
		
		if (length > 0) {
			byte[] bytes = null;
			if (length > 19) {
				bytes = new byte[20];
				bytes[0] = 0;
				bytes[0] |= 0x80;
				System.arraycopy(payload, payloadOffset, bytes, 1, 19);
				payloadOffset += 19;
			} else {
				bytes = new byte[length + 1];
				bytes[0] = 0;
				System.arraycopy(payload, payloadOffset, bytes, 1, length);
				payloadOffset += length;
			}
			NdLog.logDebug("BLE", new String(bytes));
			characteristic.setValue(bytes);
			bleService.writeCharacteristic(characteristic);
			
		} else {
			// Authentication should be done
			
			authenticating = true;
			// Read authentication results
			NdLog.logDebug("BLE", "Try to read authentication...");
			characteristic = gattService.getCharacteristic(UUID.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
			if (characteristic != null) {
				received = "";
				bleService.readCharacteristic(characteristic);
			}
		}
	}
	
	@TargetApi(18)
	final void sendPasswordChunk() {
		// Uses the same 20-byte framing as sendAuthChunk, but does not set authenticating once all
		// chunks are sent.
		int length = payloadLength - payloadOffset;
		
		if (length > 0) {
			byte[] bytes = null;
			if (length > 19) {
				bytes = new byte[20];
				bytes[0] = 0;
				bytes[0] |= 0x80;
				System.arraycopy(payload, payloadOffset, bytes, 1, 19);
				payloadOffset += 19;
			} else {
				bytes = new byte[length + 1];
				bytes[0] = 0;
				System.arraycopy(payload, payloadOffset, bytes, 1, length);
				payloadOffset += length;
			}
			// The chunk carries the password, so only its size is logged
			NdLog.logDebug("BLE", "chunk length:" + bytes.length);
			characteristic.setValue(bytes);
			bleService.writeCharacteristic(characteristic);
			
		} else {
			// Read authentication results
			NdLog.logDebug("BLE", "Try to read authentication...");
			characteristic = gattService.getCharacteristic(UUID.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
			if (characteristic != null) {
				received = "";
				bleService.readCharacteristic(characteristic);
			}
		}
	}
	
	
	@TargetApi(18)
	final void sendAssociationChunk() {
		// Uses the same 20-byte framing, then reads the association characteristic for the
		// "role:token" reply.
		int length = payloadLength - payloadOffset;
		
		if (length > 0) {
			byte[] bytes = null;
			if (length > 19) {
				bytes = new byte[20];
				bytes[0] = 0;
				bytes[0] |= 0x80;
				System.arraycopy(payload, payloadOffset, bytes, 1, 19);
				payloadOffset += 19;
			} else {
				bytes = new byte[length + 1];
				bytes[0] = 0;
				System.arraycopy(payload, payloadOffset, bytes, 1, length);
				payloadOffset += length;
			}
			NdLog.logDebug("BLE", new String(bytes));
			characteristic.setValue(bytes);
			bleService.writeCharacteristic(characteristic);
			
		} else {
			// Read association results
			NdLog.logDebug("BLE", "Try to read association...");
			characteristic = gattService.getCharacteristic(UUID.fromString("04af4c93-75c8-41fd-bfe4-6aba90bf20d6"));
			if (characteristic != null) {
				received = "";
				bleService.readCharacteristic(characteristic);
			}
		}
	}

	@TargetApi(18)
	final void handleAssociationData(byte[] data) {
		byte[] buffer = data.clone();
		
		boolean more = ((buffer[0] & 0x80) != 0);

		byte[] bytes = new byte[buffer.length - 1];
		System.arraycopy(buffer, 1, bytes, 0, buffer.length - 1);

		received = received + new String(bytes);
		
		if (more) {
			if (characteristic != null) bleService.readCharacteristic(characteristic);
		} else {

			progressDialog.dismiss();
			bleService.close();
			// The full reply is split on ':' into the role (first token) and the auth token
			// (second token).
			String[] tokens = received.split(":");
		    NdLog.logDebug("BLE", "role:" + tokens[0]);
		    NdLog.logDebug("BLE", "auth_token received");
			
			String self = tokens[0];
			String token = tokens[1];
			
			// Build device content values
			database.clearStorage();
			
			// The row combines the device details from the storage extra with the role and token
			// just received.
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("uuid", storage.uuid);
			contentValues.put("name", storage.name);
			contentValues.put("device_type", storage.deviceType);
			contentValues.put("capability_flag", storage.capabilityFlag);
			contentValues.put("role", self);
			contentValues.put("auth_token", token);
			
			// Save to database
			database.addOrUpdateNextDrive(contentValues);
			
			database.refresh();
			
			// Go to next activity
			if (!needsPassword) {
				openJoinWifi();
			} else {
				openLauncher(self);
			}
		}
		
	}
}
