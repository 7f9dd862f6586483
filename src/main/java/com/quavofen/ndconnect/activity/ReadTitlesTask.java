/*
 * Fills in names for the rows of an audio disc. For each track of the first DiscInfo given, it
 * looks a title up by the track's isrc, builds a file name and publishes the track index with that
 * name. On the UI thread, applyTitle puts the name on the matching row of fileList. Cancelling
 * stops the loop before the next track.
 */
package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.IsrcLookup;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.xmlparser.DiscInfo;
import com.quavofen.ndconnect.xmlparser.DiscTrack;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class ReadTitlesTask extends AsyncTask<DiscInfo, String, Void> {
    final NextDriveFragment fragment;

    ReadTitlesTask(NextDriveFragment nextDriveFragment) {
        this.fragment = nextDriveFragment;
    }

    protected Void readTitles(DiscInfo... discInfoArr) {
        for (DiscTrack discTrack : discInfoArr[0].tracks) {
            if (isCancelled()) {
                break;
            }
            try {
                String isrc = new IsrcLookup().lookupIsrc(this.fragment.storageHelper, discTrack.isrc);
                NdLog.logDebug("NextDriveFragment", "title=\"" + isrc + "\"");
                // The track number is zero-padded to the digit count of the track total. With 12
                // tracks, track 3 becomes "03-<title>.wav". trackNumber must parse as an int. A
                // reply without a recording leaves the row's name as it is.
                if (isrc != null) publishProgress(discTrack.index, String.format("%0" + String.valueOf(discInfoArr[0].tracks.size()).length() + "d-%s.wav", Integer.valueOf(Integer.parseInt(discTrack.index)), isrc));
            } catch (IOException e) {
                // A failed lookup for one track is logged and the loop moves on to the next track.
                e.printStackTrace();
            } catch (XmlPullParserException e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    @Override // android.os.AsyncTask
    protected Void doInBackground(DiscInfo... discInfoArr) {
        return readTitles(discInfoArr);
    }

    protected void applyTitle(String... strArr) {
        // Track numbers start at 1 and rows at 0, so track "3" renames fileList row 2; this
        // requires the rows to be in track order.
        int index = Integer.parseInt(strArr[0]) - 1;
        this.fragment.fileList.get(index).name = strArr[1];
        this.fragment.isItemVisible(index);
        super.onProgressUpdate(strArr);
    }

    @Override // android.os.AsyncTask
    protected void onProgressUpdate(String... strArr) {
        applyTitle(strArr);
    }
}
