/*
 * Value object that bundles a bitmap with its list position and key and the ThumbLoaderService
 * passed in; every field is final.
 */
package com.quavofen.ndconnect;

import android.graphics.Bitmap;

public class ThumbBitmapResult {

/*attributes------------------------------------------------*/
	final ThumbLoaderService service;
	public final int position;
	public final String key;
	public final Bitmap bitmap;

/*operation-------------------------------------------------*/
	public ThumbBitmapResult(ThumbLoaderService s, int p, String k, Bitmap b) {
		service = s;
		position = p;
		key = k;
		bitmap = b;
	}
	
}
