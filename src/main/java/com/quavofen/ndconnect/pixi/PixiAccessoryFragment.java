/*
 * Shows one accessory from AccessoryDeviceManager.devices, chosen by the "index" argument,
 * together with the device linked to it by a type "22" association in AssociateDbHelper. onCreate
 * gets the database, onCreateView inflates the layout and wires the erase, back and add listeners,
 * and onResume calls refresh to fill in the names and toggle the add and erase controls. The
 * listeners read the package-private deviceInfo, associatedDevices and deviceDatabase fields and
 * call back into refresh and openDeviceChooser, so they act only after refresh has run.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.ChooseAssociateDeviceActivity;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.AssociateDbHelper;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.database.AssociatedEvent;

import java.util.List;

public class PixiAccessoryFragment extends Fragment {
    private final int index = 0;

    private TextView pixiNameView;
    private TextView plugNameView;
    private TextView eraseView;
    private ImageView backView;
    private ImageView addView;

    /**
     * Set by refresh and null before it; EraseClickListener and openDeviceChooser do nothing while
     * it is null.
     */
    Accessory deviceInfo = null;
    /**
     * Type "22" associations of the current accessory, read again on every refresh; only the first
     * entry is used.
     */
    List<AssociatedEvent> associatedDevices;

    AssociateDbHelper deviceDatabase = null;

    public static PixiAccessoryFragment newInstance(int index) {
        PixiAccessoryFragment f = new PixiAccessoryFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceDatabase = AssociateDbHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pixiAccessory = inflater.inflate(R.layout.fragment_accessory_base_on, container, false);

        pixiNameView = (TextView) pixiAccessory.findViewById(R.id.textview_pixi_name);
        plugNameView = (TextView) pixiAccessory.findViewById(R.id.textview_plug_name);

        eraseView = (TextView) pixiAccessory.findViewById(R.id.textview_erase);
        eraseView.setOnClickListener(new EraseClickListener(this));

        backView = (ImageView) pixiAccessory.findViewById(R.id.imageview_back);
        backView.setOnClickListener(new AccessoryBackClickListener(this));

        addView = (ImageView) pixiAccessory.findViewById(R.id.imageview_add);
        addView.setOnClickListener(new AddClickListener(this));

        return pixiAccessory;
    }

    @Override
    public void onResume() {
        refresh();
        super.onResume();
    }

    final void refresh() {
        // -1 means the argument is missing, and nothing is shown; any other value indexes
        // AccessoryDeviceManager.devices directly.
        int index = getArguments().getInt("index", -1);
        if (index != -1) {
            deviceInfo = AccessoryDeviceManager.devices.get(index);
            String name = deviceInfo.name;
            pixiNameView.setText(name);

            // With no association, the plug label falls back to "Camera" and only the add control
            // is visible.
            associatedDevices = deviceDatabase.getAssociatedEvents(deviceInfo.uuid, "22");
            if (associatedDevices.size() == 0) {
                plugNameView.setText("Camera");
                addView.setVisibility(View.VISIBLE);
                eraseView.setVisibility(View.INVISIBLE);
            }
            else {
                // The first association's device is looked up in DeviceManager; if it is not found
                // (-1), the plug label and the control visibility keep their previous state.
                int idx = DeviceManager.getInstance(getActivity()).indexOfDevice(associatedDevices.get(0).associatedDevice);
                if (idx != -1) {
                    String plug = DeviceManager.associatedList.get(idx).device.name;
                    plugNameView.setText(plug);
                    addView.setVisibility(View.GONE);
                    eraseView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    final void openDeviceChooser() {
        if (deviceInfo != null) {
            Intent intent = new Intent(getActivity(), ChooseAssociateDeviceActivity.class);
            Bundle args = new Bundle();
            args.putString("src_device", deviceInfo.uuid);
            // The chooser receives the accessory uuid as src_device and the capability value
            // 262144, with request code 0.
            args.putLong("capability", 262144L);
            intent.putExtras(args);
            startActivityForResult(intent, 0);
        }
    }
}
