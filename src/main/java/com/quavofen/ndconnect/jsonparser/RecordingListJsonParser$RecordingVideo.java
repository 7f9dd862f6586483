package com.quavofen.ndconnect.jsonparser;

import java.util.List;

/**
 * One listed recording. _id is -1 from both parsers. associated_events may be null from
 * RecordingListJsonParser but is never null from RecordingVideoFull.
 */
public class RecordingListJsonParser$RecordingVideo {
		public long _id;
		public long video_id;

		public long event_id;
		public String url;
		public String thumbnail;
		public int size;
		public int length;
		public long timestamp;
        public boolean bookmark;
		public List<Long> associated_events;

		public RecordingListJsonParser$RecordingVideo(long id, long _video_id, long _event_id, String _url,
				String _thumbnail, int _size, int _length, long _timestamp,
				boolean _bookmark, List<Long> _associated_events) {
			this._id = id;
			this.video_id = _video_id;
			this.event_id = _event_id;
			this.url = _url;
			this.thumbnail = _thumbnail;
			this.size = _size;
			this.length = _length;
			this.timestamp = _timestamp;
            this.bookmark = _bookmark;
			this.associated_events = _associated_events;
		}
	}
