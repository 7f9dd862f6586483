/*
 * Collects Wi-Fi credentials and sends them to the device over BLE or through SaveConfigTask with
 * a URL. A scanned network arrives in the "wifi" extra; without it the user types a name and picks
 * a security type. Over BLE, a read yields "not_required", a reply starting "authenticated", or a
 * challenge. For a challenge, sha256(password + challenge) is written to the auth characteristic
 * and then read back. After "authenticated", the network config goes to one of two
 * characteristics, depending on isNewNetwork. Writes share payload, totalLength and writeOffset:
 * each call to a send method writes one packet with a flag byte and up to 19 data bytes, and the
 * call after the last packet ends the step.
 */
package com.quavofen.ndconnect;

import de.greenrobot.event.EventBus;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.AppUtil;
import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.xmlparser.StaModeGetScanResultXmlParser.StaModeScanResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class WifiPasswordActivity extends Activity {
	String ssid;
	String bssid;
	String security;
	/**
	 * Accumulates the payloads of a multi-packet read until a packet with the high bit clear
	 * arrives.
	 */
	String receivedData;
	Context context;
	private byte[] payload;
	private int totalLength;
	/**
	 * Advances by 19 per full packet and by the remainder on the last one.
	 */
	private int writeOffset;
	private Spinner securitySpinner;
	String ip;
	String port;
	EditText passwordInput;
	EditText confirmPasswordInput;
	EditText wifiNameInput;
	NetworkClient helper;
	StorageClass storage;
	BleCallbackHandler device;
	ProgressDialog progressDialog;
	/**
	 * True when no scanned network was passed; selects the custom-config characteristic and the
	 * URL-encoded payload.
	 */
	boolean isNewNetwork;
	/**
	 * Admin password from the extras, hashed together with the device's challenge.
	 */
	private String password;
	/**
	 * Set after the whole hash is written; a later reply that is neither "not_required" nor
	 * "authenticated" then counts as a rejection instead of a new challenge.
	 */
	private boolean awaitingAuthRead;
	BluetoothGattService gattService;
	BluetoothGattCharacteristic writeCharacteristic;
	BluetoothLeService bleService;

	private String hashId;
	String passphrase;

	// ui
	private ImageView backButton;
	private TextView wifiNameLabel;
	private TextView securityLabel;
	TextView noPasswordLabel;
	private TextView doneButton;

	private final ServiceConnection serviceConnection = new WifiPasswordServiceConnection(this);

	private final BroadcastReceiver gattReceiver = new WifiPasswordGattReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wifi_password);

		context = this;

		helper = new NetworkClient(context);

		backButton = (ImageView)findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new WifiPasswordCloseListener(this));

		wifiNameLabel = (TextView)findViewById(R.id.textview_wifi_name);
		wifiNameInput = (EditText)findViewById(R.id.edittext_wifi_name);
		securityLabel = (TextView)findViewById(R.id.textview_wifi_security);
		securitySpinner = (Spinner)findViewById(R.id.spinner_wifi_security);
		noPasswordLabel = (TextView)findViewById(R.id.textview_none_wifi_password);
		passwordInput = (EditText)findViewById(R.id.edittext_wifi_password);
		confirmPasswordInput = (EditText)findViewById(R.id.edittext_confirm_wifi_password);

		Bundle param = getIntent().getExtras();
		if (param != null) {
			storage = param.getParcelable("storage");
			password = param.getString("password");

			StaModeScanResult wifi = param.getParcelable("wifi");
			if (wifi == null) {
				// Manual entry shows the name field and the security spinner instead of the fixed
				// label.
				isNewNetwork = true;
				setupSecuritySpinner();

				wifiNameLabel.setVisibility(View.GONE);
				wifiNameInput.setVisibility(View.VISIBLE);
				securityLabel.setVisibility(View.VISIBLE);
				securitySpinner.setVisibility(View.VISIBLE);
			} else {
				isNewNetwork = false;
				ssid = wifi.ssid;
				bssid = wifi.bssid;
				// The scanned security text is reduced to one of "wpapsk", "wep" or "none".
				security = securityTypeOf(wifi.security);
				hashId = wifi.hashId;

				wifiNameLabel.setText(ssid);
				wifiNameLabel.setVisibility(View.VISIBLE);
				wifiNameInput.setVisibility(View.GONE);
				securityLabel.setVisibility(View.GONE);
				securitySpinner.setVisibility(View.GONE);

				// Open networks hide both password fields.
				if (security.equals("none")) {
					noPasswordLabel.setVisibility(View.VISIBLE);
					passwordInput.setVisibility(View.GONE);
					confirmPasswordInput.setVisibility(View.GONE);
				} else {
					noPasswordLabel.setVisibility(View.GONE);
					passwordInput.setVisibility(View.VISIBLE);
					confirmPasswordInput.setVisibility(View.VISIBLE);
				}
			}

			// Falls back to the stored device's address; for example, a stored port 80 becomes
			// "80".
			ip = param.getString("ip");
			if (ip == null) {
				ip = storage.ip;
			}
			port = param.getString("port");
			if (port == null) {
				port = String.valueOf(storage.port);
			}
		}
		progressDialog = ProgressDialogs.createProgressDialog(context, "", getString(R.string.processing), false, null);

		doneButton = (TextView)findViewById(R.id.textview_done);
		doneButton.setOnClickListener(new WifiPasswordSaveClickListener(this));

		if (BluetoothUtil.isBleSupported(context)) {
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onResume() {
		if (BluetoothUtil.isBleSupported(context)) {
			registerReceiver(gattReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (BluetoothUtil.isBleSupported(context)) {
			if (bleService != null) bleService.close();
			unregisterReceiver(gattReceiver);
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

	/**
	 * Case-insensitive substring match, with "wpa" tested before "wep": "WPA2-PSK" gives "wpapsk",
	 * "WEP" gives "wep", and "Open" or null gives "none".
	 */
	private String securityTypeOf(String s) {
		if (s == null) {
			return "none";
		} else {
			s = s.toLowerCase();
			if (s.indexOf("wpa") != -1) {
				return "wpapsk";
			} else if (s.indexOf("wep") != -1) {
				return "wep";
			}
			return "none";
		}
	}

	private void setupSecuritySpinner() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.wifi_security_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		securitySpinner.setAdapter(adapter);
		securitySpinner.setOnItemSelectedListener(new SecurityTypeSelectedListener(this));
	}

	final void startConfigTask(String url, String ssid, String security, String passphrase) {
		// Arguments reach the task in the order url, ssid, security, passphrase.
		new SaveConfigTask(this).execute(url, ssid, security, passphrase);
	}

	final void finishAndOpenLauncher() {
		Intent intent = new Intent(WifiPasswordActivity.this, LauncherActivity.class);
		Bundle params = new Bundle();
		params.putParcelable("storage", storage);

		// For a non-P2P device, the phone is asked to join the same network with the same
		// credentials and BSSID, and the launcher is told to show its connecting state.
		if (!storage.isP2p()) {
			ConnectivityUtil.connectWifi(context, ssid, security, passphrase, bssid);
			params.putBoolean("show_connecting", true);
		}
		intent.putExtras(params);
		// CLEAR_TOP with SINGLE_TOP reuses an existing launcher instance and removes the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		// Posted on the default EventBus so any subscribed screens can close themselves.
		EventBus.getDefault().post(new FinishEvent(""));
		finish();
		overridePendingTransition(0, 0);
	}

	final void showProgress(final String message) {
		// Lets BLE callbacks update the progress text on the UI thread.
		runOnUiThread(new WifiPasswordConnectRunnable(this, message));
	}

	/**
	 * Whichever characteristic is currently in writeCharacteristic is re-read for continuation
	 * packets, so multi-packet replies come from the last characteristic that was read.
	 */
	@TargetApi(18)
	final void onDataReceived(byte[] data) {
		byte[] copy = data.clone();
		// the high bit of the first byte marks that more packets follow
		boolean hasRemainingPacket = (copy[0] & 0x80) != 0;
		byte[] chunk = new byte[copy.length - 1];
		System.arraycopy(copy, 1, chunk, 0, copy.length - 1);
		receivedData = receivedData + new String(chunk);

		if (hasRemainingPacket) {
			if (writeCharacteristic != null) {
				bleService.readCharacteristic(writeCharacteristic);
			}
			return;
		}

		// No authentication is needed, so nothing is written.
		if (receivedData.equals("not_required")) {
			// nothing to do
		} else if (receivedData.startsWith("authenticated")) {
			 NdLog.logDebug("BLE", receivedData);

			 if (isNewNetwork) {
				 NdLog.logDebug("BLE", "Try to write custom wifi config...");
				 // ssid and passphrase are URL-encoded. For ssid "My Net" with no security, the
				 // payload is "ssid=My+Net&security=none&scan_ssid=1", 37 bytes, sent as a 20-byte
				 // and then a 19-byte packet.
				 writeCharacteristic = gattService.getCharacteristic(UUID.fromString("03d53157-6219-5f82-074f-138bf35034b1"));
				 if (writeCharacteristic != null) {
					 try {
						 if (security.equals("none")) {
							 payload = ("ssid=" + URLEncoder.encode(ssid, "UTF-8") + "&security=" + security + "&scan_ssid=1").getBytes();
						 } else {
							 payload = ("ssid=" + URLEncoder.encode(ssid, "UTF-8") + "&passphrase=" + URLEncoder.encode(passphrase, "UTF-8") + "&security=" + security + "&scan_ssid=1").getBytes();
						 }
						 totalLength = payload.length;
						 writeOffset = 0;
						 sendPayloadChunk();
					 } catch (UnsupportedEncodingException e) {
						 e.printStackTrace();
						bleService.close();
						progressDialog.dismiss();
						DialogUtils.showAlertDialog(context, "", getString(R.string.save_config_error), null);
					 }
				 }
			} else {
				 NdLog.logDebug("BLE", "Try to write wifi config...");
				 // Known networks are identified by hashId, and here the passphrase is sent
				 // without URL encoding.
				 writeCharacteristic = gattService.getCharacteristic(UUID.fromString("0db02228-bfcc-4cd6-a822-e28da81f20ca"));
				 if (writeCharacteristic != null) {
					 if (security.equals("none")) {
						 payload = ("hashid=" + hashId).getBytes();
					 } else {
						 payload = ("hashid=" + hashId + "&passphrase=" + passphrase).getBytes();
					 }
					 totalLength = payload.length;
					 writeOffset = 0;
					 sendPayloadChunk();
				 }
			}
		} else {
			 // Once the hash has been sent, any other reply means the device rejected the
			 // password; the flag is cleared so a retry starts with a fresh challenge.
			 if (awaitingAuthRead) {
				 NdLog.logError("BLE", "Authentication failed...");
				 bleService.close();
				 DialogUtils.showAlertDialog(context, "", getString(R.string.permission_denied), null);
				 awaitingAuthRead = false;
			 } else {
				 NdLog.logDebug("BLE", receivedData);

				 NdLog.logDebug("BLE", "Try to write authentication...");
				 writeCharacteristic = gattService.getCharacteristic(UUID.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
				 if (writeCharacteristic != null) {
					 // The challenge text is appended to the password before hashing, and the hash
					 // goes to the same characteristic that is read back afterwards.
					 payload = AppUtil.sha256(new String(password) + receivedData);
					 totalLength = payload.length;
					 writeOffset = 0;
					 sendAuthChunk();
				 }
			}
		}
	}

	@TargetApi(18)
	final void sendAuthChunk() {
		// Example: a 32-byte payload goes as a 20-byte packet (0x80 plus 19 bytes), then a 14-byte
		// packet (0x00 plus 13 bytes); exactly 19 bytes fit in one final 20-byte packet with the
		// flag clear.
		int remain = totalLength - writeOffset;
		if (remain > 0) {
			byte[] chunk = null;

			if (remain > 19) {
				chunk = new byte[20];
				chunk[0] = 0;
				chunk[0] |= 0x80;
				System.arraycopy(payload, writeOffset, chunk, 1, 19);
				writeOffset += 19;
			} else {
				chunk = new byte[remain + 1];
				chunk[0] = 0;
				System.arraycopy(payload, writeOffset, chunk, 1, remain);
				writeOffset += remain;
			}

			NdLog.logDebug("BLE", "Write " + chunk.length + " bytes");

			writeCharacteristic.setValue(chunk);
			bleService.writeCharacteristic(writeCharacteristic);
		} else {
			// Nothing is left to write, so the result is read from the auth characteristic with an
			// emptied buffer.
			awaitingAuthRead = true;

			NdLog.logDebug("BLE", "Try to read authentication...");
			writeCharacteristic = gattService.getCharacteristic(UUID.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
			if (writeCharacteristic != null) {
				receivedData = "";
				bleService.readCharacteristic(writeCharacteristic);
			}
		}
	}

	@TargetApi(18)
	final void sendPayloadChunk() {
		// Same packet layout as sendAuthChunk: 0x80 plus 19 bytes while more than 19 remain,
		// otherwise 0x00 plus the rest.
		int remain = totalLength - writeOffset;
		if (remain > 0) {
			byte[] chunk = null;

			if (remain > 19) {
				chunk = new byte[20];
				chunk[0] = 0;
				chunk[0] |= 0x80;
				System.arraycopy(payload, writeOffset, chunk, 1, 19);
				writeOffset += 19;
			} else {
				chunk = new byte[remain + 1];
				chunk[0] = 0;
				System.arraycopy(payload, writeOffset, chunk, 1, remain);
				writeOffset += remain;
			}

			NdLog.logDebug("BLE", "Write " + chunk.length + " bytes");

			writeCharacteristic.setValue(chunk);
			bleService.writeCharacteristic(writeCharacteristic);
		} else {
			// After the last packet, the device entry's state is set to 5, the connection is
			// closed and the launcher is opened.
			progressDialog.dismiss();
			device.state = 5;
			bleService.close();
			finishAndOpenLauncher();
		}
	}
}
