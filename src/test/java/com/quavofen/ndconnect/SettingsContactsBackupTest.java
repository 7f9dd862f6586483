package com.quavofen.ndconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.quavofen.cloudclient.CloudClientManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudStandIn;
import standin.contacts.ContactsStandIn;
import standin.device.DeviceStandIn;

/**
 * Contacts backup: the settings page (settings main → ll_contacts_backup, extras index/ip/port)
 * with its default path, auto switch and backup time (its picker), a run now (all contacts to one
 * vCard on the device) and the daily run (the alarm, what it starts, and the rescheduling after it
 * fires and after an app update).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsContactsBackupTest {

	@Rule
	public final SettingsTestSupport.Plug plug = new SettingsTestSupport.Plug();

	@Test
	public void backupNowAndDailySchedule() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		DeviceStandIn device = plug.device;
		File root = plug.root;
		ContactsStandIn contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		contacts.addContact("Ann Example", "555-0100");
		contacts.addContact("Bob Example", "555-0101");

		final SettingsCBUActivity page = openPage(app, index);

		// auto backup on, then a time set through the time row's picker: one alarm at that time,
		// for the settings' receiver
		((android.widget.Switch) page.findViewById(R.id.switch_auto_cbu)).setChecked(true);
		DeviceManager deviceManager = DeviceManager.getInstance(app);
		assertEquals(1, deviceManager.getIntValue(device.uuid(), "auto_cbu"));
		page.findViewById(R.id.ll_auto_cbu_time).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(6, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Back up every day at 06:45", page.autoTimeText.getText().toString());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ScheduledAlarmReceiver.class.getName(), fired.getComponent().getClassName());

		// the alarm fires: an automatic run of this device, and the next day's alarm
		new ScheduledAlarmReceiver().onReceive(app, fired);
		Intent auto = shadowOf(app).getNextStartedService();
		assertEquals(CBUService.class.getName(), auto.getComponent().getClassName());
		assertTrue(auto.getBooleanExtra("auto", false));
		assertEquals(device.uuid(), auto.getStringArrayListExtra("uuids").get(0));
		assertNotNull(alarms.getNextScheduledAlarm());
		// the alarm starts the service in a process of its own, which holds no device list and has
		// not seen the plug on the LAN: it reaches the plug through the cloud
		DeviceManager.associatedList.clear();
		CloudStandIn.start(CloudClientManager.getInstance(app).getSignalingDNS()).announce(device.discoveryPacket());
		Robolectric.buildService(CBUService.class, auto).create().startCommand(0, 1);
		final File vcf = new File(root, "sda1/ContactBackup/Contacts.vcf");
		SettingsTestSupport.waitFor("the daily vCard", 30000, () -> vcf.length() > 0);
		vcf.delete();

		// after an app update the alarm is set again, and the push registration renewed
		alarms.getScheduledAlarms().clear();
		new PackageReplaceReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED,
				android.net.Uri.parse("package:com.quavofen.ndconnect")));
		Intent scheduler = shadowOf(app).getNextStartedService();
		assertEquals(AutoBackupSchedulerService.class.getName(), scheduler.getComponent().getClassName());
		assertEquals(com.quavofen.ndconnect.gcm.RegistrationIntentService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// "backup all": the contacts as one vCard in the device's backup folder
		page.findViewById(R.id.ll_backup_all).performClick();
		Intent now = shadowOf(app).getNextStartedService();
		assertEquals(CBUService.class.getName(), now.getComponent().getClassName());
		Robolectric.buildService(CBUService.class, now).create().startCommand(0, 1);
		SettingsTestSupport.waitFor("the uploaded vCard", 15000, () -> vcf.length() > 0);
		String text = new String(Files.readAllBytes(vcf.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("FN:Ann Example") && text.contains("FN:Bob Example"));
	}

	@Test
	public void backupWithNoContactsIsInterrupted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int index = plug.pair("admin");
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		final SettingsCBUActivity page = openPage(app, index);

		// "backup all" with an empty address book: reported as interrupted, nothing on the device
		page.findViewById(R.id.ll_backup_all).performClick();
		Intent now = shadowOf(app).getNextStartedService();
		assertEquals(CBUService.class.getName(), now.getComponent().getClassName());
		Robolectric.buildService(CBUService.class, now).create().startCommand(0, 1);
		SettingsTestSupport.waitFor("the interrupted backup", 15000,
				() -> app.getString(R.string.cbu_interrupted).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(plug.root, "sda1/ContactBackup/Contacts.vcf").exists());
	}

	/** Two plugs backed up daily away from the LAN with the relay server out of reach: each goes through its P2P call, one after the other. */
	@Test
	public void dailyBackupOfTwoPlugsThroughP2p() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File secondRoot = Files.createTempDirectory("set-plug2").toFile();
		DeviceStandIn second = DeviceStandIn.start(secondRoot, "adminpass1");
		CloudStandIn cloud = CloudStandIn.start(CloudClientManager.getInstance(app).getSignalingDNS());
		try {
			Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY).addContact("Ann Example", "555-0100");
			cloud.setRelayServer(false);
			for (DeviceStandIn device : new DeviceStandIn[] {plug.start(), second}) {
				SettingsTestSupport.pairedIndex(app, device, "admin");
				// what the page's auto switch and time row store
				ContentValues values = new ContentValues();
				values.put("uuid", device.uuid());
				values.put("auto_cbu", 1);
				values.put("auto_cbu_time", 645);
				DeviceManager.getInstance(app).addOrUpdateNextDrive(values);
				cloud.announce(device.discoveryPacket());
			}
			new AutoBackupScheduler(app).scheduleNextBackup();
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			new ScheduledAlarmReceiver().onReceive(app, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
			Robolectric.buildService(CBUService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			final File[] vcfs = {new File(plug.root, "sda1/ContactBackup/Contacts.vcf"), new File(secondRoot, "sda1/ContactBackup/Contacts.vcf")};
			SettingsTestSupport.waitFor("both vCards", 30000, () -> vcfs[0].length() > 0 && vcfs[1].length() > 0);
		} finally {
			cloud.stop();
			second.stop();
		}
	}

	/** The settings page, as SettingsMainActivity.openCBUSettings opens it, with its default path shown. */
	private static SettingsCBUActivity openPage(Application app, int index) throws Exception {
		AssociatedClass entry = DeviceManager.associatedList.get(index);
		Intent open = new Intent(app, SettingsCBUActivity.class).putExtra("index", index)
				.putExtra("ip", entry.device.ip).putExtra("port", String.valueOf(entry.device.port));
		final SettingsCBUActivity page = Robolectric.buildActivity(SettingsCBUActivity.class, open).setup().get();
		SettingsTestSupport.waitFor("the default path", 10000,
				() -> "sda1/ContactBackup/".equals(page.pathText.getText().toString()));
		return page;
	}
}
