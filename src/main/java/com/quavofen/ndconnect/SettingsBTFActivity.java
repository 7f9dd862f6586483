/*
 * Asks for the admin password of a device and passes it to BackToFactoryTask. The storage, ip and
 * port extras from the launching intent are kept in fields. The shared CentralServiceDiscovery
 * runs only while the screen is in the foreground.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.NetworkClient;

public class SettingsBTFActivity extends Activity {

	/* The context of the activity */
	Context context;

	/* Settings and store */
	NetworkClient settingsStore;
	StorageClass storage;
	String ipAddress;
	String portNumber;

	private CentralServiceDiscovery settingsObserver;
	DeviceManager plugManager;

	private ImageView backButton;
	private TextView doneButton;

	EditText adminPasswordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_btf);

		// get the context
		context = this;

		plugManager = DeviceManager.getInstance(context);

		// Settings and store
		settingsStore = new NetworkClient(context);
		settingsObserver = CentralServiceDiscovery.getInstance(context);

		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new BtfFinishClickListener(this));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With no extras these fields stay null.
			storage = extras.getParcelable("storage");
			ipAddress = extras.getString("ip");
			portNumber = extras.getString("port");
		}

		adminPasswordField = (EditText) findViewById(R.id.edittext_admin_password);
		
		doneButton = (TextView) findViewById(R.id.textview_done);
		doneButton.setOnClickListener(new BtfPasswordSubmitListener(this));
	}

	@Override
	protected void onResume() {
		// Discovery starts before the observer registers, and onPause undoes the two in reverse
		// order.
		settingsObserver.startDiscovery();
		settingsObserver.register();
		super.onResume();
	}

	@Override
	protected void onPause() {
		settingsObserver.unregister();
		settingsObserver.stopDiscovery();
		super.onPause();
	}
	
	final void verifyAdminPassword(String password) {
		// execute() with no executor runs the task on AsyncTask's default serial executor, so it
		// waits behind other tasks started the same way.
		new BackToFactoryTask(this).execute(password);
	}
}
