/*
 * Deletes checked entries on the remote storage on a background thread, one request per entry,
 * with a spinner dialog naming the current entry. A false result or any IOException,
 * XmlPullParserException or UnauthorizedException calls DeleteMachine.notifyDeleteError. That
 * method posts an error prompt and blocks this thread until resume continues or goBack retries the
 * entry.
 */
package com.quavofen.ndconnect.machine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.activity.StorageBrowserFragment;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class RemoteDeleteTask extends AsyncTask<Object, String, Void> {

	private ProgressDialog progressDialog;
	private Context context;
	final DeleteMachine machine;

	private StorageBrowserFragment activity;

	public RemoteDeleteTask(DeleteMachine deleteMachine, Context context,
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
		
		// The positions are mapped to entries of activity.fileList before any delete runs.
		for (int i : checkedItemPositions) {
			fileEntries.add((FileEntry) activity.fileList.get(i));
		}

		DeleteMachine controller = machine;
		// Kept on the machine: goBack calls previous(), which after next() yields the same entry
		// again, so the loop retries it.
		controller.pendingEntries = fileEntries.listIterator();
		while (controller.pendingEntries.hasNext()) {
			FileEntry entry = controller.pendingEntries.next();

			if (this.isCancelled()) {
				break;
			}
			this.publishProgress(entry.name);
			
			try {
				// The connection and path arguments come from the machine's config and the
				// fragment's fields, read as each request is made.
				boolean result = new FileCommands().deleteFile(
						controller.config, activity.rootFolderName, activity.filterText, activity.previousFilterText,
						entry.path, activity.startDirectory);
				if (!result) {
					// The delete was unsuccessful. Notify the user and wait!
					controller.notifyDeleteError(context, activity);
				}
			} catch (IOException e) {
				// The stack trace is printed only after the user answers, because
				// notifyDeleteError blocks first.
				controller.notifyDeleteError(context, activity);
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				controller.notifyDeleteError(context, activity);
				e.printStackTrace();
			} catch (UnauthorizedException e) {
				controller.notifyDeleteError(context, activity);
				e.printStackTrace();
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
		// A cancelled run dismisses and reloads but does not open the image viewer.
		activity.openImageViewer();
	}

}
