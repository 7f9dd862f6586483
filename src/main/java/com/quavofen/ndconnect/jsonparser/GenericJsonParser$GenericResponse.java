package com.quavofen.ndconnect.jsonparser;

/**
 * Only result is read; Gson ignores any other keys.
 */
public class GenericJsonParser$GenericResponse {
		String result;
	}
