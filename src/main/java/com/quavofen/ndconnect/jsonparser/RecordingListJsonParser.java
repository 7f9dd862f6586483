/*
 * Parses a recording list in which each recording carries only the IDs of its associated events,
 * and logs each line as it is read. The list is created empty and replaced by a new empty one once
 * result is "ok", so the caller always gets a list, never null. A missing "video_recordings"
 * array, or any missing required field, raises a JSONException. That exception is caught, and the
 * recordings parsed before it are kept.
 */
package com.quavofen.ndconnect.jsonparser;

import com.quavofen.ndconnect.util.NdLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingListJsonParser extends JsonParser {
	private final String TAG = "RecordingListJsonParser";

	@Override
	public <T> T parse(InputStream is) throws IOException {
		List<RecordingVideo> videoList = new ArrayList<RecordingVideo>();
		StringBuilder builder = new StringBuilder(1024 * 8);
		String line;

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		// Read Server Response
		while ((line = reader.readLine()) != null) {
			// Append server response in string
			builder.append(line);
			NdLog.logDebug(TAG, line);
		}

		try {
			JSONObject jResponse = new JSONObject(builder.toString());
			String result = jResponse.optString("result");
			if (result != null && result.equals("ok")) {
				videoList = new ArrayList<RecordingVideo>();
				JSONArray video_recordings = jResponse
						.getJSONArray("video_recordings");
				for (int i = 0; i < video_recordings.length(); i++) {
					JSONObject video_obj = video_recordings.getJSONObject(i);
					// Stays null, not empty, when the recording has no "associated_events" array,
					// so consumers must handle null.
					List<Long> associated_events = null;
					
					JSONArray associated = video_obj.optJSONArray("associated_events");
					
					if (associated != null) {
						associated_events = new ArrayList<Long>();
						
						for (int j = 0; j < associated.length(); j++)
							associated_events.add(associated.getLong(j));
					} else {
						NdLog.logDebug(TAG, "RecordingListJsonParser::parse(), " + video_obj.toString());
					}
					
					
					// The first argument -1 marks a recording that has no local row ID yet. "id"
					// is optional and defaults to 0.
					videoList.add(new RecordingVideo(-1, video_obj
							.optLong("id"), video_obj.getLong("event_id"), video_obj
							.getString("url"), video_obj.getString("thumbnail"),
							video_obj.getInt("size"), video_obj.getInt("length"),
							video_obj.getLong("timestamp"), video_obj
									.getBoolean("bookmark"), associated_events));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return (T) videoList;
	}

	/**
	 * Reads the stream as UTF-8 in 1024-character chunks. Unlike the readLine loops, this keeps
	 * line breaks. It closes the stream and returns "" for a null stream.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {        
			return "";
		}
	}

    /**
     * Shared record type, also wrapped by RecordingFullJsonParser.RecordingVideoFull. Size and
     * length are ints, while IDs and the timestamp are longs.
     */
    public static class RecordingVideo {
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

    		public RecordingVideo(long id, long _video_id, long _event_id, String _url,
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
}
