/*
 * Lists the associated devices with, under each hub, its opted-in accessories and its pairable
 * unconnected accessories, and hands the picked row back to the caller through setResult. While
 * resumed it runs service discovery and listens on the default EventBus. It also attaches
 * statusListener to each MQTT-enabled hub connection, then subscribes to or connects that
 * connection; onPause undoes each of these steps. An accessory's services reply arrives as a
 * DeviceDataEvent, which, while deviceWaitDialog tracks that accessory, stores it through
 * deviceManager, subscribes its MQTT topics and starts SubscribeIntentService. That service's
 * answer comes back as a SubscribeEvent, which updates the stored opt-in and characteristic flags
 * and posts a result message to handler.
 */
package com.quavofen.ndconnect;

import de.greenrobot.event.EventBus;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.gcm.SubscribeEvent;
import com.quavofen.ndconnect.gcm.SubscribeIntentService;
import com.quavofen.ndconnect.mqttclient.DeviceAddedEvent;
import com.quavofen.ndconnect.mqttclient.DeviceDataEvent;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.pixi.AccessoryEventManager;
import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.NdLog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttException;

public class DeviceListActivity extends ListActivity {
    private ImageView backButton;
    private ImageView addButton;

    private RelativeLayout bottomAccessoryLayout;

    private Animation pushUpIn, pushUpOut;

    /**
     * Request code for ChooseNewDeviceTypeActivity; onActivityResult acts only on results that
     * carry this code.
     */
    protected final int requestAddDevice = 100;
    protected final int requestCodeAlt = 101;
    /**
     * msgOne is the what of every message the event handlers post to handler; arg1 then holds
     * msgOptIn, msgOptOut or msgError. An opt-out message carries the accessory uuid in obj, and
     * an error message carries the text to show.
     */
    private final int msgOne = 1;
    private final int msgOptIn = 11;
    private final int msgOptOut = 12;
    private final int msgError = 13;
    /**
     * Shared instance; onResume starts and registers it, and onPause unregisters and stops it.
     */
    private CentralServiceDiscovery discovery;

    /*
     * Data
     */
    private ConnectionStatusListener statusListener = new ConnectionStatusListener(this);
    RemoteConnectionManager remoteManager;
    MqttClientManager mqttClientManager;

    NotificationDbHelper notificationDbHelper;

    Map<String, List<Accessory>> pendingRemovals = new HashMap<String, List<Accessory>>();
    /**
     * Null until the first refreshAdapter, which creates it and attaches it to the list; later
     * refreshes only notify it.
     */
    DeviceItemAdapter adapter = null;
    /**
     * The adapter is built on this very list, so buildItems clears and refills it in place rather
     * than replacing it.
     */
    List<DeviceItem> items = new LinkedList<DeviceItem>();

    DeviceManager deviceManager;
    AccessoryDeviceManager accessoryManager;
    /** The same store, under the name the list's handler uses. */
    AccessoryDeviceManager accessoryStore;

    AccessoryEventManager accessoryEventManager;

    SwipeMenuListView swipeListView;

    Context context;

    /**
     * May be null; the event handlers use it only after checking that it is non-null and that it
     * matches the event's uuid.
     */
    DeviceWaitDialog deviceWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // The singletons below are all fetched with this activity as their context.
        context = this;

        discovery = CentralServiceDiscovery.getInstance(context);

        deviceManager = DeviceManager.getInstance(context);
        accessoryManager = AccessoryDeviceManager.getInstance(context);
        accessoryStore = accessoryManager;
        accessoryEventManager = AccessoryEventManager.getInstance(context);

        notificationDbHelper = NotificationDbHelper.getInstance(context);

        remoteManager = RemoteConnectionManager.getInstance(context);
        mqttClientManager = MqttClientManager.getInstance(context);

        // Back button
        backButton = (ImageView) findViewById(R.id.imageview_back);
        backButton.setOnClickListener(new DeviceListCloseClickListener(this));

        // Add button
        addButton = (ImageView) findViewById(R.id.imageview_add);
        addButton.setOnClickListener(new RefreshClickListener(this));

        bottomAccessoryLayout = (RelativeLayout)findViewById(R.id.rl_bottom_accessory_notification);
        bottomAccessoryLayout.setOnClickListener(new ScanClickListener(this));

        pushUpIn = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
        pushUpOut = AnimationUtils.loadAnimation(context, R.anim.push_up_out);

        // The layout's list view must be a SwipeMenuListView, or this cast throws
        // ClassCastException.
        swipeListView = (SwipeMenuListView) getListView();
        setupSwipeMenu();

        // Builds the first list; later changes go through refreshAdapter or the adapter's notify
        // call.
        refreshAdapter();
    }

    /**
     * Registers on the EventBus before subscribeAll starts MQTT work, so the replies it triggers
     * can reach the onEvent methods here.
     */
    @Override
    protected void onResume() {
        discovery.startDiscovery();
        discovery.register();
        EventBus.getDefault().register(this);
        subscribeAll();
        super.onResume();
    }

    /**
     * Undoes onResume: discovery, the EventBus registration and the connection listeners, so a
     * paused activity gets no events.
     */
    @Override
    protected void onPause() {
        discovery.unregister();
        discovery.stopDiscovery();
        EventBus.getDefault().unregister(this);
        // Detaches statusListener, which subscribeAll attaches in onResume.
        unsubscribeAll();
        super.onPause();
    }

    /**
     * selectItem may finish the activity when the row is enabled.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        selectItem(position);
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Only an OK result for requestAddDevice is handled; DEVICE_TYPE defaults to 0, and only the
     * value 7 leads on to openBleFlow, while any other value does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestAddDevice == requestCode && RESULT_OK == resultCode) {
            switch(data.getIntExtra("DEVICE_TYPE", 0)) {
            case 7:
                openBleFlow();
                break;
            default:
                break;
            }
        }
    }

    /**
     * EventBus may deliver this on the posting thread, so the work is handed to the UI thread
     * through runOnUiThread.
     */
    public void onEvent(DeviceAddedEvent event) {
        runOnUiThread(new RemovedAccessoriesTask(this, event));
    }

    /**
     * Dismisses the wait dialog if it tracks this thing, then, for an accessory known to
     * accessoryManager, stores the result; an unknown uuid gets nothing beyond the dismissal.
     */
    public void onEvent(SubscribeEvent event) {
        Log.d("DeviceListActivity", "SubscribeIntentService::onEvent(): " + event.action + " / " + event.success);

        String action = event.action;
        String thingUuid = event.thingUuid;
        String[] eventTypes = event.eventTypes;

        if (deviceWaitDialog != null && deviceWaitDialog.matches(thingUuid)) {
            deviceWaitDialog.dismiss();
        }

        int index = accessoryManager.indexOfDevice(thingUuid);
        if (index != -1) {
            // The index from accessoryManager is used directly in the static
            // AccessoryDeviceManager.devices list.
            Accessory accessory = AccessoryDeviceManager.devices.get(index);
            if (event.success) {
                // "unmute" counts as opting in; any other action, such as "mute", counts as opting
                // out.
                boolean isInAction = action.equals("unmute");
                for (String eventType : eventTypes) {
                    for (ServerEndpoint characteristic : accessory.characteristics) {
                        // Matched case-insensitively, so an event type such as "FF01|25" matches a
                        // characteristic of type "25". The break stops at the first match, so each
                        // event type updates at most one characteristic.
                        if (eventType.equalsIgnoreCase("ff01" +"|"+ characteristic.type)) {
                            NdLog.logDebug("Debug", "ff01" + "|" + characteristic.type + ": " + isInAction);
                            ContentValues characteristicValues = new ContentValues();
                            characteristicValues.put("uuid", characteristic.uuid);
                            characteristicValues.put("service_type", characteristic.serviceType);
                            characteristicValues.put("type", characteristic.type);
                            characteristicValues.put("enabled", isInAction);
                            deviceManager.addOrUpdateCharacteristic(characteristicValues);

                            // Keeps the in-memory characteristic in step with the row just
                            // written.
                            characteristic.enabled = isInAction;
                            break;
                        }
                    }
                }

                if (isInAction) {
                    accessory.optIn = true;

                    ContentValues accessoryValues = new ContentValues();
                    accessoryValues.put("uuid", accessory.uuid);
                    accessoryValues.put("opt_in", true);
                    deviceManager.addOrUpdateAccessory(accessoryValues);

                    // The device cache is updated after the accessory row, so both carry the same
                    // opt-in state.
                    deviceManager.updateDeviceCache(accessory.uuid, true);

                    Message msg = handler.obtainMessage(msgOne, msgOptIn, 0);
                    handler.sendMessage(msg);
                } else {
                    accessory.optIn = false;

                    ContentValues accessoryValues = new ContentValues();
                    accessoryValues.put("uuid", accessory.uuid);
                    accessoryValues.put("opt_in", false);
                    deviceManager.addOrUpdateAccessory(accessoryValues);

                    deviceManager.updateDeviceCache(accessory.uuid, false);

                    Message msg = handler.obtainMessage(msgOne, msgOptOut, 0);
                    // The uuid goes along so the handler can tell which accessory was opted out.
                    msg.obj = accessory.uuid;
                    handler.sendMessage(msg);
                }
            } else {
                // On failure, no stored or in-memory state changes; only the error text is posted.
                Message msg = handler.obtainMessage(msgOne, msgError, 0);
                msg.obj = getString(R.string.activate_pns_failed);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Acts only when the wait dialog tracks this accessory; replies for any other uuid are logged
     * and dropped.
     */
    public void onEvent(DeviceDataEvent event) {
        NdLog.logDebug("DeviceListActivity", "onEvent(ObjectServices):" +event.services.uuid+ ", " + event.services.model);

        if (deviceWaitDialog != null && deviceWaitDialog.matches(event.services.uuid)) {
            // +++ Update services to database
            ContentValues accessoryValues = new ContentValues();
            accessoryValues.put("uuid", event.services.uuid);
            accessoryValues.put("name", event.services.name);
            accessoryValues.put("device_type", event.deviceType);
            accessoryValues.put("capability_flag", event.capabilityFlag);
            accessoryValues.put("host_uuid", event.services.hostUuid);
            accessoryValues.put("manufacturer", event.services.manufacturer);
            accessoryValues.put("model", event.services.model);
            accessoryValues.put("serial_num", event.services.serialNumber);
            accessoryValues.put("fw_revision", event.services.firmwareRevision);
            accessoryValues.put("hw_revision", event.services.hardwareRevision);
            accessoryValues.put("sw_revision", event.services.softwareRevision);
            accessoryValues.put("identify", event.services.identify);
            // An accessory stored from its services reply is always marked opted in.
            accessoryValues.put("opt_in", true);
            deviceManager.addOrUpdateAccessory(accessoryValues);

            for (ServerEndpoint characteristic: event.services.characteristics) {
                NdLog.logDebug("DeviceListActivity", "onEvent(): characteristic:" + characteristic.serviceType + "|" + characteristic.type);

                // Characteristics of these six types are stored enabled and all others disabled.
                boolean isInAction =
                        characteristic.type.equals("23") ||
                        characteristic.type.equals("22") ||
                        characteristic.type.equals("25") ||
                        characteristic.type.equals("11") ||
                        characteristic.type.equals("10") ||
                        characteristic.type.equals("68");

                ContentValues characteristicValues = new ContentValues();
                characteristicValues.put("uuid", characteristic.uuid);
                characteristicValues.put("service_type", characteristic.serviceType);
                characteristicValues.put("type", characteristic.type);
                characteristicValues.put("iid", characteristic.iid);
                characteristicValues.put("enabled", isInAction);
                characteristicValues.put("value", characteristic.value);
                deviceManager.addOrUpdateCharacteristic(characteristicValues);
            }

            deviceManager.updateDeviceCache(event.services.uuid, true);

            // Links the accessory to its host through two stored event rows.
            saveAssociation(event.services.uuid, event.services.hostUuid);

            adapter.notifyDataSetChanged();

            // Returns quietly unless the accessory's connection is live and its model is one of
            // the two handled.
            updateSubscription(event, true);

            // When the model is handled, the service was started, so the dialog is shown again
            // with a 1000 ms wait and then closed by the SubscribeEvent. Otherwise no subscription
            // is sent, so the dialog is dismissed and an opt-in message is posted at once.
            if (subscribeAccessory(event, true)) {
                // Wait for OK
                deviceWaitDialog.show(event.services.uuid, 1000L, getString(R.string.accessory_option_in),
                        getString(R.string.activate_pns_failed));
            } else {
                deviceWaitDialog.dismiss();
                Message msg = handler.obtainMessage(msgOne, msgOptIn, 0);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * +++ UI +++
     */
    final void refreshAdapter() {
        buildItems();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new DeviceItemAdapter(this, context, items);
            setListAdapter(adapter);
        }
    }

    private final int codeA = 31;
    private final int codeB = 32;

    private final int whatOne = 1;
    private final int whatTwo = 2;

    /**
     * Target of the msgOne messages posted by the event handlers; it is built with this activity.
     */
    Handler handler = new DeviceListHandler(this);

    /**
     * Fills items in this order: each device, then, for a hub only, its opted-in accessories
     * followed by its pairable unconnected accessories. For example, a hub with one opted-in
     * accessory, one opted-out accessory and one pairable unconnected accessory gives three rows.
     * The fourth constructor argument is the hub uuid, which a top-level device row also uses for
     * itself.
     */
    private void buildItems() {
        items.clear();
        for (AssociatedClass deviceService : deviceManager.getDevices()) {
            DeviceItem deviceItem = new DeviceItem(this,
                    deviceService.device.uuid,
                    deviceService.device.name,
                    deviceService.device.uuid,
                    deviceService.device.deviceType);
            items.add(deviceItem);

            if (deviceService.device.isHub()) {
                for (Accessory accessory : AccessoryDeviceManager.getInstance(context).getDevicesByType(deviceService.device.uuid)) {
                    if (accessory.optIn) {
                        DeviceItem accessoryItem = new DeviceItem(this,
                                accessory.uuid,
                                accessory.name,
                                deviceService.device.uuid,
                                accessory.deviceType);
                        items.add(accessoryItem);
                    }
                }

                // May return null, which is treated as no unconnected accessories.
                List<AccessorySpec> accessories = AccessoryDeviceManager.getInstance(context).getUnconnectedAccessories(deviceService.device.uuid);
                if (accessories != null) {
                    for (AccessorySpec accessory : accessories) {
                        if (accessory.pairable) {
                            DeviceItem accessoryItem = new DeviceItem(this,
                                    accessory.uuid,
                                    accessory.name,
                                    deviceService.device.uuid,
                                    3);
                            items.add(accessoryItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Disabled rows are ignored. A uuid found among deviceManager's devices is returned as an
     * "index" extra; any other uuid is returned as a "uuid" extra. Both cases finish with
     * RESULT_OK.
     */
    private void selectItem(int position) {
        if (items.get(position).isEnabled()) {
            String deviceUuid = items.get(position).address;
            int index = deviceManager.indexOfDevice(deviceUuid);
            if (index != -1) {
                Intent intent = new Intent();
                intent.putExtra("index", index);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("uuid", deviceUuid);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Called with the accessory uuid and its host uuid; writes one row for event type "22" and one
     * for "25", each with action type 2.
     */
    private void saveAssociation(String uName, String uUuid) {
        ContentValues associationValues = new ContentValues();
        associationValues.put("uuid", uName);
        associationValues.put("associated_device", uUuid);
        associationValues.put("event_type", "22");
        associationValues.put("action_type", 2L);
        deviceManager.addOrUpdateAssociatedEvent(associationValues);

        associationValues = new ContentValues();
        associationValues.put("uuid", uName);
        associationValues.put("associated_device", uUuid);
        associationValues.put("event_type", "25");
        associationValues.put("action_type", 2L);
        deviceManager.addOrUpdateAssociatedEvent(associationValues);
    }

    private void setupSwipeMenu() {
        // create a MenuCreator
        DeviceSwipeMenuCreator creator = new DeviceSwipeMenuCreator(this);

        // set creator
        swipeListView.setMenuCreator(creator);

        // listener item click event
        swipeListView.setOnMenuItemClickListener(new SwipeMenuItemClickListener(this));

        // set OnItemLongClickListener
        swipeListView.setOnItemLongClickListener(new DeviceLongClickListener(this));
    }

    /**
     * Converts density-independent pixels with the display metrics and truncates. For example, at
     * density 1.5, 15 dp becomes 22.5 and then 22.
     */
    final int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * +++ Navigation +++
     */
    final void openNewDeviceType() {
        Intent intent = new Intent(this, ChooseNewDeviceTypeActivity.class);
        startActivityForResult(intent, requestAddDevice);
    }

    /**
     * With BLE supported and an adapter that is off, the user goes to the Bluetooth switch screen.
     * With BLE on, or no adapter returned, the user goes to device choice. Without BLE support,
     * the user goes to DirectConnectActivity.
     */
    private void openBleFlow() {
        if (BluetoothUtil.isBleSupported(context)) {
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
     * The storage extra is added only when a StorageClass is given. overridePendingTransition(0,
     * 0) turns off the transition animation.
     */
    private void openBluetoothSwitch(StorageClass storageClass) {
        Intent intent = new Intent(this, BluetoothSwitchActivity.class);

        if (storageClass != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("storage", storageClass);
            intent.putExtras(bundle);
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void openChooseDevice() {
        Intent intent = new Intent(this, ChooseDeviceActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void openDirectConnect() {
        Intent intent = new Intent(this, DirectConnectActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    final void openChoosePixi() {
        Intent intent = new Intent(this, ChoosePixiActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * +++ MQTT +++
     */
    private void updateSubscription(DeviceDataEvent event, boolean isInAction) {
        String deviceUuid = event.services.uuid;
        MqttConnection mqttConnection = mqttClientManager.findConnection(event.services.connectionId);
        if (mqttConnection == null || !mqttConnection.isConnected()) {
            return;
        }

        String[] topics = null;
        if (event.services.model.equals("Pixi-G")) {
            topics = new String[] {
                    deviceUuid + "/" + event.services.findIid("ff01", "22"),
                    deviceUuid + "/" + event.services.findIid("ff01", "25"),
            };
        } else if (event.services.model.equals("Pixi-HT")) {
            topics = new String[] {
                    deviceUuid + "/" + event.services.findIid("ff01", "25"),
            };
        } else {
            return;
        }

        try {
            if (isInAction) {
                mqttClientManager.subscribe(mqttConnection, topics);
            } else {
                mqttClientManager.unsubscribe(mqttConnection, topics);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false without starting the service when the model is not one of the two handled. The
     * event types are upper case, and onEvent(SubscribeEvent) compares them case-insensitively.
     * The service's answer arrives as a SubscribeEvent.
     */
    private boolean subscribeAccessory(DeviceDataEvent event, boolean isInAction) {
        String deviceUuid = event.services.uuid;

        Intent intent = new Intent(this, SubscribeIntentService.class);

        if (isInAction) {
            intent.putExtra("action", "unmute");
        } else {
            intent.putExtra("action", "mute");
        }

        String[] eventTypes = null;
        if (event.services.model.equals("Pixi-G")) {
            eventTypes = new String[] {
                    "FF01|22",
                    "FF01|25",
            };
        } else if (event.services.model.equals("Pixi-HT")) {
            eventTypes = new String[] {
                    "FF01|25",
                    "FF01|10",
                    "FF01|11",
            };
        } else {
            return false;
        }
        intent.putExtra("receiver_uuid", NextDriveApplication.receiverUuid);
        intent.putExtra("thing_uuid", deviceUuid);
        intent.putExtra("thing_event_type", eventTypes);

        startService(intent);
        return true;
    }

    /**
     * Like subscribeAccessory, but the caller supplies the event types, so there is no model
     * check; the answer again arrives as a SubscribeEvent.
     */
    final void subscribeThing(String deviceUuid, boolean isInAction, String[] eventTypes) {
        Intent intent = new Intent(this, SubscribeIntentService.class);

        if (isInAction) {
            intent.putExtra("action", "unmute");
        } else {
            intent.putExtra("action", "mute");
        }
        intent.putExtra("receiver_uuid", NextDriveApplication.receiverUuid);
        intent.putExtra("thing_uuid", deviceUuid);
        intent.putExtra("thing_event_type", eventTypes);

        startService(intent);
    }

    /**
     * Every hub with MQTT enabled gets statusListener. A connected hub is then subscribed to
     * "<hubUuid>/accessories". A hub that is not connected is only asked to connect with its auth
     * token, and no subscription is made for it in this call. Each exception is printed and the
     * loop goes on.
     */
    private void subscribeAll() {
        // Subscribe to all devices
        for (AssociatedClass associated : DeviceManager.associatedList) {
            if (associated.device.isHub() && associated.device.isMqttEnabled()) {
                MqttConnection mqttConnection = mqttClientManager.getConnection(associated.device.uuid, associated.device.ip, true);

                mqttConnection.addListener(statusListener);
                if (mqttConnection.isConnected()) {
                    String[] topics = new String[] {
                            associated.device.uuid + "/accessories",
                    };
                    try {
                        mqttClientManager.subscribe(mqttConnection, topics);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        mqttClientManager.connect(mqttConnection, NextDriveApplication.receiverUuid, associated.authToken);
                    } catch (KeyManagementException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Asks the hub behind the connection under key for the accessory's services. The reply comes
     * back as a DeviceDataEvent, which stores the accessory while the wait dialog tracks it.
     */
    final void pairAccessory(String key, String accessoryUuid) {
        String[] topics = new String[] {
                accessoryUuid + "/services",
        };
        // A failed subscribe is printed and swallowed; the caller gets no result.
        try {
            mqttClientManager.subscribeByKey(key, topics);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void subscribeServices(String connectionUuid, String hostUuid) {
        String[] topics = new String[] {
                hostUuid + "/services",
        };
        try {
            mqttClientManager.subscribeByUuid(connectionUuid, topics);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same filter as subscribeAll, so the same connections lose statusListener. Their
     * subscriptions and connections are left as they are.
     */
    private void unsubscribeAll() {
        for (AssociatedClass associated : DeviceManager.associatedList) {
            if (associated.device.isHub() && associated.device.isMqttEnabled()) {
                MqttConnection mqttConnection = mqttClientManager.getConnection(associated.device.uuid, associated.device.ip, true);
                mqttConnection.removeListener(statusListener);
            }
        }
    }
}
