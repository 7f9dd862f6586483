/*
 * Checks writes to a removable card: DEFAULT_FOLDER is marked removable and an
 * ExternalStorageDocumentsStandIn serves it, so a delete in its "Card" folder first brings up the
 * app's grant dialog. Confirming opens ACTION_OPEN_DOCUMENT_TREE; the test returns a tree URI and
 * expects it kept as a persisted permission. The same delete then runs behind a progress dialog
 * and removes the file. A zip of two files, built in the app's external cache, must then land on
 * the card and leave the cache.
 */
package com.quavofen.ndconnect.activity;

import static com.quavofen.ndconnect.activity.StorageTestSupport.answerDialog;
import static com.quavofen.ndconnect.activity.StorageTestSupport.names;
import static com.quavofen.ndconnect.activity.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.FileExplorerModes;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.StorageDocumentUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.documents.ExternalStorageDocumentsStandIn;

/** A write on a removable card first asks the user to grant the app access to it. */
@RunWith(RobolectricTestRunner.class)
public class StorageGrantAccessTest {

	@Test
	public void asksForGrantThenWrites() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The phone's storage is a removable card.
		StorageTestSupport.phoneStorage(app);
		File card = new File(FileExplorerModes.DEFAULT_FOLDER);
		// Marked removable, so the app treats writes under this folder as needing a document
		// grant.
		ShadowEnvironment.setExternalStorageRemovable(card, true);
		final File folder = new File(card, "Card");
		folder.mkdirs();
		final File old = new File(folder, "old.txt");
		Files.write(old.toPath(), "old".getBytes("UTF-8"));
		// The system's documents provider for the card, through which the app writes to it.
		ContentProviderController.of(new ExternalStorageDocumentsStandIn(card)).create(ExternalStorageDocumentsStandIn.AUTHORITY);
		FileListActivity activity = StorageTestSupport.open(app, StorageTestSupport.phoneIndex(DeviceManager.getInstance(app)), "Card");
		final StorageBrowserFragment fragment = activity.fragment;
		waitFor("old.txt", 5000, () -> names(fragment).contains("old.txt"));

		// Swipe menu "delete", confirmed: the app asks for access to the card instead.
		StorageBrowserFragment.deleteFiles(fragment, new ArrayList<Integer>(Collections.singletonList(0)));
		answerDialog(null);
		// The dialog after the confirmation is the grant dialog; its img_guide view identifies it.
		AlertDialog grant = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(grant.findViewById(R.id.img_guide));
		grant.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click handler, which starts the folder picker.
		shadowOf(Looper.getMainLooper()).idle();
		// The system's folder picker opens; the user picks the folder, and the app keeps the grant.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// The document id is the card folder's name, a colon, then "Card", the folder the user
		// picks.
		Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
				card.getName() + ":Card");
		// Delivers the pick as a successful result to the activity.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
		// The app must take a persistable permission for exactly this tree.
		assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		// The folder being browsed now counts as granted.
		assertTrue(StorageDocumentUtil.hasStoragePermission(activity, fragment.currentDirectory));

		// The delete tried again goes ahead, through the card's documents provider.
		StorageBrowserFragment.deleteFiles(fragment, new ArrayList<Integer>(Collections.singletonList(0)));
		answerDialog(null);
		// After the confirmation the latest dialog is a ProgressDialog; it hides when the delete
		// ends.
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor("the delete", 5000, () -> !progress.isShowing());
		assertFalse(old.exists());
		// The list reloads separately from the delete, so it is polled on its own.
		waitFor("the reload", 5000, () -> !names(fragment).contains("old.txt"));

		// Contextual menu "zip" on two files: the archive, made in the app's cache, lands on the card.
		Files.write(new File(folder, "a.txt").toPath(), "aa".getBytes("UTF-8"));
		Files.write(new File(folder, "b.txt").toPath(), "bb".getBytes("UTF-8"));
		// Both files were written behind the app's back, so the list is reloaded to show them.
		fragment.reload();
		waitFor("the two files", 5000, () -> names(fragment).contains("b.txt"));
		fragment.compressFiles(new ArrayList<Integer>(Arrays.asList(names(fragment).indexOf("a.txt"), names(fragment).indexOf("b.txt"))));
		// Listed on the card and gone from the cache means the archive was moved, not copied.
		waitFor("the archive moved", 15000, () -> names(fragment).contains("archive.zip")
				&& !new File(app.getExternalCacheDir(), "archive.zip").exists());
		// One entry per zipped file.
		assertEquals(2, new java.util.zip.ZipFile(new File(folder, "archive.zip")).size());
	}
}
