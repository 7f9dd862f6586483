package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class EjectTask extends AsyncTask<Void, Void, Boolean> {
	final NextDriveFragment owner;
	private boolean failed;

	EjectTask(NextDriveFragment owner) {
		this.owner = owner;
	}

	protected Boolean ejectInBackground(Void... args) {
		try {
			SystemCommands sysCmds = new SystemCommands();

			// With no partition selected, this defaults to "sr0" and writes it back, so later
			// commands use it too.
			if(owner.startDirectory == null){
				owner.startDirectory = "sr0";
			}
			
			return sysCmds.ejectDevice(owner.storageHelper, owner.rootFolderName, owner.filterText, owner.previousFilterText, owner.startDirectory);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			this.failed = true;
			e.printStackTrace();
		}

		return false;
	}

	protected void onEjected(Boolean result) {
		// Success closes the hosting activity. A plain false from the command and a parse or IO
		// error both show the generic eject error.
		if (result) {
			owner.getActivity().finish();
		} else {
			if (this.failed) {
				owner.listener2.onUnauthorized();
			} else {
				owner.showSimpleDialog("", owner.getStringSafe(R.string.failed_to_eject));
			}
		}

		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		return ejectInBackground(args);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onEjected(result);
	}

}
