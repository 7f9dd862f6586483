/*
 * Holds the shared steps of the storage-browser tests, all run against Robolectric's main looper.
 * Device starts a DeviceStandIn for each test. phoneIndex and pairedDeviceIndex prepare
 * DeviceManager.associatedList and return the row an activity is opened with. open and tap walk
 * the fragment of FileListActivity. pickDestination builds IntermediaryActivity, PasteActivity and
 * RipBitRateActivity by hand and passes each result back with forward, since Robolectric does not
 * route results between activities built this way. Rows are always found by name through names,
 * whose order is the fragment's fileList order.
 */
package com.quavofen.ndconnect.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.EditText;

import com.quavofen.ndconnect.LauncherTestSupport;
import com.quavofen.ndconnect.R;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.ndconnect.CentralServiceDiscovery;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.IntermediaryActivity;
import com.quavofen.ndconnect.SettingsTestSupport;
import com.quavofen.ndconnect.RipBitRateActivity;
import com.quavofen.ndconnect.provider.FileEntry;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import standin.device.DeviceStandIn;

/** Shared steps of the storage-browser tests. */
public final class StorageTestSupport {

	private StorageTestSupport() {
	}

	/** The device stand-in on a fresh folder (partition sda1), stopped after the test. */
	public static final class Device extends ExternalResource {
		public File root;
		public DeviceStandIn device;

		@Override
		protected void before() throws Throwable {
			// A new temporary directory for each test keeps files from one test out of the next;
			// sda1 below it is the partition the tests fill.
			root = Files.createTempDirectory("sb").toFile();
			device = DeviceStandIn.start(root, "adminpass1");
		}

		@Override
		protected void after() {
			// ExternalResource runs after even when the test fails, so the device is always
			// stopped.
			device.stop();
		}
	}

	/**
	 * On a phone the app's external files dir lies under the primary storage (the app finds its
	 * storage volumes and writes downloads there); Robolectric keeps the two apart.
	 */
	static void phoneStorage(Context app) {
		// Keeps everything before the first "/Android/": a files dir of /x/Android/data/app/files
		// makes /x the external storage, so the files dir lies beneath it as on a phone.
		ShadowEnvironment.setExternalStorageDirectory(new File(app.getExternalFilesDir(null).getPath().split("/Android/")[0]).toPath());
	}

	/**
	 * Opens the storage list of the row at index (as LauncherActivity.openFileList and
	 * OpenFileListPlainClickListener start it) and walks into the folders given.
	 */
	static FileListActivity open(Context app, int index, String... folders) throws Exception {
		// The index extra is the row's position in DeviceManager.associatedList.
		Intent intent = new Intent(app, FileListActivity.class).putExtra("index", index);
		FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
		final StorageBrowserFragment fragment = activity.fragment;
		// Each folder is awaited before it is tapped, because listings load asynchronously and
		// each later folder is looked up in the listing the previous tap produced.
		for (final String folder : folders) {
			waitFor(folder, 10000, () -> names(fragment).contains(folder));
			tap(fragment, folder);
		}
		return activity;
	}

	/** Idles the main looper (with real time) until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		LauncherTestSupport.waitFor(what, timeoutMs, condition);
	}

	/** The phone's own row, as the app stores it at its first start; returns its list index. */
	static int phoneIndex(DeviceManager deviceManager) {
		// A phone with 1 GiB free on its shared storage (Robolectric reports none by default).
		org.robolectric.shadows.ShadowStatFs.registerStats(FileExplorerModes.DEFAULT_FOLDER, 1 << 18, 1 << 18, 1 << 18);
		// Clearing before refresh rebuilds the list from nothing, as at the app's first start.
		deviceManager.clearStorage();
		deviceManager.refresh();
		// Returns the first phone row, and fails the test if the list has none.
		for (int i = 0; i < DeviceManager.associatedList.size(); i++) {
			if (DeviceManager.associatedList.get(i).device.isPhone()) {
				return i;
			}
		}
		throw new AssertionError("no phone row");
	}

	/**
	 * The device stand-in as a paired plug (stored as a finished association stores it), made
	 * reachable by the app's own discovery handling of its status packet; returns its list index.
	 */
	public static int pairedDeviceIndex(Context context, final DeviceStandIn device) throws Exception {
		int index = SettingsTestSupport.pairedIndex(context, device, "admin");
		// The device's status packet, as the cloud client hands it to the app (the UDP port of
		// the LAN announcement may be taken by another test run on this machine).
		CentralServiceDiscovery discovery = CentralServiceDiscovery.getInstance(context);
		// The subscriber is registered before the post so it receives the event, and unregistered
		// after so it does not stay subscribed into later tests; reachability is checked at once,
		// so the event must be handled by the time post returns.
		discovery.register();
		EventBus.getDefault().post(CloudClientManager.getInstance(context).new ServiceDiscoveryEvent(device.discoveryPacket()));
		discovery.unregister();
		if (!DeviceManager.associatedList.get(index).device.isLocalReachable()) {
			throw new AssertionError("device not reachable");
		}
		return index;
	}

	/** Answers the dialog on screen: types text into its input (when given) and presses OK. */
	static void answerDialog(String text) throws Exception {
		// Idling first makes sure the requested dialog is on screen before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (text != null) {
			((EditText) dialog.findViewById(R.id.edittext_input)).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling again runs the work the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The destination picker a copy, move or rip opens: chooses the device at destIndex in
	 * IntermediaryActivity, opens the folders given one below the other (a partition counts as a
	 * folder; none: where the picker starts) in PasteActivity and presses its paste action; the
	 * answers travel back to source as the app returns them. Returns the PasteActivity (for a rip,
	 * still waiting for its bit rate).
	 */
	static PasteActivity pickDestination(FileListActivity source, int destIndex, String... folders)
			throws Exception {
		// A bit-rate row of -1 means there is no rate step.
		return pickDestination(source, destIndex, -1, folders);
	}

	/** The same for a rip into folder: "rip here", then row bitRateRow of the bit-rate list. */
	static PasteActivity pickDestination(FileListActivity source, int destIndex, String folder, int bitRateRow)
			throws Exception {
		return pickDestination(source, destIndex, bitRateRow, folder);
	}

	private static PasteActivity pickDestination(FileListActivity source, int destIndex, int bitRateRow,
			String... folders) throws Exception {
		ShadowActivity.IntentForResult toPicker = shadowOf(source).getNextStartedActivityForResult();
		IntermediaryActivity picker = Robolectric.buildActivity(IntermediaryActivity.class, toPicker.intent).setup().get();
		ListView devices = (ListView) picker.findViewById(R.id.listview_devices);
		// Picks the adapter row whose item id equals destIndex, the last one if several match;
		// with no match, row stays -1.
		int row = -1;
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			if (devices.getAdapter().getItemId(i) == destIndex) {
				row = i;
			}
		}
		devices.performItemClick(null, row, destIndex);
		ShadowActivity.IntentForResult toPaste = shadowOf(picker).getNextStartedActivityForResult();
		final PasteActivity paste = Robolectric.buildActivity(PasteActivity.class, toPaste.intent).setup().get();
		for (final String folder : folders) {
			// Waiting until currentDirectory differs from before ensures the next folder is looked
			// up in the new listing and not in the old one, which may hold the same name.
			final String before = paste.fragment.currentDirectory;
			waitFor("the destination listing", 10000, () -> names(paste.fragment).contains(folder));
			tap(paste.fragment, folder);
			waitFor("the destination folder", 10000, () -> paste.fragment.currentDirectory != null
					&& !paste.fragment.currentDirectory.equals(before));
		}
		// With no folders given, paste waits until the picker has loaded the folder it starts in.
		if (folders.length == 0) {
			waitFor("the destination listing", 10000, () -> paste.fragment.currentDirectory != null);
		}
		paste.onOptionsItemSelected(new RoboMenuItem(R.id.action_paste));
		// Runs only for a rip that is still open after paste; the chosen rate is forwarded to
		// paste, which may then finish.
		if (bitRateRow >= 0 && !paste.isFinishing()) {
			ShadowActivity.IntentForResult toRate = shadowOf(paste).getNextStartedActivityForResult();
			RipBitRateActivity rate = Robolectric.buildActivity(RipBitRateActivity.class, toRate.intent).setup().get();
			rate.getListView().performItemClick(null, bitRateRow, bitRateRow);
			forward(rate, paste, toRate.intent);
		}
		// Results go back innermost first, paste's to the picker and then the picker's to the
		// source; while paste is still open the chain is left for the caller.
		if (paste.isFinishing()) {
			forward(paste, picker, toPaste.intent);
			forward(picker, source, toPicker.intent);
		}
		return paste;
	}

	/** Hands a finished screen's result to the screen that started it. */
	static void forward(Activity finished, Activity caller, Intent request) {
		// The result code and intent come from the finished screen's shadow, and the idle runs
		// what onActivityResult posts.
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the overwrite prompt: overwrite or skip, for this item only. */
	static void answerOverwrite(boolean overwrite) throws Exception {
		// The apply-all checkbox marks the overwrite prompt among other dialogs, such as progress
		// dialogs, and the prompt must still be showing.
		waitFor("the overwrite prompt", 15000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.checkbox_apply_all) != null);
		AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// Positive overwrites, negative skips.
		dialog.getButton(overwrite ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> names(StorageBrowserFragment fragment) {
		List<String> names = new ArrayList<String>();
		for (FileEntry entry : fragment.fileList) {
			names.add(entry.name);
		}
		return names;
	}

	/** The contextual menu's "lock" on the row showing name, with the code typed twice and OK pressed. */
	static void lock(StorageBrowserFragment fragment, String name, String code) {
		List<Integer> rows = new ArrayList<Integer>();
		rows.add(names(fragment).indexOf(name));
		// Hands over a fresh ArrayList holding the one row.
		fragment.showLockPasswordDialog(new ArrayList<Integer>(rows));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext_input_1)).setText(code);
		((EditText) dialog.findViewById(R.id.edittext_input_2)).setText(code);
		// No idle follows, so callers wait for the result themselves.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps the row showing name, as the user does. */
	static void tap(StorageBrowserFragment fragment, String name) {
		int position = names(fragment).indexOf(name);
		if (position < 0) {
			// The message lists the current names, so a failure shows what the listing held.
			throw new AssertionError(name + " not listed in " + names(fragment));
		}
		AbsListView list = fragment.activeList;
		// The position in fileList is used directly as the adapter position, and the item id is
		// taken from the adapter.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}
}
