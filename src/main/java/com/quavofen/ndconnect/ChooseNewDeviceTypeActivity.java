/*
 * Lets the user pick a new device type to add, a plug or a pixi, and routes each choice to a setup
 * flow. The plug button opens a switch-on guide dialog with a refresh callback. The pixi button
 * needs an active Wi-Fi connection and at least one plug in DeviceManager's static associated
 * list. It then shows either a firmware notice or the pixi guide, depending on a stored
 * preference. checkBluetoothAndNavigate and openChoosePixi are package-visible and are not called
 * from within this class.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.provider.StorageClass;

public class ChooseNewDeviceTypeActivity extends Activity implements View.OnClickListener {

    Context context;

    private ImageView backButton;
    private ImageView plugButton;
    private ImageView pixiButton;

    private DeviceManager deviceManager;

    /**
     * Preference key read by isAlertEnabled; a missing entry counts as enabled.
     */
    private final String alertPrefKey = "Alert_ChooseNewDeviceTypeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_new_device_type);

        context = this;
        deviceManager = DeviceManager.getInstance(context);

        backButton = (ImageView)findViewById(R.id.imageview_back);
        plugButton = (ImageView)findViewById(R.id.device_plug);
        pixiButton = (ImageView)findViewById(R.id.device_pixi);

        backButton.setOnClickListener(this);
        plugButton.setOnClickListener(this);
        pixiButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // hasConnectedPlug iterates this static list without a null check, so a refresh is
        // requested whenever it is null on resume.
        if(DeviceManager.associatedList == null) {
            deviceManager.refresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_back:
                // The result is set before the back press so the calling activity receives a
                // cancellation.
                setResult(Activity.RESULT_CANCELED);
                onBackPressed();
                break;

            case R.id.device_plug:
                showPlugGuide();
                break;

            case R.id.device_pixi:
                // Both connectivity checks must pass; failing either one shows the no_wifi dialog.
                if(ConnectivityUtil.isConnected(context) && ConnectivityUtil.isWifiConnected(context)){
                    if(hasConnectedPlug()) {
                        // The alert is on by default, so the firmware notice appears first unless
                        // the preference was stored as false; its dismiss listener holds this
                        // activity.
                        if(isAlertEnabled()) {
                            showFirmwareUpToDate();
                        } else {
                            showPixiGuide();
                        }
                    } else {
                        DialogUtils.showDialog(context, getString(R.string.choose_type_add_pixi), getString(R.string.notice_no_plug_exist), null);
                    }
                } else {
                    DialogUtils.showDialog(context, getString(R.string.choose_type_add_pixi), getString(R.string.no_wifi), null);
                }

                break;
        }
    }

    private void showPlugGuide() {
        // Uses the same fragment tag as the pixi guide; only the argument and the callback type
        // differ.
        SwitchOnGuideDialog dialog = SwitchOnGuideDialog.newInstance(7);
        dialog.setListener(new NewDeviceTypeRefreshCallback(this));
        dialog.show(getFragmentManager(), "SwitchOnGuide");
    }

    private void showPixiGuide() {
        SwitchOnGuideDialog dialog = SwitchOnGuideDialog.newInstance(9);
        dialog.setListener(new NewDeviceTypeScanCallback(this));
        dialog.show(getFragmentManager(), "SwitchOnGuide");
    }

    /**
     * BLE supported with an adapter that is off opens the Bluetooth switch screen. BLE supported
     * with a null or enabled adapter opens the device chooser. No BLE support opens direct
     * connect. For example, BLE supported with a null adapter goes to the chooser.
     */
    final void checkBluetoothAndNavigate() {
        if(BluetoothUtil.isBleSupported(context)) {
            BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(context);
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                openBluetoothSwitchWithoutStorage();
            } else {
                openChooseDevice();
            }

        } else {
            openDirectConnect();
        }
    }

    private void openBluetoothSwitchWithoutStorage() {
        openBluetoothSwitch(null);
    }

    /**
     * The storage object is attached under "storage" only when it is non-null, so the wrapper
     * above starts the screen with no extras.
     */
    private void openBluetoothSwitch(StorageClass storage) {
        Intent intent = new Intent(ChooseNewDeviceTypeActivity.this, BluetoothSwitchActivity.class);
        if(storage!=null){
            Bundle bundle = new Bundle();
            bundle.putParcelable("storage", storage);
            intent.putExtras(bundle);
        }
        startActivity(intent);
        // Passing 0, 0 disables the transition animation; openChoosePixi does not do this and
        // keeps the default animation.
        overridePendingTransition(0, 0);
    }

    private void openChooseDevice() {
        Intent intent = new Intent(ChooseNewDeviceTypeActivity.this, ChooseDeviceActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void openDirectConnect() {
        Intent intent = new Intent(ChooseNewDeviceTypeActivity.this, DirectConnectActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    final void openChoosePixi() {
        Intent intent = new Intent(ChooseNewDeviceTypeActivity.this, ChoosePixiActivity.class);
        startActivity(intent);
    }

    private boolean isAlertEnabled() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns true when the key has never been written.
        boolean checked = pref.getBoolean(alertPrefKey, true);

        return checked;
    }

    private boolean hasConnectedPlug() {
        boolean hasPlug = false;
        // Stops at the first plug found; an empty list yields false.
        for(AssociatedClass asso : DeviceManager.associatedList) {
            if(asso.device.isPlug()) {
                hasPlug = true;
                break;
            }
        }

        return hasPlug;
    }

    private void showFirmwareUpToDate() {
        DialogUtils.showDialog(context, "", getString(R.string.msg_check_fw_uptodate), new NewDeviceTypeAlertDismissListener(this));
    }
}
