package com.quavofen.ndconnect.jsonparser;

/**
 * One recording file. size and length are 0 when the JSON omits them.
 */
public class RecordingFileJsonParser$RecordingVideoInfo {
		public String event_id;
		public String url;
		public long size;
		public int length;
        public boolean bookmark;

		RecordingFileJsonParser$RecordingVideoInfo(String _event_id, String _url, long _size, int _length, boolean _bookmark) {
			this.event_id = _event_id;
			this.url = _url;
			this.size = _size;
			this.length = _length;
            this.bookmark = _bookmark;
		}
	}
