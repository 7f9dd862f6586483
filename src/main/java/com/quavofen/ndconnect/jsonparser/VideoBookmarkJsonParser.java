/*
 * Reduces a bookmark-change reply to a Boolean that is true only when its "result" field is "ok".
 */
package com.quavofen.ndconnect.jsonparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoBookmarkJsonParser extends JsonParser {

	@Override
	public <T> T parse(InputStream is) throws IOException {
		// Starts as false, so invalid JSON or a missing result field both yield false.
		Boolean result = false;
		StringBuilder builder = new StringBuilder(1024 * 8);
		String line;
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		// Read Server Response
		while((line = reader.readLine()) != null)
		{
			// Append server response in string
			builder.append(line);
		}
		
		try {
			JSONObject response = new JSONObject(builder.toString());
			// optString gives "" for a missing key, so the equals call cannot fail on null.
			result = response.optString("result").equals("ok");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return (T) result;
	}

}
