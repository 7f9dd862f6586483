/*
 * General settings screen for one device: it prefills the device name, saves a new name through
 * DeviceRenameTask, and opens the password, firmware update and back-to-factory screens. Each
 * child screen gets the same storage record, IP and port that this screen received, and is started
 * for a result with request code 1, 2 or 3. onActivityResult passes chosen result codes from those
 * children up to this screen's caller and closes this screen, so one outcome can unwind several
 * screens. Discovery runs only while the screen is resumed: started and registered in onResume,
 * unregistered and stopped in onPause.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.NetworkClient;

public class SettingsGeneralActivity extends Activity {

    StorageClass storage;
    String deviceIp, devicePort;

    Context context;
    NetworkClient helper;

    private ImageView backButton;
    EditText deviceNameField;
    private TextView saveNameText;

    private LinearLayout adminPasswordLayout, guestPasswordLayout, fwUpdateLayout, factoryResetLayout;

    boolean busy;

    private CentralServiceDiscovery connectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_general);

        context = this;
        helper = new NetworkClient(context);
        connectionManager = CentralServiceDiscovery.getInstance(context);

        backButton = (ImageView) findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new GeneralFinishClickListener(this));

        deviceNameField = (EditText) findViewById(R.id.edittext_device_name);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            storage = bundle.getParcelable("storage");
            deviceIp = bundle.getString("ip");
            devicePort = bundle.getString("port");

            // Whenever extras exist, a "storage" parcel must be among them. Its name prefills the
            // name field.
            deviceNameField.setText(storage.name);
            // Puts the cursor after the last character; for a six-character name the selection
            // index is 6.
            deviceNameField.setSelection(deviceNameField.getText().length());
        }

        saveNameText = (TextView) findViewById(R.id.textview_save_device_name);
        saveNameText.setOnClickListener(new DeviceNameSaveClickListener(this));

        adminPasswordLayout = (LinearLayout) findViewById(R.id.ll_admin_password);
        adminPasswordLayout.setOnClickListener(new AdminModeClickListener(this));

        guestPasswordLayout = (LinearLayout) findViewById(R.id.ll_guest_password);
        guestPasswordLayout.setOnClickListener(new GuestModeClickListener(this));

        fwUpdateLayout = (LinearLayout) findViewById(R.id.ll_fw_update);
        fwUpdateLayout.setOnClickListener(new PrimaryActionClickListener(this));

        factoryResetLayout = (LinearLayout) findViewById(R.id.ll_back_to_factory);
        factoryResetLayout.setOnClickListener(new SecondaryActionClickListener(this));

        // Runs as an AsyncTask holding this activity, so its results arrive through the activity's
        // fields and views.
        loadDeviceInfo();
    }

    // Request codes: 1 password screen, 2 firmware update screen, 3 back-to-factory screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        // Matching codes are passed up unchanged so this screen's caller sees the child's own
        // code. Example: the password screen returns 94, so this screen also returns 94 and
        // finishes. Any other code, such as 0, leaves it open.
        switch (requestCode) {

            case 1: {

                if (resultCode == 94) {

                    setResult(resultCode);
                    finish();
                }

                // Both the password and firmware screens also accept -100; the back-to-factory
                // screen only passes up 98.
                if (resultCode == -100) {

                    setResult(resultCode);
                    finish();
                }
                break;
            }

            case 2: {

                if (resultCode == 97) {

                    setResult(resultCode);
                    finish();
                }

                if (resultCode == -100) {

                    setResult(resultCode);
                    finish();
                }
                break;
            }

            case 3: {

                if (resultCode == 98) {

                    setResult(resultCode);
                    finish();
                }
                break;
            }

        }

        // The superclass is called for every request code, after any setResult and finish above.
        super.onActivityResult(requestCode, resultCode, returnIntent);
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

    private void loadDeviceInfo() {
        new GeneralVersionCheckTask(this).execute();
    }

    final void savePassword(String deviceName) {
        // Passes the entered name to DeviceRenameTask.
        new DeviceRenameTask(this).execute(deviceName);
    }

    final void openPasswordScreen(String mode) {

        Intent passwordIntent = new Intent(this, SettingsPasswordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("storage", storage);
        // The mode string goes in as the "target" extra, and only the password screen receives it;
        // the firmware and back-to-factory screens get just storage, IP and port.
        bundle.putString("target", mode);
        bundle.putString("ip", deviceIp);
        bundle.putString("port", devicePort);
        passwordIntent.putExtras(bundle);

        startActivityForResult(passwordIntent, 1);
        // Passing 0 and 0 right after starting the child turns off the enter and exit transition
        // animation.
        overridePendingTransition(0, 0);
    }

    final void openFwuScreen() {
        Intent FWUIntent = new Intent(this, SettingsFWUActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("storage", storage);
        bundle.putString("ip", deviceIp);
        bundle.putString("port", devicePort);
        FWUIntent.putExtras(bundle);

        // Request code 2 ties this screen's result to the firmware case in onActivityResult.
        startActivityForResult(FWUIntent, 2);
        overridePendingTransition(0, 0);
    }

    final void openBtfScreen() {
        Intent BTFIntent = new Intent(this, SettingsBTFActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("storage", storage);
        bundle.putString("ip", deviceIp);
        bundle.putString("port", devicePort);
        BTFIntent.putExtras(bundle);

        // Request code 3 ties this screen's result to the back-to-factory case, where only 98 is
        // passed up.
        startActivityForResult(BTFIntent, 3);
        overridePendingTransition(0, 0);
    }
}
