/*
 * Reduces a reply of the form {"result": ...} to a Boolean and closes the stream afterwards,
 * whether parsing succeeded or failed.
 */
package com.quavofen.ndconnect.jsonparser;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GenericJsonParser extends JsonParser {
	@Override
	public <T> T parse(InputStream is) throws IOException {
		GenericResponse response = null;
		Gson gson = new Gson();
		
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			
			response = gson.fromJson(reader, GenericResponse.class);
			
			// Returns true only when result is exactly "ok". The comparison is case-sensitive.
			return (T) Boolean.valueOf(response.result.equals("ok"));
		} finally {
			is.close();
		}
	}

    public static class GenericResponse {
    		String result;
    	}
}
