/*
 * Maps a reply containing result and update_interval onto UpdateIntervalResponse with Gson, and
 * closes the stream even when parsing fails.
 */
package com.quavofen.ndconnect.jsonparser;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UpdateIntervalJsonParser extends JsonParser {
	@Override
	public <T> T parse(InputStream is) throws IOException {
		UpdateIntervalResponse response = null;
		Gson gson = new Gson();
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

			response = gson.fromJson(bufferedReader, UpdateIntervalResponse.class);
			return (T) response;
		} finally {
			is.close();
		}
	}

	public static class UpdateIntervalResponse {
		public String result;
		/**
		 * Stays 0 when the key is missing from the reply, since Gson leaves absent fields at their
		 * Java defaults.
		 */
		public int update_interval;
	}
}
