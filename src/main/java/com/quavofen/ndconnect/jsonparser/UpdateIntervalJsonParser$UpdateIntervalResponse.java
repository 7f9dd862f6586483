package com.quavofen.ndconnect.jsonparser;

/**
 * update_interval stays 0 when the key is absent.
 */
public class UpdateIntervalJsonParser$UpdateIntervalResponse {
		public String result;
		public int update_interval;
	}
