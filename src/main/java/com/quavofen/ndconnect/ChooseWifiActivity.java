/*
 * Lets the user pick the Wi-Fi network that a storage device should join, with the list of
 * networks read from the device over Bluetooth LE. onResume binds BluetoothLeService and registers
 * a GATT broadcast receiver. handleAuthResponse and sendAuthChunk then run a challenge–response
 * login, in which the challenge is hashed with the password and written back in chunks; an
 * "authenticated" reply starts a "DoScan" request. handleScanResponse parses the returned XML into
 * scanResults, refreshes the list and sends the request again, so scanning repeats until onPause
 * sets paused and clears the handler. Both exchanges share writeBuffer, writeOffset, writeLength
 * and response, so only one of them may be in progress at a time.
 */
package com.quavofen.ndconnect;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.AppUtil;
import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.xmlparser.StaModeGetScanResultXmlParser;
import com.quavofen.ndconnect.xmlparser.StaModeGetScanResultXmlParser.StaModeScanResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

/**
 * View for selecting the Wi-Fi network that the NDAS device will join. The
 * list of networks is read from the device over Bluetooth LE.
 */
public class ChooseWifiActivity extends ListActivity {

	Context context;

	private WifiListAdapter adapter;
	private ListView listView;
	private String password;
	StorageClass storage;
	private ImageView backButton;

	/**
	 * Wait in milliseconds, 3000, between the last chunk of a scan request and the delayed
	 * scanPollRunnable.
	 */
	private final int scanDelayMs = 3 * 1000;
	/**
	 * Backing list of the adapter, so it is cleared and refilled in place rather than replaced;
	 * when hidden networks are supported, its last entry is null.
	 */
	List<StaModeGetScanResultXmlParser.StaModeScanResult> scanResults = new ArrayList<StaModeGetScanResultXmlParser.StaModeScanResult>();

	Handler handler = new Handler();

	/**
	 * Set once the whole hashed answer has been written; a later reply that is neither
	 * "not_required" nor starts with "authenticated" is then treated as a failed login.
	 */
	private boolean authPending;
	/**
	 * Accumulates the text of multi-chunk reads across calls; it is reset to an empty string
	 * before the authentication result is read.
	 */
	String response;
	NetworkClient contextHelper;

	/**
	 * Outgoing payload, together with its total length and the count of bytes already sent; the
	 * send methods consume it 19 bytes at a time.
	 */
	private byte[] writeBuffer;
	private int writeLength;
	private int writeOffset;

	BluetoothLeService bleService;
	BleCallbackHandler bleCallbackHandler;

	/**
	 * True when the device's service offers the extra characteristic checked after login; it makes
	 * a null entry appear at the end of the list.
	 */
	boolean hiddenWifiSupported;

	/**
	 * Checked before a scan request or a delayed poll is started, so that nothing new is queued
	 * once the activity is in the background.
	 */
	boolean paused;

	/**
	 * Called by EventBus when a FinishEvent is posted, which relies on the registration made in
	 * onCreate.
	 */
	public void onEvent(FinishEvent e) {
		NdLog.logDebug("ChooseWifiActivity", "finish()");
		// Close View
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_wifi);
		context = this;
		contextHelper = new NetworkClient(context);

		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new FinishClickListener(this));

		// Get parameters
		Bundle extras = getIntent().getExtras();
		// storage and password are passed on unchanged to the password screen when a network is
		// chosen.
		if (extras != null) {
			storage = extras.getParcelable("storage");
			password = extras.getString("password");
		}

		listView = getListView();

		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		paused = false;
		// VersionCheckTask runs only for wireless storage; the BLE binding below happens either
		// way.
		if (storage.isWireless()) {
			startScanTask();
		}

		// Connect to BLE service
		if (BluetoothUtil.isBleSupported(context)) {
			Intent i = new Intent(this, BluetoothLeService.class);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (BluetoothUtil.isBleSupported(context)) {
			// The receiver is registered on every resume and unregistered in onPause, which keeps
			// the two calls paired.
			registerReceiver(bluetoothReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		paused = true;
		// Drops any pending scanPollRunnable so that no poll fires while the activity is paused.
		handler.removeCallbacksAndMessages(null);

		// Disconnect from BLE service
		if (BluetoothUtil.isBleSupported(context)) {
			if (bleService != null) bleService.close();
			unregisterReceiver(bluetoothReceiver);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unbind from BLE service
		if (BluetoothUtil.isBleSupported(context)) {
			unbindService(serviceConnection);
			bleService = null;
		}

		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * The position indexes scanResults directly, so the trailing null hidden-network entry reaches
	 * WifiPasswordActivity as a null "wifi" extra.
	 */
	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		// open password screen
		openPasswordScreen(scanResults.get(position));
		super.onListItemClick(l, view, position, id);
	}

	/**
	 * The first call creates the adapter over scanResults; later calls only notify it, with fast
	 * scroll switched off during the change and back on afterwards.
	 */
	final void refreshList() {
		if (adapter != null) {
			listView.setFastScrollEnabled(false);
			adapter.notifyDataSetChanged();
			listView.setFastScrollEnabled(true);

		} else {
			adapter = new WifiListAdapter(this, context, scanResults);
			this.setListAdapter(adapter);
		}
	}

	private void startScanTask() {
		new VersionCheckTask(this).execute();
	}

	final void startConnectTask() {
		new ConnectionCheckTask(this).execute();
	}

	final void startReadTask() {
		new ScanResultsTask(this).execute();
	}

	private void openPasswordScreen(StaModeGetScanResultXmlParser.StaModeScanResult scanResult) {
		Intent passwordScreen = new Intent(this, WifiPasswordActivity.class);

		Bundle extras = new Bundle();
		extras.putParcelable("storage", storage);
		extras.putString("password", password);
		extras.putParcelable("wifi", scanResult);
		passwordScreen.putExtras(extras);
		startActivity(passwordScreen);

		// Disable animation for start activity
		overridePendingTransition(0, 0);
	}

	final void showStatusMessage(String message) {
		runOnUiThread(new ChooseWifiConnectAttemptTask(this, message));
	}

	/**
	 * Handles each value read from the authentication characteristic. The first byte is a flag and
	 * the rest is text appended to response. When the high bit is set, the same characteristic is
	 * read again to collect more text. When it is clear, the text is complete and is acted on:
	 * "not_required" is left alone, a reply starting with "authenticated" starts the scan, a reply
	 * while authPending shows the failure dialog, and any other reply is taken as a challenge.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void handleAuthResponse(byte[] value) {
		byte[] chunk = value.clone();

		boolean endOfText = (chunk[0] & 0x80) != 0;

		byte[] textChunk = new byte[chunk.length - 1];
		System.arraycopy(chunk, 1, textChunk, 0, chunk.length - 1);

		response += new String(textChunk);

		if (endOfText) {
			BluetoothGattService service = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID
						.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
				if (characteristic != null) {
					bleService.readCharacteristic(characteristic);
				}
			}

		} else {
			if (response.equals("not_required")) {
				// ignore
			} else if (response.startsWith("authenticated")) {
				NdLog.logDebug("BLE", response);

				// Launch Wi-Fi scanning
				BluetoothGattService service = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
				if (service != null) {
					NdLog.logDebug("BLE", "Check if this Plug supports join to a hidden Wi-Fi?");
					// A null lookup here means the device lacks hidden-network support.
					hiddenWifiSupported = (service.getCharacteristic(UUID
							.fromString("03d53157-6219-5f82-074f-138bf35034b1")) != null);
					NdLog.logDebug("BLE", "Result: " + hiddenWifiSupported);

					// Start Wi-Fi scanning
					NdLog.logDebug("BLE", "Try to write wifi scan...");
					if (service.getCharacteristic(UUID.fromString("fb74841f-d6c6-4ca9-a39d-95cdea9fcbaf")) != null) {
						writeBuffer = "DoScan".getBytes();
						writeLength = writeBuffer.length;
						writeOffset = 0;
						sendScanChunk();
					}
				}
			} else if (authPending) {
				NdLog.logError("BLE", "Authentication failed...");
				bleService.close();
				DialogUtils.showDialog(context, "", getString(R.string.auth_failed), new FinishCallbackA(this));
				authPending = false;

			} else {
				NdLog.logDebug("BLE", response);

				// Send challenge for authentication
				NdLog.logDebug("BLE", "Try to write authentication...");

				BluetoothGattService service = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
				if (service != null) {
					BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID
							.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
					if (characteristic != null) {
						String password = new String(this.password);
						// The answer is AppUtil.sha256 of the password concatenated with the
						// challenge text, and it is sent starting from offset 0.
						writeBuffer = AppUtil.sha256(password + response);
						writeLength = writeBuffer.length;
						writeOffset = 0;

						sendAuthChunk();
					}
				}
			}
		}
	}

	/**
	 * Writes at most one chunk per call and advances writeOffset, so it has to be called again for
	 * each further chunk. A chunk is one flag byte plus up to 19 payload bytes, with the flag set
	 * to 0x80 when more follows and 0x00 on the last chunk. A 32-byte buffer, for example, goes
	 * out as 20 bytes (flag 0x80, bytes 0–18) and then 14 bytes (flag 0x00, bytes 19–31). A call
	 * with nothing left sets authPending and reads the result instead of writing.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void sendAuthChunk() {
		int bytesLeft = writeLength - writeOffset;
		// Do we have more data to send?
		byte[] chunk;
		if (bytesLeft > 0) {
			if (bytesLeft > 19) {
				// Not the last chunk, first byte is 0x80
				chunk = new byte[20];
				chunk[0] = 0;
				chunk[0] |= 0x80;
				System.arraycopy(writeBuffer, writeOffset, chunk, 1, 19);
				writeOffset += 19;
			} else {
				// Last chunk, the first byte is 0x0
				chunk = new byte[1 + bytesLeft];
				chunk[0] = 0x0;
				System.arraycopy(writeBuffer, writeOffset, chunk, 1, bytesLeft);
				writeOffset += bytesLeft;
			}
		} else {
			// We are done here, read response for the authentication
			authPending = true;

			// Read authentication
			NdLog.logDebug("BLE", "Try to read authentication...");
			BluetoothGattService service = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID
						.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
				if (characteristic != null) {
					// Cleared so that the result read does not carry over the challenge text.
					response = "";
					bleService.readCharacteristic(characteristic);
				}
			}

			return;
		}

		// Only the size is logged, the chunk is derived from the password
		NdLog.logDebug("BLE", "Authentication chunk, length=" + chunk.length);

		// Set value on authentication characteristic
		BluetoothGattService service = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
		if (service != null) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID
					.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
			if (characteristic != null) {
				characteristic.setValue(chunk);
				bleService.writeCharacteristic(characteristic);
			}
		}
	}

	/**
	 * Uses the same chunking as sendAuthChunk, but on the scan characteristic. "DoScan" is 6
	 * bytes, so the first call writes 7 bytes (flag 0x00 plus the text), and the next call,
	 * finding nothing left, schedules scanPollRunnable 3000 ms later.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void sendScanChunk() {
		int bytesLeft = writeLength - writeOffset;
		// Do we have more data to send?
		byte[] chunk;
		if (bytesLeft > 0) {
			if (bytesLeft > 19) {
				// Not the last chunk, first byte is 0x80
				chunk = new byte[20];
				chunk[0] = 0;
				chunk[0] |= 0x80;
				System.arraycopy(writeBuffer, writeOffset, chunk, 1, 19);
				writeOffset += 19;
			} else {
				// Last chunk, the first byte is 0x0
				chunk = new byte[1 + bytesLeft];
				chunk[0] = 0x0;
				System.arraycopy(writeBuffer, writeOffset, chunk, 1, bytesLeft);
				writeOffset += bytesLeft;
			}
		} else {
			// Schedule read for more results later on
			if (!paused) {
				handler.postDelayed(scanPollRunnable, scanDelayMs);
			}
			return;
		}

		// The logged text includes the flag byte at the start of the chunk.
		NdLog.logDebug("BLE", new String(chunk));

		// Set value on Wi-Fi Scan characteristic
		BluetoothGattService service = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
		if (service != null) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID
					.fromString("fb74841f-d6c6-4ca9-a39d-95cdea9fcbaf"));
			if (characteristic != null) {
				characteristic.setValue(chunk);
				bleService.writeCharacteristic(characteristic);
			}
		}
	}

	/**
	 * Reads of the scan characteristic use the same flag rule as handleAuthResponse: a set high
	 * bit means read again and keep appending, and a clear bit means response holds the whole
	 * reply. "permission_denied" shows a dialog; anything else is parsed as XML.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void handleScanResponse(byte[] value) {
		byte[] chunk = value.clone();

		boolean endOfText = (chunk[0] & 0x80) != 0;

		byte[] textChunk = new byte[chunk.length - 1];
		System.arraycopy(chunk, 1, textChunk, 0, chunk.length - 1);

		response += new String(textChunk);

		if (endOfText) {
			BluetoothGattService service = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID
						.fromString("fb74841f-d6c6-4ca9-a39d-95cdea9fcbaf"));
				if (characteristic != null) {
					bleService.readCharacteristic(characteristic);
				}
			}
		} else {
			NdLog.logDebug("BLE", response);
			if (response.equals("permission_denied")) {
				DialogUtils.showDialog(context, "", getString(R.string.permission_denied),
						new FinishCallbackB(this));

			} else {
				// Parse the XML
				StaModeGetScanResultXmlParser parser = new StaModeGetScanResultXmlParser();
				try {
					// The XML is parsed from the default-charset bytes of response. On a parse or
					// I/O failure the list is left unchanged and no new scan request is written.
					List<StaModeScanResult> results = parser.parse(new ByteArrayInputStream(response.getBytes()));
					scanResults.clear();
					if (results != null) {
						scanResults.addAll(results);
					}

					// Add support for hidden Wi-Fi
					if (hiddenWifiSupported) {
						// The null entry stands for the hidden-network choice and is always added
						// after the parsed results.
						scanResults.add(null);
					}
					refreshList();

					// Start scanning again
					if (!paused) {
						// Each complete result restarts the cycle: "DoScan" is written, and a poll
						// follows after scanDelayMs.
						NdLog.logDebug("BLE", "Try to write wifi scan...");
						BluetoothGattService service = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
						if (service != null) {
							if (service.getCharacteristic(UUID.fromString("fb74841f-d6c6-4ca9-a39d-95cdea9fcbaf")) != null) {
								writeBuffer = "DoScan".getBytes();
								writeLength = writeBuffer.length;
								writeOffset = 0;
								sendScanChunk();
							}
						}
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	Runnable resumeRunnable = new WifiDelayedRunnable(this);

	/**
	 * A postponed task to be executed later on.
	 */
	private Runnable scanPollRunnable = new WifiCharacteristicRunnable(this);

	private final ServiceConnection serviceConnection = new WifiServiceConnection(this);

	private final BroadcastReceiver bluetoothReceiver = new GattEventReceiver(this);
}
