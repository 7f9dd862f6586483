/*
 * Fetches the disc's info in the background and logs its ids and each track. It starts the owner's
 * download only when the disc reports as many tracks as the owner's file list holds. The two
 * AsyncTask hooks delegate to readDiscInfo and onDiscInfoLoaded. The failed flag carries an
 * authorization failure from the worker to the UI step.
 */
package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DiscInfo;
import com.quavofen.ndconnect.xmlparser.DiscTrack;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class DiscInfoTask extends AsyncTask<Void, Void, DiscInfo> {
	final NextDriveFragment owner;
	/**
	 * True only after UnauthorizedException. It lets onDiscInfoLoaded tell an authorization
	 * failure apart from the other null results.
	 */
	private boolean failed;

	DiscInfoTask(NextDriveFragment owner) {
		this.owner = owner;
	}

	protected DiscInfo readDiscInfo(Void... args) {
		DiscInfo discInfo = null;

		try {
			discInfo = new InfoCommands().getDiscInfo(owner.storageHelper, owner.rootFolderName,
					owner.filterText, owner.previousFilterText, owner.startDirectory);

			NdLog.logDebug("NextDriveFragment", "disc-info musicbrainz_id=\""
					+ discInfo.musicbrainzId + "\" freedb_id=\""
					+ discInfo.freedbId + "\"");

			// Track counts must match one-to-one. For example, 12 reported tracks against 11
			// listed files returns null with failed still false, so nothing further happens.
			if (discInfo.tracks.size() != owner.fileList.size()) {
				NdLog.logWarn("NextDriveFragment",
						"Number of tracks mismatch. Skip read track info.");
				return null;
			}

			for (DiscTrack track : discInfo.tracks) {
				NdLog.logDebug("NextDriveFragment", "track index=\""
						+ track.index + "\" isrc=\"" + track.isrc
						+ "\" first_lsn=\"" + track.firstLsn
						+ "\" last_lsn=\"" + track.lastLsn + "\"");
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			this.failed = true;
			e.printStackTrace();
		}

		// Stays null if an exception was thrown before getDiscInfo returned.
		return discInfo;
	}

	protected void onDiscInfoLoaded(DiscInfo result) {
		// A null result is silent unless it came from UnauthorizedException. A count mismatch or
		// an IO or parser error shows nothing.
		if (result == null) {
			if (failed) {
				owner.listener2.onUnauthorized();
			}
		} else {
			// Only a result whose track count matched reaches startDownload.
			owner.startDownload(result);
		}

		super.onPostExecute(result);
	}

	@Override
	protected DiscInfo doInBackground(Void... args) {
		return readDiscInfo(args);
	}

	@Override
	protected void onPostExecute(DiscInfo result) {
		onDiscInfoLoaded(result);
	}
}
