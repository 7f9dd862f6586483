/*
 * Lets the user change either the admin or the guest password of a device, depending on the
 * "target" extra. onCreate reads storage, target, ip and port from the intent extras and inflates
 * the matching layout. It then wires the back and done listeners and starts a
 * PasswordVersionCheckTask. Each submit method checks its three fields in a fixed order and hands
 * a {new, current} password pair to ChangePasswordTask. sendPasswordRequest passes a pair in the
 * same order to SetPasswordTask. Device discovery is started and registered in onResume and undone
 * in reverse order in onPause.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.ProgressDialogs;

public class SettingsPasswordActivity extends Activity {
	
	Context context;
	NetworkClient preferenceStore;
	private CentralServiceDiscovery networkStateManager;
	DeviceManager gatewayRepository;
	
	StorageClass storage;
	
	/**
	 * target selects the layout: "admin" gives the admin form, and any other value gives the guest
	 * form.
	 */
	String target, ipAddress, port;
	
	private EditText oldAdminPassword;
	private EditText newAdminPassword;
	private EditText confirmAdminPassword;
	
	private EditText adminPassword;
	private EditText newGuestPassword;
	private EditText confirmGuestPassword;
	
	boolean passwordChanged;
	boolean applyWithoutRestart;
	
	ProgressDialog savingDialog;
	private ImageView backButton;
	private TextView doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context=this;
		preferenceStore = new NetworkClient(context);
		networkStateManager = CentralServiceDiscovery.getInstance(context);
		gatewayRepository = DeviceManager.getInstance(context);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			storage = bundle.getParcelable("storage");
			target = bundle.getString("target");
			ipAddress=bundle.getString("ip");
			port=bundle.getString("port");
		}
		
		savingDialog = ProgressDialogs.createProgressDialog(context, "", getString(R.string.saving), false, null);
		
		
		// Only one of the two EditText triples is looked up, so the other stays null; the submit
		// method that is called must match this target.
		if (target.equals("admin")) {
			setContentView(R.layout.activity_settings_admin_password);
			oldAdminPassword = (EditText) findViewById(R.id.edittext_old_admin_password);
			newAdminPassword = (EditText) findViewById(R.id.edittext_new_admin_password);
			confirmAdminPassword = (EditText) findViewById(R.id.edittext_confirm_admin_password);
		}
		else {
			setContentView(R.layout.activity_settings_guest_password);
			adminPassword = (EditText) findViewById(R.id.edittext_admin_password);
			newGuestPassword = (EditText) findViewById(R.id.edittext_new_guest_password);
			confirmGuestPassword = (EditText) findViewById(R.id.edittext_confirm_guest_password);
		}
		
		// The back and done views are found after setContentView, so both password layouts must
		// contain imageview_back and textview_done.
		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new PasswordCloseClickListener(this));
		
		doneButton = (TextView) findViewById(R.id.textview_done);
		doneButton.setOnClickListener(new PasswordSaveClickListener(this));
		
		
		
		// Starts only after the views exist, so the task can work with whichever form was
		// inflated.
		fetchSettings();
	}
	
	@Override
	protected void onResume() {
		// Discovery is started before the listener is registered; onPause unregisters first and
		// then stops discovery.
		networkStateManager.startDiscovery();
		networkStateManager.register();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		networkStateManager.unregister();
		networkStateManager.stopDiscovery();
		super.onPause();
	}
	
	
	private void fetchSettings() {
		new PasswordVersionCheckTask(this).execute();
	}
	
	
	/**
	 * Stops at the first failing check and shows only that message. For example, old "abc" with
	 * new "1234567" (7 characters) gives the length message. New "12345678" with confirm
	 * "12345679" gives the mismatch message. Only input that passes every check reaches the task.
	 */
	final void submitAdminPassword() {
		String oldStr = oldAdminPassword.getText().toString();
		String newStr = newAdminPassword.getText().toString();
		String confirmStr = confirmAdminPassword.getText().toString();
		
		if (oldStr.length() == 0) {
			DialogUtils.showMessage(context, "", getString(R.string.old_admin_password_empty), null);
		}
		else if (newStr.length() == 0) {
			DialogUtils.showMessage(context, "", getString(R.string.new_admin_password_empty), null);
		}
		else if (newStr.length() < 8) {
			DialogUtils.showMessage(context, "", getString(R.string.new_admin_password_limit), null);
		}
		else if (!newStr.equals(confirmStr)) {
			DialogUtils.showMessage(context, "", getString(R.string.password_mismatch), null);
		}
		else {
			// The array order is new password first, then old password.
			new ChangePasswordTask(this).execute(new String[] { newStr, oldStr });
		}
	}
	
	/**
	 * The guest form asks for the current admin password, not the old guest password, and that is
	 * sent as the second value.
	 */
	final void submitGuestPassword() {
		String curStr = adminPassword.getText().toString();
		String newStr = newGuestPassword.getText().toString();
		String confirmStr = confirmGuestPassword.getText().toString();

		if (curStr.length() == 0) {
			DialogUtils.showMessage(context, "", getString(R.string.admin_password_empty), null);
		} else if (newStr.length() == 0) {
			DialogUtils.showMessage(context, "", getString(R.string.new_guest_password_empty), null);
		} else if (newStr.length() < 8) {
			DialogUtils.showMessage(context, "", getString(R.string.new_guest_password_limit), null);
		} else if (!newStr.equals(confirmStr)) {
			DialogUtils.showMessage(context, "", getString(R.string.password_mismatch), null);
		} else {
			// Uses the same {new, current} order as the admin path, so ChangePasswordTask reads
			// both forms the same way.
			new ChangePasswordTask(this).execute(new String[] { newStr, curStr });
		}
	}
	
	/**
	 * Keeps the same argument order, new then current, for SetPasswordTask.
	 */
	final void sendPasswordRequest(String newPassword, String curPassword) {
		new SetPasswordTask(this).execute(new String[] {newPassword, curPassword});
	}
}
