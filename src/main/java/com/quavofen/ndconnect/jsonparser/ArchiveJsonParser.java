/*
 * Maps an archive description (name, version, url and size, all strings) directly onto
 * ArchiveResponse with Gson, and closes the input stream in every case.
 */
package com.quavofen.ndconnect.jsonparser;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ArchiveJsonParser extends JsonParser {
	@Override
	public <T> T parse(InputStream is) throws IOException {
		ArchiveResponse response = null;
		Gson gson = new Gson();
		
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			
			response = gson.fromJson(reader, ArchiveResponse.class);
		} finally {
			// Closing in finally releases the stream even when Gson throws on malformed JSON.
			is.close();
		}
		return (T) response;
	}

	public static class ArchiveResponse {
		public String name;
		public String version;
		public String url;
		public String size;
	}
}
