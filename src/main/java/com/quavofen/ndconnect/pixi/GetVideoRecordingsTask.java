/*
 * Fetches video recordings for a time range from the device in the background while a cancelable
 * progress dialog is shown. Recordings linked to events are stored in the event database and
 * merged into the host fragment's lists. execute takes the start and end times in milliseconds as
 * its two parameters. Recordings inside the host's current interval go into partVideos and stay in
 * the result; the rest are stored but dropped. On success a SyncRemoteEventsTask continues the
 * sync; on failure the list is refreshed and, unless the error was unauthorized, pending updates
 * are downloaded.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.SortOrder;
import com.quavofen.ndconnect.command.VideoRecordingCommands;
import com.quavofen.ndconnect.jsonparser.RecordingListJsonParser.RecordingVideo;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;


class GetVideoRecordingsTask 
		extends AsyncTask<Long, Long, List<RecordingVideo>> {
	
	final EventListFragment host;
	private ProgressDialog progressDialog;
	private long startTime;
	private long endTime;
	/**
	 * Bounds of the span already stored, advanced with each stored recording so that a cancelled
	 * run can still record partial sync info; 0 means nothing was stored yet.
	 */
	private long syncStart = 0;
	private long syncEnd = 0;
	private SortOrder sortOrder = SortOrder.DESC;
	private Exception lastException = null;
	private boolean unauthorized = false;
	
	private final VideoRecordingCommands parser = new VideoRecordingCommands();
	private final ConnectionInfo syncConfig;
	
	public GetVideoRecordingsTask(EventListFragment host, Context context) {
		this.host = host;
		syncConfig = host.thumbnailInfoByUid.get(host.uid);
	}
	
	/**
	 * Must be set before execute: it is passed to listRecordings and decides which end of the
	 * range syncStart and syncEnd grow from.
	 */
	public void setSortOrder(SortOrder value) {
		sortOrder = value;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(host.activity, 0);
		progressDialog.setMessage(host.getStringIfAttached(R.string.events_synchronization));
		progressDialog.setCanceledOnTouchOutside(false);  
        progressDialog.setCancelable(true);
        // Cancelling the dialog cancels this task through RecordingTaskCancelListener, which leads
        // to onCancelled instead of onPostExecute.
        progressDialog.setOnCancelListener(new RecordingTaskCancelListener(this));
        progressDialog.show();
	}
	
	@Override
	protected List<RecordingVideo> doInBackground(Long... params) {
		List<RecordingVideo> result = null;
		try {
			startTime = params[0];
			endTime = params[1];
			syncStart = 0;
			syncEnd = 0;
			
			NdLog.logDebug(host.TAG, "GetVideoRecordingsTask:: doInBackground():" 
					+ host.dateTimeFormat.format(new Date(startTime)) + " - " 
					+ host.dateTimeFormat.format(new Date(endTime)));
			NetworkClient client = new NetworkClient(host.activity);
			result = parser.listRecordings(client, host.uid, host.ip, host.port, startTime, endTime, 0, sortOrder);
			
			if (result != null) {
				NdLog.logDebug(host.TAG, "GetVideoRecordingsTask:: doInBackground(): result size= " + result.size());
				
				// isCancelled is checked on every step, so a cancel from the dialog stops storing
				// further recordings.
				for (Iterator<RecordingVideo> it = result.iterator(); it.hasNext() && !isCancelled();) {
					RecordingVideo vd = it.next();
					// Recordings with no associated events are removed from the result and never
					// stored.
					if(vd.associated_events != null && vd.associated_events.size() > 0) {
						ContentValues values = new ContentValues();
						values.put("uuid", host.uid);
						values.put("vid", vd.video_id);
						values.put("event_id", vd.event_id);
						values.put("url", vd.url);
						values.put("thumbnail", vd.thumbnail);
						values.put("size", vd.size);
						values.put("length", vd.length);
						values.put("timestamp", vd.timestamp);
						values.put("bookmark", vd.bookmark);
						values.put("associated", host.formatIdList(vd.associated_events));
						// Store video recordings to database
						vd._id = host.eventDatabase.addVideo(values);
						
						// The covered span assumes results come in the requested order. For
						// example, DESC over 1000..5000 with a stored recording at 3000 gives
						// syncStart 3000 and syncEnd 5000, while ASC would give 1000..3000.
						if(sortOrder == SortOrder.ASC) {
							syncStart = startTime;
							syncEnd = vd.timestamp;
						} else {
							syncStart = vd.timestamp;
							syncEnd = endTime;
						}
						
						// Both bounds of the current interval are inclusive here. In-range
						// recordings are added to partVideos and stay in the result; out-of-range
						// ones are stored but removed from it.
						if(vd.timestamp >= host.currentInterval.first && vd.timestamp <= host.currentInterval.second)
							host.sortedInsertVideo(vd, host.partVideos);
						if(vd.timestamp < host.currentInterval.first || vd.timestamp > host.currentInterval.second) {
							it.remove();
						}
						
					} else 
						it.remove();
				}
				
				host.insertVideos(result);
				host.updateEventVideoMapping(host.partVideos);
				// A cancelled run records the partial span only when at least one recording was
				// stored. A completed run marks the whole requested range as synced.
				if(isCancelled()) {
					if(syncStart > 0 && syncEnd > 0)
						host.updateVideoSyncInfo(syncStart, syncEnd);
				} else
					host.updateVideoSyncInfo(startTime, endTime);
			}
		} catch (IOException e) {
			// Either failure makes the task return null, which onPostExecute treats as failure.
			// The unauthorized flag additionally makes it skip downloadPendingUpdates.
			e.printStackTrace();
			lastException = e;
			NdLog.logDebug(host.TAG, "IOException");
			result = null;
		} catch (UnauthorizedException e) {
			e.printStackTrace();
			unauthorized = true;
			lastException = e;
			NdLog.logDebug(host.TAG, "UnauthorizedException");
			result = null;
		}
		return result;
	}

	@Override
	protected void onCancelled(List<RecordingVideo> result) {
		// Runs on the UI thread in place of onPostExecute once the task is cancelled. Partial part
		// lists are cleared before the thumbnails and the adapter are refreshed.
		host.partEvents.clear();
        host.partVideos.clear();
		host.applyThumbnails();
		host.eventAdapter.notifyDataSetChanged();
		progressDialog = null;
	}
	
	@Override
	protected void onPostExecute(List<RecordingVideo> result) {
		// null comes from a caught exception or from listRecordings returning null.
		if (result == null) {
			host.refreshEventList();
			if(unauthorized) {
				NdLog.logDebug(host.TAG, "UnauthorizedException exception");
				lastException.printStackTrace();
			} else
				host.downloadPendingUpdates();
		} else
			new SyncRemoteEventsTask(host).execute();
		progressDialog.dismiss();
		progressDialog = null;
	}

}
