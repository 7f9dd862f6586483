/*
 * Runs one bookmark request for a set of events. The constructor collects the recordings mapped to
 * each event, and onPreExecute shows a progress dialog. doInBackground sends all video ids in one
 * call to the camera stored for fragment.uid and, only on success, updates the events, the
 * recordings and their database rows. onPostExecute then refreshes the fragment's calendar and
 * list, or shows a failure toast. The fragment owns all the shared state the task reads and
 * changes.
 */
package com.quavofen.ndconnect.pixi;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.VideoRecordingCommands;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.jsonparser.RecordingListJsonParser.RecordingVideo;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Adds or removes the bookmark on the recordings of one or more events
class EventBookmarkTask extends AsyncTask<Void, Void, Boolean> {
    final EventListFragment fragment;
    private final ProgressDialog progressDialog;
    private List<EventItem> events;
    private List<RecordingVideo> videoList;
    private boolean bookmarked;


    /**
     * Events with no entry in eventVideoMap stay in events but send no id to the server.
     */
    public EventBookmarkTask(final EventListFragment fragment, final List events, final boolean bookmarked) {
        super();

        this.fragment = fragment;
        this.bookmarked = bookmarked;

        // The caller's list is kept as it is, so the flags later set on its items are the caller's
        // own objects.
        this.events = events;
        // Sized for one recording per event. Events without a recording leave the list shorter.
        videoList = new ArrayList(this.events.size());

        for (EventItem evItem: this.events) {
            RecordingVideo video = fragment.eventVideoMap.get(evItem.msgId);
            if (video != null) {
                videoList.add(video);
            }
        }
        // Back cancels the task through EventBookmarkCancelListener; the single-event constructor sets
        // no cancel listener.
        progressDialog = new ProgressDialog(fragment.activity, 0);
        // Touching outside never dismisses the dialog; only back does.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new EventBookmarkCancelListener(this));

    }

    public EventBookmarkTask(final EventListFragment fragment, final EventItem event, final boolean bookmarked) {
        super();

        this.fragment = fragment;
        this.bookmarked = bookmarked;
        this.events = new ArrayList(1);
        this.events.add(event);

        videoList = new ArrayList(1);
        RecordingVideo video = fragment.eventVideoMap.get(event.msgId);
        if (video != null) {
            videoList.add(video);
        }

        progressDialog = new ProgressDialog(fragment.activity, 0);
        // Back still dismisses this dialog, but the task keeps running and its result is applied
        // when it finishes.
        progressDialog.setCancelable(true);
    }

    @Override
    protected void onPreExecute() {
        if (bookmarked) {
            progressDialog.setMessage(fragment.getStringIfAttached(R.string.add_bookmark));
        } else {
            progressDialog.setMessage(fragment.getStringIfAttached(R.string.remove_bookmark));
        }
        // Shown on the UI thread before the background work starts, so the dialog covers the whole
        // request.
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        // Starts true, so an empty video list counts as success and still refreshes the view.
        boolean result = true;
        NetworkClient networkClient = new NetworkClient(fragment.activity);
        VideoRecordingCommands videoRecord = new VideoRecordingCommands();
        // Missing camera info counts as failure only when there are videos to send.
        ConnectionInfo camera = fragment.thumbnailInfoByUid.get(fragment.uid);

        if (videoList != null && videoList.size() > 0) {
            // Example: recordings with video_id 12 and 40 send the ids [12, 40] in a single
            // request.
            List<Long> ids = new ArrayList<Long>(videoList.size());
            for (RecordingVideo video : videoList) {
                ids.add(video.video_id);
            }

            if (camera != null) {
                // Any exception below leaves this false.
                result = false;
                try {
                    // One call covers all ids. When it returns normally, its boolean becomes the
                    // task's result.
                    result = videoRecord.bookmarkRecordings(networkClient, fragment.uid,
                            camera.ip, camera.port, ids, bookmarked);

                    // Local objects and database rows change only after the server accepts, so a
                    // failure leaves them as they were.
                    if (result) {
                        for (EventItem e : events) {
                            // The event objects are shared with the fragment's lists, so the list
                            // shows the new flag without a reload.
                            e.bookmarked = bookmarked;
                        }
                        if (videoList != null) {
                            for (RecordingVideo video : videoList) {
                                // Both the in-memory recording and its stored row get the same
                                // flag, so they stay in step.
                                video.bookmark = bookmarked;
                                ContentValues values = new ContentValues();
                                // Rows are keyed by the local _id, not by the server video_id.
                                values.put("_id", video._id);
                                values.put("bookmark", bookmarked);
                                fragment.eventDatabase.updateVideo(values);
                            }
                        }
                    }

                } catch (com.google.gson.JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (UnauthorizedException e) {
                    e.printStackTrace();
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute (final Boolean result) {
        // Not reached after the task is cancelled, because AsyncTask then calls onCancelled
        // instead.
        progressDialog.dismiss();

        // On failure, the toast text matches whether the bookmark was being added or removed.
        if (result) {
            // Success refreshes the bookmarked days, the calendar and the list from the objects
            // updated in doInBackground.
            fragment.updateBookmarkedDays(videoList, bookmarked);
            fragment.refreshCalendarData();
            fragment.eventAdapter.notifyDataSetChanged();
        } else {
            if (bookmarked) {
                ToastHelper.showToast(fragment.activity, fragment.getStringIfAttached(R.string.bookmark_failed));
            } else {
                ToastHelper.showToast(fragment.activity, fragment.getStringIfAttached(R.string.remove_bookmark_failed));
            }
        }
    }
};
