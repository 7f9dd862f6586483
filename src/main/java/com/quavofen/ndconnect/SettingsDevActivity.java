/*
 * Developer settings screen for one device, reached with the device's storage record, IP and port
 * as intent extras. onCreate shows the IP and attaches listeners for exporting debug data, opening
 * transcode and DNS settings, and the upload URL row, then starts LoadDevConfigTask to load the
 * device config in the background. uploadUrl hands a URL to SaveDevConfigTask, and
 * showUploadUrlDialog builds the edit dialog whose Done button gets the text field. Discovery runs
 * only while the screen is resumed: started and registered in onResume, unregistered and stopped
 * in onPause.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.AppUtil;
import com.quavofen.ndconnect.util.NetworkClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsDevActivity extends Activity {

    StorageClass storage;
    String deviceIp, devicePort;

    Context context;
    NetworkClient helper;

    private ImageView backButton;
    private LinearLayout exportDebugLayout;
    private TextView ipText, dnsText, thermoIntervalText, uploadUrlText;
    Switch adbSwitch;

    private final boolean enabled = true;

    CompoundButton.OnCheckedChangeListener checkedListener = new DevCheckedChangeListener(this);

    private CentralServiceDiscovery connectionManager;
    private DeviceManager deviceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dev);

        context = this;

        deviceManager = DeviceManager.getInstance(this);
        helper = new NetworkClient(context);
        connectionManager = CentralServiceDiscovery.getInstance(context);

        backButton = (ImageView) findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new DevFinishClickListener(this));

        // Extras may be absent; then storage, deviceIp and devicePort stay null, and the IP label
        // below shows "null" because string concatenation renders a null reference that way.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            storage = bundle.getParcelable("storage");
            deviceIp = bundle.getString("ip");
            devicePort = bundle.getString("port");
        }

        adbSwitch = (Switch) findViewById(R.id.switch_adb_of_plug);
        ipText = (TextView) findViewById(R.id.textview_ip_of_plug);
        ipText.setText(getString(R.string.ip_address) + ": " + deviceIp);

        exportDebugLayout = (LinearLayout) findViewById(R.id.ll_export_debug_info);
        exportDebugLayout.setOnClickListener(new DevRefreshClickListener(this));

        thermoIntervalText = (TextView) findViewById(R.id.textview_thermo_interval);
        thermoIntervalText.setOnClickListener(new OpenTranscodeSettingsListener(this));

        dnsText = (TextView) findViewById(R.id.textview_dns_setting);
        dnsText.setOnClickListener(new OpenDnsSettingsListener(this));

        uploadUrlText = (TextView) findViewById(R.id.textview_upload_url);
        uploadUrlText.setOnClickListener(new DevFetchClickListener(this));

        loadDeviceInfo();
    }

    @Override
    protected void onResume() {
        // Discovery starts before registering, and onPause undoes the two steps in reverse order,
        // so each resume and pause pair leaves the connection manager where it began.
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

    private void loadDeviceInfo() {
        // Runs as an AsyncTask that holds this activity, so its results come back to the
        // activity's fields and views rather than being returned here.
        new LoadDevConfigTask(this).execute();
    }

    final void uploadUrl(String serverUrl) {
        new SaveDevConfigTask(this).execute(serverUrl);
    }

    final void exportDebugInfo() {
        // One timestamp is formatted once and reused, so the database, preferences and logcat
        // copies from a single export share the same suffix and can be matched up.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh:mm:ss");
        String now = sdf.format(new Date());

        // The three exports run one after another on the calling thread, each writing a new file
        // name built from the fixed base name plus the timestamp.
        AppUtil.exportDatabase(context, "associate.db", "associate_" + now + ".db");
        AppUtil.exportSharedPreferences(context, "com.quavofen.ndconnect_preferences.xml", "com.quavofen.ndconnect_preferences_" + now + ".xml");
        AppUtil.exportLogcat(context, "logcat_" + now + ".txt");
    }

    final void showUploadUrlDialog(String serverUrl) {
        EditText editText = new EditText(context);
        // The field is prefilled with the current URL, so an edit starts from the existing value
        // rather than from empty text.
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        editText.setText(serverUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Set Upload URL");
        builder.setView(editText);
        // The listener receives the EditText itself, not its text, so it reads whatever the user
        // typed at the moment Done is pressed; Cancel has a null listener and only dismisses the
        // dialog.
        builder.setPositiveButton(getString(R.string.done), new DevSaveDialogClickListener(this, editText));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }
}
