/*
 * Firmware update screen for one device, given the device's storage record, IP and port as intent
 * extras. onCreate wires the update button and starts FirmwareCheckTask; checkUpdate,
 * downloadFirmware and verifyPassword each start one more AsyncTask that receives this activity,
 * and those tasks work on the fields and views declared here. Discovery runs only while the screen
 * is resumed: started and registered in onResume, unregistered and stopped in onPause.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.NetworkClient;

public class SettingsFWUActivity extends Activity {

    StorageClass storage;
    String deviceIp, devicePort;

    Context context;
    SharedPreferences preferences;
    NetworkClient helper;

    /**
     * latestVersion, latestSize and firmwareInfo are not assigned in this class; they remain at
     * their defaults until something holding the activity sets them.
     */
    String latestVersion;
    long latestSize;

    Version firmwareInfo;

    private ImageView backButton;
    EditText adminPasswordField;
    private TextView updateButton;
    TextView checkButton, plugVersionText, latestVersionText, latestSizeText;

    private CentralServiceDiscovery connectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_fwu);

        context = this;
        // Default shared preferences are loaded once here and kept for the activity's lifetime.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        helper = new NetworkClient(context);
        connectionManager = CentralServiceDiscovery.getInstance(context);

        backButton = (ImageView) findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new FwuFinishClickListener(this));

        // If extras are absent, storage, deviceIp and devicePort stay null for every task started
        // from this screen.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            storage = bundle.getParcelable("storage");
            deviceIp = bundle.getString("ip");
            devicePort = bundle.getString("port");
        }

        adminPasswordField = (EditText) findViewById(R.id.edittext_admin_password);

        updateButton = (TextView) findViewById(R.id.textview_update);
        updateButton.setOnClickListener(new FwuPasswordClickListener(this));

        plugVersionText = (TextView) findViewById(R.id.textview_plug_version);

        latestVersionText = (TextView) findViewById(R.id.textview_latest_version);
        latestSizeText = (TextView) findViewById(R.id.textview_latest_size);

        checkButton = (TextView) findViewById(R.id.textview_check);

        loadFirmwareInfo();
    }

    @Override
    protected void onResume() {
        connectionManager.startDiscovery();
        connectionManager.register();
        super.onResume();
    }

    @Override
    protected void onPause() {
        connectionManager.unregister();
        connectionManager.stopDiscovery();
        super.onPause();
    }

    private void loadFirmwareInfo() {
        // Runs in the background at creation, before the user touches anything, so the version
        // views can be filled without a tap.
        new FirmwareCheckTask(this).execute();
    }

    final void checkUpdate() {
        new PlugFirmwareCheckTask(this).execute();
    }

    final void downloadFirmware(String newVersion) {
        // Passes the new version string on to AdminPasswordVerifyTask.
        new AdminPasswordVerifyTask(this).execute(newVersion);
    }

    final void verifyPassword(String password) {
        // Passes the entered password on to FirmwareUploadTask.
        new FirmwareUploadTask(this).execute(password);
    }
}
