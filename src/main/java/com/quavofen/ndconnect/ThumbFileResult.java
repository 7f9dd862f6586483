/*
 * Value object that bundles a File with its list position and key and the ThumbLoaderService
 * passed in; every field is final.
 */
package com.quavofen.ndconnect;

import java.io.File;

public class ThumbFileResult {

/*attributes------------------------------------------------*/
	final ThumbLoaderService service;
	public final int position;
	public final String key;
	public final File file;

/*operation-------------------------------------------------*/
	public ThumbFileResult(ThumbLoaderService s, int p, String k, File f) {
		service = s;
		position = p;
		key = k;
		file = f;
	}
	
}
