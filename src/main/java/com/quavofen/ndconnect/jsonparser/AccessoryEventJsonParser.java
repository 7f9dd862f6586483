/*
 * Turns a server reply into a list of AccessoryEvent objects. The whole stream is read into one
 * string, parsed as a JSON object, and each element of its "accessory_events" array becomes an
 * event. Every field is read with the strict get* methods, so any missing key or wrong type stops
 * parsing. The caught JSONException then returns the events built so far, which may be an empty
 * list but is never null.
 */
package com.quavofen.ndconnect.jsonparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessoryEventJsonParser extends JsonParser {
	private final String TAG = "AccessoryEventJsonParser";

	@Override
	public <T> T parse(InputStream is) throws IOException {
		List<AccessoryEvent> accessoryEventList = new ArrayList<AccessoryEvent>();
		StringBuilder builder = new StringBuilder(1024 * 8);
		String line;
		
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));

		// Read Server Response
		while((line = reader.readLine()) != null)
		{
			// Append server response in string
			builder.append(line);
		}
		
		try {
			JSONObject json = new JSONObject(builder.toString());

			JSONArray accessory_events = json.getJSONArray("accessory_events");
			
			for (int i = 0; i < accessory_events.length(); i++) {
				JSONObject video_obj = accessory_events.getJSONObject(i);
				
				AccessoryEvent accessoryEvent = new AccessoryEvent(
						video_obj.getLong("id"),
						video_obj.getString("accessory_uid"), 
						video_obj.getString("gateway_uid"), 
						video_obj.getString("srv_type"),
						video_obj.getString("char_type"),
						video_obj.getString("value"),
						video_obj.getLong("timestamp"),
						video_obj.getBoolean("bookmark"));
				accessoryEventList.add(accessoryEvent);

			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}

		// The unchecked cast means callers must expect a List<AccessoryEvent>.
		return (T) accessoryEventList;
	}

    /**
     * Plain holder for one accessory event. The JSON key "id" is stored as event_id and the key
     * "value" as msg_value.
     */
    public static class AccessoryEvent {
    		public long event_id;
    		public String accessory_uid;
    		public String gateway_uid;
    		public String srv_type;
    		public String char_type;
    		public String msg_value;
    		public long timestamp;
            public boolean bookmark;

    		public AccessoryEvent(long _event_id, String _accessory_uid, String _gateway_uid,
    				String _srv_type, String _char_type, String _value, long _timestamp,boolean _bookmark) {
    			this.event_id     = _event_id;
    			this.accessory_uid   = _accessory_uid;
    			this.gateway_uid = _gateway_uid;
    			this.srv_type  = _srv_type;
    			this.char_type = _char_type;
    			this.msg_value     = _value;
    			this.timestamp      = _timestamp;
                this.bookmark = _bookmark;
    		}
    	}
}
