/*
 * Creates a remote folder in the background while a modal progress dialog is shown, then either
 * reloads the owner's listing or reports the failure. The AsyncTask hooks delegate to named
 * methods: doInBackground goes to createFolderInBackground, and onPostExecute goes to
 * onFolderCreated. The background step and the UI step share the failed flag. A later dialog tells
 * an authorization failure apart from any other error.
 */
package com.quavofen.ndconnect.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.FileCommands;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class CreateFolderTask extends AsyncTask<Object, Void, Boolean> {
	final NextDriveFragment owner;
	/**
	 * Set only when the command throws UnauthorizedException. Parser and IO errors leave it false,
	 * so they get the generic error dialog instead.
	 */
	private boolean failed;
	private ProgressDialog progressDialog;

	CreateFolderTask(NextDriveFragment owner) {
		this.owner = owner;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.createProgressDialog(owner.context, "", owner.getStringSafe(R.string.processing), false, null);
		progressDialog.show();

		super.onPreExecute();
	}
	
	/**
	 * args[0] must be a String and is passed to createFile alongside the owner's storageHelper,
	 * rootFolderName, filterText, previousFilterText and startDirectory.
	 */
	protected Boolean createFolderInBackground(Object... args) {
		try {
			return new FileCommands().createFile(owner.storageHelper, owner.rootFolderName, owner.filterText, owner.previousFilterText, (String) args[0], owner.startDirectory);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			this.failed = true;
			e.printStackTrace();
		}
		
		// Reached only after a caught exception, so every failure becomes false.
		return false;
	}

	/**
	 * Runs on the UI thread. It always dismisses the dialog opened in onPreExecute before
	 * branching, so the dialog closes on success and failure alike.
	 */
	protected void onFolderCreated(Boolean result) {
		progressDialog.dismiss();
		
		if (result) {
			// On success the current listing is fetched again, so the new folder appears.
			owner.reload();
		} else {
			if(this.failed){ // 有授權問題
				owner.listener2.onUnauthorized();
			}else{
				owner.showSimpleDialog(owner.getStringSafe(R.string.error_new_folder), owner.getStringSafe(R.string.failed_to_create_folder));
			}
		}

		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(Object... args) {
		return createFolderInBackground(args);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onFolderCreated(result);
	}
}
