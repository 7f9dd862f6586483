/*
 * The constructor builds the progress dialog and onPreExecute shows it. doInBackground queries the
 * device and inserts rows, then onPostExecute or onCancelled rebuilds the host's current interval.
 * Both end paths remove that interval's events from allEvents, reload them from the database,
 * refilter and rebuild sections. onPostExecute does this only when something new was inserted, and
 * then also refreshes the list and downloads pending updates. Background failures are logged and
 * leave already inserted rows in place.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.VideoRecordingCommands;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.jsonparser.AccessoryEventJsonParser.AccessoryEvent;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Fetches accessory events for the IDs from getSyncEvents in batches and writes them to the
 * notification database. It then rebuilds the current interval of the event list. Only newly
 * inserted rows are returned.
 */
class SyncRemoteEventsTask extends AsyncTask<Void, Integer, List<EventItem>> {
	
	final EventListFragment host;
	private ProgressDialog progressDialog;
	
	public SyncRemoteEventsTask(EventListFragment host) {
		this.host = host;
		progressDialog = new ProgressDialog(host.activity, 0);
		progressDialog.setMessage(host.getStringIfAttached(R.string.events_synchronization));
		progressDialog.setCanceledOnTouchOutside(false);  
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new SyncEventsCancelListener(this));
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog.show();
		super.onPreExecute();
	}
	
	@Override
	protected List<EventItem> doInBackground(Void... params) {

        List<EventItem> newEvents = new LinkedList<EventItem>();
		NetworkClient client = new NetworkClient(host.activity);
		VideoRecordingCommands parser = new VideoRecordingCommands();
		// The host's entry in thumbnailInfoByUid supplies the ip and port. Without one nothing is
		// fetched and an empty list is returned.
		ConnectionInfo config = host.thumbnailInfoByUid.get(host.uid);
		if(config != null) {
            List<Long> syncEvents = host.getSyncEvents();
            NdLog.logDebug(host.TAG, "SyncRemoteEventsTask::doInBackground(): sync list size= " + syncEvents.size());
            if(syncEvents != null && syncEvents.size() > 0) {
                try {
                    int offset = 0;
                    int totalSize = syncEvents.size();
                    int count = 0;
                    // Example: 1,234 IDs are queried as batches of 500, 500 and 234. A cancel
                    // stops the loop before the next batch.
                    while(totalSize - offset > 0 && !isCancelled()) {
                        // ID size up to 500 at one time
                        List<Long> itemsToQuery;
                        if(totalSize - offset > 500) {
                            itemsToQuery = syncEvents.subList(offset, offset + 500);
                            offset += 500;
                        } else {
                            int remaining = totalSize - offset;
                            itemsToQuery = syncEvents.subList(offset, offset + remaining);
                            offset += remaining;
                        }

                        // Get synced items from remote server
                        Long[] items = itemsToQuery.toArray(new Long[0]);
                        List<AccessoryEvent> remoteAccessEvents  =
                                parser.getAccessoryEvents(client, host.uid, config.ip, config.port, items);
                        if(remoteAccessEvents != null && !isCancelled() && remoteAccessEvents.size() > 0) {
                            // Events are walked from last to first, so they are inserted in
                            // reverse of the order the device returned them.
                            for(int i=remoteAccessEvents.size() - 1; i>=0; i--) {
                                String deviceName = host.deviceManager.getDeviceName(host.uuid, host.uid);
                                int deviceType = host.deviceManager.getDeviceType(host.uuid, host.uid);
                                // Update notification database
                                AccessoryEvent event = remoteAccessEvents.get(i);
                                ContentValues values = new ContentValues();
                                values.put("msg_id", event.event_id);
                                values.put("uuid", event.accessory_uid);
                                values.put("gateway_uid", event.gateway_uid);
                                values.put("name", deviceName);
                                values.put("dev_type", deviceType);
                                values.put("category", 1);
                                values.put("srv_type", event.srv_type);
                                values.put("type", event.char_type);
                                values.put("message", host.resolveEventName(event.srv_type, event.char_type, event.msg_value));
                                values.put("timestamp", event.timestamp);
                                long newRowID = NotificationDbHelper.getInstance(host.activity).addNotification(values);
                                // Progress is published as {events written so far, total IDs}.
                                // count includes events for which addNotification returned -1, and
                                // those are left out of newEvents.
                                count ++;
                                publishProgress(new Integer[]{count, totalSize});

                                if(newRowID != -1) {
                                    // Add item to the new events queue
                                    newEvents.add(new EventItem(newRowID, event.event_id, event.accessory_uid, event.gateway_uid, deviceName,
                                            event.srv_type, event.char_type, deviceType, 1, host.resolveEventName(event.srv_type, event.char_type, event.msg_value), event.timestamp));
                                }
                            }
                        }
                    }

                } catch (IOException e) {
                    // Any of these exceptions ends the remaining batches. Events inserted before
                    // it stay in the database and in newEvents, which is still returned.
                    e.printStackTrace();
                } catch (UnauthorizedException e) {
                    e.printStackTrace();
                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
		}
		
		return newEvents;
	}

	@Override
	protected void onPostExecute(List<EventItem> newEvents) {
		// The pull-to-refresh spinner and the dialog are cleared first, whatever the outcome.
		host.refreshLayout.setRefreshing(false);
		progressDialog.dismiss();
        progressDialog = null;
        if(newEvents != null && newEvents.size() > 0) {
            // Drops the current interval's events so that the reload from the database below does
            // not duplicate them.
            ListIterator<EventItem> it = host.allEvents.listIterator();
            if(it != null) {
                while(it.hasNext()) {
                    EventItem event = it.next();
                    // The interval is half-open here, [first, second), unlike the inclusive check
                    // GetVideoRecordingsTask uses for videos.
                    if(event.timestamp >= host.currentInterval.first && event.timestamp < host.currentInterval.second) {
                        it.remove();
                    }
                }
            }

            // The reload brings in rows stored by earlier syncs as well as the new ones, so the
            // list shows the whole stored interval.
            host.partEvents = host.eventDatabase.getNotificationsByGatewayUidAndTime(host.uid, host.currentInterval.first, host.currentInterval.second);
            host.appendEvents(host.partEvents);
            host.eventList = host.filterDataset(host.allEvents, host.filterIndex);
            host.eventAdapter.setItems(host.eventList);
            // Sections are keyed relative to the second bound of the first fetch interval.
            host.eventAdapter.buildSections(host.fetchIntervals.get(0).second);
            ToastHelper.showToast(host.activity, host.activity.getString(R.string.event_list_uptodate));
        }
        // Runs even when nothing new arrived, so pending updates are still downloaded.
        host.refreshEventList();
        host.downloadPendingUpdates();
	}
	
	@Override
	protected void onCancelled(List<EventItem> newEvents) {

        // Runs instead of onPostExecute after a cancel and repeats the interval rebuild, so rows
        // stored before the cancel still appear. It shows no toast and does not download pending
        // updates.
        ListIterator<EventItem> it = host.allEvents.listIterator();
        if(it != null) {
            while(it.hasNext()) {
                EventItem event = it.next();
                if(event.timestamp >= host.currentInterval.first && event.timestamp < host.currentInterval.second) {
                    it.remove();
                }
            }
        }

        host.partEvents = host.eventDatabase.getNotificationsByGatewayUidAndTime(host.uid, host.currentInterval.first, host.currentInterval.second);
        host.appendEvents(host.partEvents);
        host.eventList = host.filterDataset(host.allEvents, host.filterIndex);
        host.eventAdapter.setItems(host.eventList);
        host.eventAdapter.buildSections(host.fetchIntervals.get(0).second);
        host.refreshEventList();
        progressDialog = null;
	}



}
