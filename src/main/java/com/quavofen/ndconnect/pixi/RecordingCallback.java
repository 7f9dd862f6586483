/*
 * Receives the selected event together with its recording, and a notice when the selection is
 * cleared.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.jsonparser.RecordingListJsonParser.RecordingVideo;

public interface RecordingCallback {

    void onRecordingSelected(EventItem event, RecordingVideo recording);
    void onSelectionCleared();
}
