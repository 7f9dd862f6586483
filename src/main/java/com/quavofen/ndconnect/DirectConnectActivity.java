/*
 * Picks the description text from the BLE state once, in onCreate, and wires three text views to
 * the three methods at the end of the class through listener objects built with this activity.
 * Registration on the default EventBus lasts from onCreate to onDestroy, so a FinishEvent can
 * close the screen even while a screen it opened sits on top.
 */
package com.quavofen.ndconnect;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.NdLog;

/**
 * Shown when BLE cannot be used. It leads to the phone Wi-Fi settings, device choice or a guide,
 * and closes when a FinishEvent arrives.
 */
public class DirectConnectActivity extends Activity {
    private TextView descText;
    private TextView wifiSettingsText;
    private TextView nextText;
    private TextView guideText;

    private Context context;

    /**
     * EventBus finds handlers by the method name onEvent and the event type, so this signature
     * must stay.
     */
    public void onEvent(FinishEvent event) {
        NdLog.logDebug("DirectConnectActivity", "finish()");
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_connect);

        context = this;

        descText = (TextView)findViewById(R.id.textview_direct_connect_desc);

        // When BLE is supported and the adapter is on, or no adapter is returned, the description
        // keeps its text from the layout.
        if (BluetoothUtil.isBleSupported(context)) {
            BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(context);
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                descText.setText(getString(R.string.ble_not_enabled));
            }
        } else {
            descText.setText(getString(R.string.ble_not_supported));
        }

        wifiSettingsText = (TextView)findViewById(R.id.textview_phone_wifi_settings);
        wifiSettingsText.setOnClickListener(new DirectConnectBackClickListener(this));

        nextText = (TextView)findViewById(R.id.textview_next);
        nextText.setOnClickListener(new DirectConnectSecondClickListener(this));

        guideText = (TextView)findViewById(R.id.textview_guide);
        guideText.setOnClickListener(new DirectConnectThirdClickListener(this));
        guideText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    final void openWifiSettings() {
        // Opens the system Wi-Fi settings screen; this activity stays on the back stack.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    final void openChooseDevice() {
        Intent intent = new Intent(this, ChooseDeviceActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * The dialog reports back through DirectConnectResultCallback; the tag names the fragment in
     * the fragment manager.
     */
    final void showGuide() {
        DirectLinkGuideDialog dialog = new DirectLinkGuideDialog();
        dialog.setListener(new DirectConnectResultCallback(this));
        dialog.show(getFragmentManager(), "DIRECT_LINK_GUIDE");
    }

}
