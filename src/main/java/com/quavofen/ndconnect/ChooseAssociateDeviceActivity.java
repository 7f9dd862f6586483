/*
 * Lists associated devices whose capability flags overlap the requested capability. When the user
 * picks one, it records two association events linking the source device to the picked device and
 * returns RESULT_OK. The source uuid, type and capability come from intent extras.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavofen.ndconnect.database.AssociateDbHelper;
import com.quavofen.ndconnect.provider.StorageClass;

import java.util.ArrayList;

public class ChooseAssociateDeviceActivity extends ListActivity {
	
	private Context context;
	
	private ListView listView;
	private DeviceManager deviceManager;
	
	/**
	 * The defaults have every bit except the sign bit set.
	 */
	private long type = Long.MAX_VALUE;
	/**
	 * With the default capability, any device with a flag in the low 63 bits matches.
	 */
	private long capability = Long.MAX_VALUE;
	
	private ArrayList<StorageClass> devices = new ArrayList<StorageClass>();
	private ImageView backButton;
	private DeviceListAdapter adapter = null;
	private String srcDevice = null;
	private AssociateDbHelper database = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_choose_associate_device);
		context = this;
		deviceManager = DeviceManager.getInstance(context);
		database = AssociateDbHelper.getInstance(context);
		// Collect input params
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			srcDevice = bundle.getString("src_device", null);
			type = bundle.getLong("type", Long.MAX_VALUE);
			capability = bundle.getLong("capability", Long.MAX_VALUE);
		}

		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new CloseActivityListener(this));
		
		listView = getListView();
		
		// Without a src_device extra, the list stays empty and no adapter is set.
		if(srcDevice!=null){
			for(AssociatedClass ac:DeviceManager.associatedList){
				// Only devices with the capability asked for (a camera, from ChoosePixiActivity) are
				// offered.
				if((ac.device.capabilityFlag & capability) != 0){
					devices.add(ac.device);
				}
			}
			updateList();
		}


	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes devices, the same list the adapter shows.
		String destDevice = devices.get(position).uuid;
		// event type 22
		ContentValues valuesToUsageEvent = new ContentValues();
		valuesToUsageEvent.put("uuid", srcDevice);
		valuesToUsageEvent.put("associated_device", destDevice);
		valuesToUsageEvent.put("event_type", "22");
		valuesToUsageEvent.put("action_type", Long.valueOf(2L));
		// Both events carry the same uuid pair and action_type 2. They differ only in event_type.
		database.addOrUpdateAssociatedEvent(valuesToUsageEvent);
		
		// event type 25
		ContentValues valuesToEvent = new ContentValues();
		valuesToEvent.put("uuid", srcDevice);
		valuesToEvent.put("associated_device", destDevice);
		valuesToEvent.put("event_type", "25");
		valuesToEvent.put("action_type", Long.valueOf(2L));
		database.addOrUpdateAssociatedEvent(valuesToEvent);
		
		setResult(Activity.RESULT_OK);
		finish();
		super.onListItemClick(l, v, position, id);
	}
	
	

	/**
	 * The first call creates and sets the adapter. Later calls only refresh it, with fast scroll
	 * turned off during the refresh.
	 */
	private void updateList() {
		if (adapter != null) {
			listView.setFastScrollEnabled(false);
			adapter.notifyDataSetChanged();
			listView.setFastScrollEnabled(true);
		} else {
			adapter = new DeviceListAdapter(this, context, devices);
			setListAdapter(adapter);
		}
	}
}
