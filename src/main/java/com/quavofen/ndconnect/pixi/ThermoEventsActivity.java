/*
 * Shows the event list for one accessory, given by the uuid extra, under an action bar with back
 * and menu buttons. onCreate finds the accessory, then its host device in
 * DeviceManager.associatedList. It stores the host's index and uuid in the inherited
 * selectedDevice and deviceUuid fields and shows a ThermoEventsFragment for that pair. The menu
 * button opens a popup whose items go to DeleteMenuListener, and stopStatusTimer reloads the
 * fragment's events. The three connection callbacks do nothing here.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.AssociatedClass;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.Accessory;

public class ThermoEventsActivity extends BaseMqttActivity implements EventsHost {

    private AccessoryDeviceManager accessoryManager;
    private DeviceManager deviceManager;

    private String uuid;

    ThermoEventsFragment eventListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        setContentView(R.layout.activity_event_list);

        accessoryManager = AccessoryDeviceManager.getInstance(this);
        deviceManager = DeviceManager.getInstance(this);
        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            this.uuid = extras.getString("uuid", "");

            int serviceIndex = accessoryManager.indexOfDevice(this.uuid);
            // If either lookup returns -1, no fragment is added and eventListFragment stays null,
            // but stopStatusTimer needs it to be set.
            if (serviceIndex != -1) {
                Accessory accessory = AccessoryDeviceManager.devices.get(serviceIndex);
                int groupIndex = deviceManager.indexOfDevice(accessory.hostUuid);
                if (groupIndex != -1) {
                    this.selectedDevice = groupIndex;
                    AssociatedClass ac = DeviceManager.associatedList.get(this.selectedDevice);
                    this.deviceUuid = ac.device.uuid;

                    eventListFragment = ThermoEventsFragment.newInstance(uuid, deviceUuid);
                    getFragmentManager().beginTransaction().replace(R.id.event_list_container, eventListFragment).commit();
                }
            }
        }

        // The action bar is set up whether or not the lookups succeeded.
        ActionBar localActionBar = getActionBar();
        localActionBar.setDisplayShowHomeEnabled(false);
        localActionBar.setDisplayShowCustomEnabled(true);
        localActionBar.setDisplayShowTitleEnabled(false);
        localActionBar.setCustomView(R.layout.custom_actionbar2);

        View localView = localActionBar.getCustomView();
        ImageView imgClose = (ImageView) localView.findViewById(R.id.imageview_back);
        imgClose.setOnClickListener(new CloseClickListener(this));

        TextView titleView = (TextView) localView.findViewById(R.id.textview_title);
        titleView.setText(getString(R.string.events));

        ImageView imgAction = (ImageView) localView.findViewById(R.id.imageview_menu);
        imgAction.setOnClickListener(new ThermoEventsMenuClickListener(this));
        imgAction.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onConnectionReady() {
    }

    @Override
    protected void onConnectionError() {
    }

    @Override
    protected void onConnectionLost() {
    }

    protected void showMenu() {
        ActionBar actionBar = this.getActionBar();
        View customView = actionBar.getCustomView();

        ImageView imgView = (ImageView) customView.findViewById(R.id.imageview_menu);
        // The popup is anchored to the menu icon in the custom action bar view that onCreate
        // installs, so showMenu must run after onCreate.
        PopupMenu popup = new PopupMenu(this, imgView);
        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(R.menu.menu_event_list, popup.getMenu());
        popup.setOnMenuItemClickListener(new DeleteMenuListener(this));
        popup.show();
    }

    @Override
    public void stopStatusTimer() {

        // The events are reloaded through the fragment created in onCreate.
        eventListFragment.reloadEvents();
    }
}
