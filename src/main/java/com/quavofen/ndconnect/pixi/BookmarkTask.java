/*
 * Sends one bookmark add or remove request for a recording in the background while a cancelable
 * progress dialog is shown, then applies the result on the UI thread. The boolean given at
 * construction chooses add or remove, and it is sent with the recording's recordId through
 * VideoRecordingCommands. On success the recording object, its local database row and the bookmark
 * icon are updated and the fragment's callback is notified. On failure a toast names the action
 * that failed.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.database.NotificationDbHelper;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.AsyncTask;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.command.VideoRecordingCommands;
import com.quavofen.ndconnect.provider.VideoRecordingClass;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class BookmarkTask extends AsyncTask<VideoRecordingClass, Integer, Boolean> {
    private final ProgressDialog progressDialog;
    /**
     * True means add and false means remove. It selects the dialog text, the request sent and the
     * new stored state.
     */
    private boolean bookmarked;
    final EventDetailFragment fragment;

    private VideoRecordingClass video;

    public BookmarkTask(EventDetailFragment value, boolean booleanValue) {
        fragment = value;
        bookmarked = booleanValue;
        progressDialog = new ProgressDialog(fragment.activity, 0);
        progressDialog.setCancelable(true);
        // Cancelling the dialog cancels this task. AsyncTask then calls onCancelled instead of
        // onPostExecute, so no result is applied.
        progressDialog.setOnCancelListener(new BookmarkCancelListener(this));

        if (this.bookmarked) {
            progressDialog.setMessage(fragment.getStringSafe(R.string.add_bookmark));
        } else {
            progressDialog.setMessage(fragment.getStringSafe(R.string.remove_bookmark));
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.bookmarked) {
            progressDialog.setMessage(fragment.getStringSafe(R.string.add_bookmark));
        } else {
            progressDialog.setMessage(fragment.getStringSafe(R.string.remove_bookmark));
        }

        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(VideoRecordingClass... parameters) {
        return addOrRemoveBookmark(parameters);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onBookmarkResult(result);
    }

    protected Boolean addOrRemoveBookmark(VideoRecordingClass... vrcs) {
        boolean returnValue = false;

        // Only the first argument is used, so execute must be given at least one recording.
        video = vrcs[0];

        NetworkClient client = new NetworkClient(fragment.activity);
        VideoRecordingCommands commands = new VideoRecordingCommands();


        List<Long> ids = new ArrayList<Long>(1);
        ids.add(video.recordId);

        // Parse, network and authorization failures are only printed. The result stays false, so
        // the failure toast is shown.
        try {
            returnValue = commands.bookmarkRecordings(client, fragment.deviceId,
                    fragment.host, fragment.port, ids, bookmarked);
        } catch (com.google.gson.JsonSyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UnauthorizedException e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    protected void onBookmarkResult(Boolean result) {
        progressDialog.dismiss();

        if (result.booleanValue()) {
            video.bookmarked = bookmarked;

            // update bookmark status of database
            ContentValues values = new ContentValues();
            // The local row is matched by the recording's id, while the server request used its
            // recordId.
            values.put("_id", video.id);
            values.put("bookmark", bookmarked);
            NotificationDbHelper.getInstance(fragment.getActivity()).updateVideo(values);

            // update UI
            if (bookmarked) {
                fragment.bookmarkButton.setImageResource(R.drawable.icon_bookmark_on);
            }
            // un-bookmark
            else {
                fragment.bookmarkButton.setImageResource(R.drawable.icon_bookmark_off);
            }

            // The callback may be null. When it is set, it receives onHumidityRequested after a
            // successful change.
            if (fragment.callback != null) {
                fragment.callback.onHumidityRequested();
            }
        } else {
            if (bookmarked) {
                ToastHelper.showToast(fragment.activity, fragment.getStringSafe(R.string.bookmark_failed));
            }
            // un-bookmark
            else {
                ToastHelper.showToast(fragment.activity, fragment.getStringSafe(R.string.remove_bookmark_failed));
            }
        }
    }
}
