/*
 * Fetches full records for a list of video ids from the hub at the fragment's ip and port. It
 * stores each video that has associated events, along with those events that are not already
 * known. The background pass writes to the fragment's database, recordingVideos, eventVideoMap
 * and, through addEvent, its events. onPostExecute then rebuilds the filtered list, thumbnails,
 * sections and calendar on the UI thread. containsVideoId reports whether an id is in the list
 * saved by doInBackground.
 */
package com.quavofen.ndconnect.pixi;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.util.Pair;

import com.quavofen.ndconnect.command.VideoRecordingCommands;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.jsonparser.AccessoryEventJsonParser;
import com.quavofen.ndconnect.jsonparser.RecordingFullJsonParser;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;


// Fetches the given recordings with their associated events and stores the ones not yet in the database
class FetchSingleRecordingTask extends AsyncTask<List<Long>, Void, List<RecordingFullJsonParser.RecordingVideoFull>> {

    final EventListFragment fragment;
    /**
     * Id list passed to execute; it stays null until doInBackground runs.
     */
    private List<Long> videoIds;

    FetchSingleRecordingTask(final EventListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Linear scan of videoIds that returns false while the list is still null.
     */
    public boolean containsVideoId(final long id) {
        if (videoIds != null) {
            for (Long vid: videoIds) {
                if (vid == id) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected List<RecordingFullJsonParser.RecordingVideoFull> doInBackground(final List<Long>... params) {
        VideoRecordingCommands videoRecordingCommands = new VideoRecordingCommands();
        List<RecordingFullJsonParser.RecordingVideoFull> result = null;
        int i;

        try {
            NdLog.logDebug(fragment.TAG, "GetSingleVideoRecordingTask():id="+ params[0].toString());

            // Only the first list passed to execute is used.
            videoIds = params[0];
            // Uses a new NetworkClient on the fragment's activity. A null result skips all storing
            // and reaches onPostExecute as null.
            result = videoRecordingCommands.getRecordingsFull(
                    new NetworkClient(fragment.activity),
                    fragment.uid, fragment.ip, fragment.port, videoIds);

            if (result != null) {

                for (i=0; i<result.size(); i++) {

                    RecordingFullJsonParser.RecordingVideoFull video;
                    video = result.get(i);

                    // A video without associated events is skipped entirely: it is neither stored
                    // nor added to recordingVideos, and its events are not examined.
                    if (video.video.associated_events != null && video.video.associated_events.size() > 0) {
                        final ContentValues values = new ContentValues();
                        values.put("uuid", fragment.uid);
                        values.put("vid", video.video.video_id);
                        values.put("event_id", video.video.event_id);
                        values.put("url", video.video.url);
                        values.put("thumbnail", video.video.thumbnail);
                        values.put("size", video.video.size);
                        values.put("length", video.video.length);
                        values.put("timestamp", video.video.timestamp);
                        values.put("bookmark", video.video.bookmark);
                        // The associated event ids are stored as the single string produced by
                        // formatIdList.
                        values.put("associated", fragment.formatIdList(video.video.associated_events));
                        // The row id returned by addVideo is kept on the video object.
                        video.video._id = fragment.eventDatabase.addVideo(values);

                        NdLog.logDebug(fragment.TAG, "GetSingleVideoRecordingTask::addVideoRecordings(), VIDEO_ID="+ video.video.video_id + ", ASSOCIATED="+ fragment.formatIdList(video.video.associated_events));
                        // Adds the video to the fragment's recordingVideos through
                        // sortedInsertVideo while still on the background thread.
                        fragment.sortedInsertVideo(video.video, fragment.recordingVideos);

                        // Save in event video map
                        for (Long eventId : video.video.associated_events) {
                            // Each associated event id is mapped to this video for later lookup.
                            fragment.eventVideoMap.put(eventId, video.video);
                        }

                        // prune events from "detail_associated_events" if they already in the database,
                        // walking from the last one to the first
                        long smallestId = video.detail_associated_events.get(0).event_id;
                        // The iterator starts past the last element, so the walk runs from the
                        // last detailed event to the first, and remove() drops matches from
                        // detail_associated_events in place.
                        ListIterator<AccessoryEventJsonParser.AccessoryEvent> checkIter = video.detail_associated_events.listIterator(video.detail_associated_events.size());
                        while(checkIter.hasPrevious()) {
                            long evid = checkIter.previous().event_id;

                            // The scan stops at the first msgId that matches, removing the
                            // candidate, or at the first msgId below smallestId. Example: with
                            // smallestId 100 and msgIds 105, 103, 98, candidate 103 matches and is
                            // removed. Candidate 101 reaches 98, stops and is kept.
                            for (EventItem check: fragment.allEvents) {
                                if (check.msgId == evid) {
                                    checkIter.remove();
                                    break;
                                } else if (check.msgId < smallestId){
                                    break;
                                }
                            }

                        }
                        NdLog.logDebug(fragment.TAG,"GetSingleVideoRecordingTask(): events to add into: " + video.detail_associated_events.size());

                        // put not already-in-db events into database
                        for (final AccessoryEventJsonParser.AccessoryEvent event : video.detail_associated_events) {
                            // check for database entry
                            final EventItem tEventItm = fragment.eventDatabase.getNotificationByMsgIdAndGatewayUid(event.event_id, fragment.uid);
                            // An event already in the database is added from its stored row
                            // instead of being inserted again.
                            if (tEventItm != null) {
                                // This event already exists in database, add the stored one
                                fragment.addEvent(tEventItm);
                            } else {
                                // Name and device type come from the device manager for the
                                // fragment's uuid and uid, so every event inserted in this pass
                                // gets the same values.
                                String name = fragment.deviceManager.getDeviceName(fragment.uuid, fragment.uid);
                                int devType = fragment.deviceManager.getDeviceType(fragment.uuid, fragment.uid);

                                // fill out content values
                                final ContentValues eventValues = new ContentValues();
                                eventValues.put("msg_id", event.event_id);
                                eventValues.put("uuid", event.accessory_uid);
                                eventValues.put("gateway_uid", event.gateway_uid);
                                eventValues.put("name", name);
                                eventValues.put("dev_type", devType);
                                // Events inserted here are always stored with category 1.
                                eventValues.put("category", 1);
                                eventValues.put("srv_type", event.srv_type);
                                eventValues.put("type", event.char_type);
                                // The stored message text is derived from srv_type, char_type and
                                // msg_value by resolveEventName.
                                String message = fragment.resolveEventName(event.srv_type, event.char_type, event.msg_value);
                                eventValues.put("message", message);
                                eventValues.put("timestamp", event.timestamp);

                                // Insert the record and get the id
                                final long recordId = fragment.eventDatabase.addNotification(eventValues);
                                // A record id of -1 is treated as a failed insert, and that event
                                // is not added to the fragment.
                                if (recordId != -1) {
                                    // load the stored EventItem by its record id
                                    final EventItem eventItem = fragment.eventDatabase.getNotificationById(recordId);
                                    fragment.addEvent(eventItem);
                                }
                            }
                        } // for
                    } // if events > 0
                } // for videos returned
            }   // if any videos
        } catch (IOException e) {
            // result keeps the value it had when the exception was thrown, so a failed fetch
            // returns null, and videos stored before a later failure are still returned.
            e.printStackTrace();
        } catch (UnauthorizedException e) {
            e.printStackTrace();
        }
        return result;
    }




    @Override
    protected void onPostExecute(List<RecordingFullJsonParser.RecordingVideoFull> videos) {
        // Rebuilds only when the task was not cancelled, at least one video came back and the
        // fragment is still attached.
        if (videos != null && !isCancelled() && videos.size() > 0 && !fragment.isDetached()) {

            // need to do more than just add: filter and apply thumbnails
            fragment.eventList = fragment.filterDataset(fragment.allEvents, fragment.filterIndex);
            fragment.applyThumbnails();
            fragment.eventAdapter.setItems(fragment.eventList);
            // Sections are built from the second value of the first fetchIntervals pair, which
            // must be a Long, so fetchIntervals must hold at least one pair.
            fragment.eventAdapter.buildSections(((Long) ((Pair) fragment.fetchIntervals.get(0)).second).longValue());
            fragment.refreshCalendarData();
            fragment.eventAdapter.notifyDataSetChanged();
        }
    }
}
