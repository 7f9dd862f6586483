/*
 * Deletes checked local files on a background thread, showing each name in a spinner dialog. A
 * failed delete calls DeleteMachine.notifyDeleteError, which posts an error prompt and blocks this
 * thread until resume or goBack on the machine wakes it.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class LocalDeleteTask extends AsyncTask<Object, String, Void> {

	private ProgressDialog progressDialog;
	private Context context;
	final DeleteMachine machine;

	private StorageBrowserFragment activity;

	public LocalDeleteTask(DeleteMachine deleteMachine, Context context,
			StorageBrowserFragment activity) {
		this.machine = deleteMachine;
		this.context = context;
		this.activity = activity;

	}

	@Override
	protected void onPreExecute() {
		this.progressDialog = ProgressDialogs.createProgressDialog(context,
				context.getString(R.string.deleting), "", false, null);
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {

		@SuppressWarnings("unchecked")
		List<Integer> checkedItemPositions = (List<Integer>) params[0];
		
		List<FileEntry> fileEntries = new ArrayList<FileEntry>();
		
		// The positions are mapped to entries before any delete starts.
		for (int i : checkedItemPositions) {
			fileEntries.add((FileEntry) activity.fileList.get(i));
		}

		DeleteMachine controller = this.machine;
		// Stored on the machine so goBack can call previous(). After next(), that returns the same
		// entry, so the loop retries it.
		controller.pendingEntries = fileEntries.listIterator();
		while (controller.pendingEntries.hasNext()) {
			FileEntry entry = controller.pendingEntries.next();

			// Checked after next(), so a cancel stops before the entry just taken is touched.
			if (this.isCancelled()) {
				break;
			}
			this.publishProgress(entry.name);

			if (!FileUtil.deleteFileAndScan(context, new File(entry.path))) {
				// The delete was unsuccessful. Notify the user and wait!
				controller.notifyDeleteError(context, activity);
			}

		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		this.progressDialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		activity.reload();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void result) {
		onDeleteFinished(result);
		super.onPostExecute(result);
	}

	protected void onDeleteFinished(Void result) {
		progressDialog.dismiss();
		activity.reload();
		// Only a finished run opens the image viewer; a cancelled one just dismisses the dialog
		// and reloads.
		activity.openImageViewer();
	}

}
