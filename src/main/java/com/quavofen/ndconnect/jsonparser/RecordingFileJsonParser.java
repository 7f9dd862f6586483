/*
 * Parses a recordings reply into RecordingVideoInfo items, and logs the whole body first. Unless
 * "result" is "ok", or when the body is not valid JSON, it returns null. Otherwise it returns a
 * list, which is empty when "video_recordings" is absent. Every field is read with opt*, so
 * missing values become "", 0 or false instead of failing.
 */
package com.quavofen.ndconnect.jsonparser;

import com.quavofen.ndconnect.util.NdLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingFileJsonParser extends JsonParser {
	private final String TAG = "RecordingFileJsonParser";
	
	@Override
	public <T> T parse(InputStream is) throws IOException {
		StringBuilder builder = new StringBuilder();
		String line;
		
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));

		// Read Server Response
		while((line = reader.readLine()) != null)
		{
			// Append server response in string
			builder.append(line);
		}
		
		NdLog.logDebug(TAG, "parse:" + builder.toString());
		
		List<RecordingVideoInfo> recordingVideoInfoList = null;
		try {
			JSONObject jResponse = new JSONObject(builder.toString());
			// optString returns "" for a missing key, so the null check always passes, and a
			// missing result simply fails the "ok" comparison.
			String result = jResponse.optString("result");
			
			if (result != null && result.equals("ok")) {
				recordingVideoInfoList = new ArrayList<RecordingVideoInfo>();
				JSONArray video_recordings = jResponse
						.optJSONArray("video_recordings");
				// The null check inside the loop condition lets a missing array yield an empty
				// list rather than an exception.
				for (int i = 0; video_recordings != null && i < video_recordings.length(); i++) {
					JSONObject video_obj = video_recordings.getJSONObject(i);
					recordingVideoInfoList.add(new RecordingVideoInfo(video_obj
							.optString("event_id"), 
							video_obj.optString("url"), 
							video_obj.optLong("size"), 
							video_obj.optInt("length"), 
							video_obj.optBoolean("bookmark")));
				}
			}
		} catch (JSONException e) {
			// An element that is not a JSON object ends parsing here and leaves the list with the
			// entries read before it.
			e.printStackTrace();
		}
		return (T) recordingVideoInfoList;
	}

    public static class RecordingVideoInfo {
    		public String event_id;
    		public String url;
    		public long size;
    		public int length;
            public boolean bookmark;

    		RecordingVideoInfo(String _event_id, String _url, long _size, int _length, boolean _bookmark) {
    			this.event_id = _event_id;
    			this.url = _url;
    			this.size = _size;
    			this.length = _length;
                this.bookmark = _bookmark;
    		}
    	}
}
