/*
 * Screen for choosing which signaling hosts a device and the app use, shown as five radio buttons
 * that each stand for a device and app pair. onCreate looks up the device passed in extras and, if
 * it is in DeviceManager's list, connects to it either directly on the LAN or through the base
 * class's remote connection. When the connection is ready, GetSignalingDnsTask runs, and
 * showDeviceDns and updateRadioGroup are there to record the device's host and check the matching
 * button. onResume reads the app's host from CloudClientManager. A button tap sends the chosen
 * pair through SignalingDnsTask unless that case is already the current one.
 */
package com.quavofen.ndconnect;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.ndconnect.pixi.PixiRemoteActivity;
import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

public class SettingsDevDNSActivity extends PixiRemoteActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    StorageClass storage;

    final private String tag = "SettingsDevDNS";

    private DeviceManager deviceManager;
    CloudClientManager cloudClient;

    String appDns;
    /**
     * Stays null until showDeviceDns is called; onCheckedChanged sends nothing while it is null.
     */
    String deviceDns = null;

    NetworkClient helper;

    /**
     * Holds -1 when the current pair is unrecognised, otherwise 0 to 4 in the order default, case1
     * to case4; onClick compares against it to skip re-sending the pair already in effect.
     */
    private int selectedCase = -1;

    private ImageView backButton;
    private TextView appDnsText, deviceDnsText;
    private RadioGroup dnsRadioGroup;
    private RadioButton rbDnsDefault, rbDnsCase1, rbDnsCase2, rbDnsCase3, rbDnsCase4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_signaling_server);

        helper = new NetworkClient(context);
        deviceManager = DeviceManager.getInstance(context);
        cloudClient = CloudClientManager.getInstance(context);

        backButton = (ImageView) findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new DnsFinishClickListener(this));

        appDnsText = (TextView) findViewById(R.id.textview_app_dns);
        deviceDnsText = (TextView) findViewById(R.id.textview_device_dns);
        dnsRadioGroup = (RadioGroup) findViewById(R.id.rg_selections);
        dnsRadioGroup.setEnabled(false);

        rbDnsDefault = (RadioButton) findViewById(R.id.rb_dns_default);
        rbDnsCase1 = (RadioButton) findViewById(R.id.rb_dns_case1);
        rbDnsCase2 = (RadioButton) findViewById(R.id.rb_dns_case2);
        rbDnsCase3 = (RadioButton) findViewById(R.id.rb_dns_case3);
        rbDnsCase4 = (RadioButton) findViewById(R.id.rb_dns_case4);

        rbDnsDefault.setOnClickListener(this);
        rbDnsCase1.setOnClickListener(this);
        rbDnsCase2.setOnClickListener(this);
        rbDnsCase3.setOnClickListener(this);
        rbDnsCase4.setOnClickListener(this);

        // If extras are missing, storage is null, or the uuid is not in the device list, no
        // connection is started and the screen only shows the app host.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            storage = bundle.getParcelable("storage");
            if (storage != null) {
                int index = deviceManager.indexOfDevice(storage.uuid);
                // indexOfDevice returns -1 when no device matches; any other value is used as the
                // index into DeviceManager.associatedList.
                if (index != -1) {
                    deviceTitle = storage.uuid;
                    selectedDevice = index;
                    onSelectionCleared();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the App label is refreshed from CloudClientManager whenever the
        // screen comes back to the front.
        stopStatusTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    final void stopStatusTimer() {

        appDns = cloudClient.getSignalingDNS();
        appDnsText.setText("App: " + appDns);
    }

    final void showDeviceDns(String dns) {

        this.deviceDns = dns;
        deviceDnsText.setText("Cube: " + dns);
    }

    /**
     * Maps the (device, app) pair to a case index and checks that button. Any unrecognised pair,
     * including a null side, unchecks every button and sets -1.
     */
    final void updateRadioGroup(String deviceDns, String appDns) {

        NdLog.logDebug(tag, "updateRadioGroup():" + deviceDns + " / " + appDns);
        // Example: device "newsignaling.cloud.example" with app "signaling.cloud.example" fails
        // the first two tests, matches the third, sets selectedCase to 2 and checks rbDnsCase2.
        if ("signaling.cloud.example".equals(deviceDns) && "signaling.cloud.example".equals(appDns)) {

            selectedCase = 0;
            rbDnsDefault.setChecked(true);

        } else if ("signaling.cloud.example".equals(deviceDns) && "newsignaling.cloud.example".equals(appDns)) {

            selectedCase = 1;
            rbDnsCase1.setChecked(true);

        } else if ("newsignaling.cloud.example".equals(deviceDns) && "signaling.cloud.example".equals(appDns)) {

            selectedCase = 2;
            rbDnsCase2.setChecked(true);

        } else if ("signaling.cloud.example".equals(deviceDns) && "signaling.cloud.example".equals(appDns)) {

            selectedCase = 3;
            rbDnsCase3.setChecked(true);

        } else if ("newsignaling.cloud.example".equals(deviceDns) && "newsignaling.cloud.example".equals(appDns)) {

            selectedCase = 4;
            rbDnsCase4.setChecked(true);

        } else {

            // Each button is unchecked on its own, so no stale check is left when the pair is
            // unrecognised.
            selectedCase = -1;
            rbDnsDefault.setChecked(false);
            rbDnsCase1.setChecked(false);
            rbDnsCase2.setChecked(false);
            rbDnsCase3.setChecked(false);
            rbDnsCase4.setChecked(false);
        }
    }

    protected void onSelectionCleared() {
        // On LAN, the device address and port come from the stored device info, and the user
        // connection uses the same address on port 8883. Otherwise the device is reached through
        // the cloud tunnel to its port 80.
        if (DeviceManager.associatedList.get(selectedDevice).device.isLocalReachable()) {

            // Process binding happens before the device and user addresses are set, and only when
            // DeviceUtil reports it is needed.
            if (DeviceUtil.isWifiBindingNeeded()) ConnectivityUtil.bindProcessToWifi(context);

            setDeviceInfo(DeviceManager.associatedList.get(selectedDevice).device.ip, String.valueOf(DeviceManager.associatedList.get(selectedDevice).device.port));
            // The user connection reuses the device's LAN address but with the fixed port 8883
            // instead of the stored device port.
            setUserInfo(DeviceManager.associatedList.get(selectedDevice).device.ip, String.valueOf(8883));

            // A Handler created without a Looper uses the current thread's; onCreate runs on the
            // main thread, so the runnable runs there after 500 ms.
            final Handler handler = new Handler();
            handler.postDelayed(new DnsRefreshRunnable(this), 500);

        } else {

            // remoteFlagValue is inherited from PixiRemoteActivity and selects how the remote
            // connection is made.
            connectRemote(remoteFlagValue);
        }
    }

    @Override
    protected void onConnectionReady() {

        NdLog.logDebug(tag, "onConnectionEstablished()");

        // The device's current host is fetched only after the base class reports the connection
        // ready, so the task has a live link to use.
        new GetSignalingDnsTask(this).execute();
    }

    @Override
    protected void onConnectionLost() {

    }

    @Override
    protected void onConnectionError() {

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        // Without the device's host the current pair is unknown, so a checked change is ignored
        // rather than sending a pair.
        if (deviceDns == null) return;

        // Each case sends the device host first and the app host second.
        switch (i) {

            case R.id.rb_dns_default:

                new SignalingDnsTask(this).execute("signaling.cloud.example", "signaling.cloud.example");
                break;

            case R.id.rb_dns_case1:

                new SignalingDnsTask(this).execute("signaling.cloud.example", "newsignaling.cloud.example");
                break;

            case R.id.rb_dns_case2:

                new SignalingDnsTask(this).execute("newsignaling.cloud.example", "signaling.cloud.example");
                break;

            case R.id.rb_dns_case3:

                new SignalingDnsTask(this).execute("signaling.cloud.example", "signaling.cloud.example");
                break;

            case R.id.rb_dns_case4:

                new SignalingDnsTask(this).execute("newsignaling.cloud.example", "newsignaling.cloud.example");
                break;
        }
    }

    @Override
    public void onClick(View view) {

        // Example: with selectedCase 2, tapping case2 sends nothing, while tapping case4 sends the
        // newsignaling host for both device and app.
        switch (view.getId()) {

            case R.id.rb_dns_default:

                if (selectedCase != 0) {

                    new SignalingDnsTask(this).execute("signaling.cloud.example", "signaling.cloud.example");
                }
                break;

            case R.id.rb_dns_case1:

                if (selectedCase != 1) {

                    new SignalingDnsTask(this).execute("signaling.cloud.example", "newsignaling.cloud.example");
                }
                break;

            case R.id.rb_dns_case2:

                if (selectedCase != 2) {

                    new SignalingDnsTask(this).execute("newsignaling.cloud.example", "signaling.cloud.example");
                }
                break;

            case R.id.rb_dns_case3:

                if (selectedCase != 3) {

                    new SignalingDnsTask(this).execute("signaling.cloud.example", "signaling.cloud.example");
                }
                break;

            case R.id.rb_dns_case4:

                if (selectedCase != 4) {

                    new SignalingDnsTask(this).execute("newsignaling.cloud.example", "newsignaling.cloud.example");
                }
                break;
        }
    }
}
