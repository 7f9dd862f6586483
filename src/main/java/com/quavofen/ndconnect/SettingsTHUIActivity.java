/*
 * Lets the user set an update interval with a minute picker and a second picker. The storage, ip
 * and port extras are read in onCreate. Each onResume starts LoadIntervalTask to fetch the current
 * value. updateInterval converts the picked time to milliseconds, rejects values outside 10
 * seconds to 30 minutes, and passes valid ones to UploadIntervalTask.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NetworkClient;

public class SettingsTHUIActivity extends Activity {
	
	NetworkClient preferenceStore;
	NumberPicker minutePicker;
	NumberPicker secondPicker;
	Context context;
	StorageClass storage=null;
	String ipAddress=null,port=null;
	TextView updateView;
	
	private ImageView backButton;
	
	String extraValue=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_th_update_interval);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			storage = (StorageClass) bundle.getParcelable("storage");
			ipAddress = bundle.getString("ip");
			port = bundle.getString("port");
		}
		
		preferenceStore = new NetworkClient(this);

		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new ActivityFinishClickListener(this));

		
		
		updateView=(TextView) findViewById(R.id.textview_update);
		updateView.setOnClickListener(new SettingsApplyClickListener(this));
		
		minutePicker = (NumberPicker)findViewById(R.id.np_minute);
		secondPicker = (NumberPicker)findViewById(R.id.np_second);
		
		// The pickers allow up to 30:59, so updateInterval still has to check the upper bound.
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(30);
		minutePicker.setValue(0);
		
		secondPicker.setMinValue(0);
		secondPicker.setMaxValue(59);
		secondPicker.setValue(0);
		// The formatter is set only on the seconds picker.
		secondPicker.setFormatter(new IntervalNumberFormatter(this));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not just the first, so the value is reloaded each time the screen
		// comes back to the front.
		new LoadIntervalTask(this,this).execute();
	}
	
	final void updateInterval() {
		int minute=minutePicker.getValue();
		int second=secondPicker.getValue();
		
		// Converts the picked time to milliseconds; for example, 1 minute 30 seconds gives
		// (60+30)*1000 = 90000.
		int intervalTime=(minute*60+second)*1000;
		
		Log.d("Debug","updateInterval():"+minute+":"+second+" / "+intervalTime);
		
		// Allowed range: 10 seconds to 30 minutes
		if(intervalTime<(10*1000)||intervalTime>(30*60*1000)) {
			// For example, 0:09 gives 9000, below 10000, and is rejected. 30:00 gives 1800000 and
			// is allowed. 30:01 gives 1801000 and is rejected.
			DialogUtils.showMessage(SettingsTHUIActivity.this, "Error", "The interval value is out of range!", null);
			return;
		}
		// The task receives the interval in milliseconds, not seconds.
		new UploadIntervalTask(this,this).execute(intervalTime);
	}
		  
}
