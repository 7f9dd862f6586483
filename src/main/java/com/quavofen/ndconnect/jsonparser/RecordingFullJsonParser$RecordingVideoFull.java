package com.quavofen.ndconnect.jsonparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a RecordingVideo together with the full events behind its associated_events ids.
 */
public class RecordingFullJsonParser$RecordingVideoFull {
        public RecordingListJsonParser$RecordingVideo video;

        public List<AccessoryEventJsonParser$AccessoryEvent> detail_associated_events = new
                ArrayList<AccessoryEventJsonParser$AccessoryEvent>();

        public RecordingFullJsonParser$RecordingVideoFull(long _id, long _video_id, long _event_id, String _url,
                                  String _thumbnail, int _size, int _length, long _timestamp,
                                  boolean _bookmark) {
            // Starts with an empty, non-null id list so addAccessoryEvent can append.
            List<Long> _associated_events = new ArrayList<Long>();
            video = new RecordingListJsonParser$RecordingVideo(_id, _video_id, _event_id, _url, _thumbnail, _size,
                    _length,
                    _timestamp, _bookmark, _associated_events);
        }

        /**
         * Index i of video.associated_events and of detail_associated_events always refer to the
         * same event.
         */
        public void addAccessoryEvent(AccessoryEventJsonParser$AccessoryEvent accessoryEvent) {
            video.associated_events.add(accessoryEvent.event_id);
            detail_associated_events.add(accessoryEvent);
        }
    }
