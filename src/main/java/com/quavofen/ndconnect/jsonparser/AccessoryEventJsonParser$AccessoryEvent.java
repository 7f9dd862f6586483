package com.quavofen.ndconnect.jsonparser;

/**
 * One accessory event. JSON "id" is stored in event_id and "value" in msg_value.
 */
public class AccessoryEventJsonParser$AccessoryEvent {
		public long event_id;
		public String accessory_uid;
		public String gateway_uid;
		public String srv_type;
		public String char_type;
		public String msg_value;
		public long timestamp;
        public boolean bookmark;

		public AccessoryEventJsonParser$AccessoryEvent(long _event_id, String _accessory_uid, String _gateway_uid,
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
