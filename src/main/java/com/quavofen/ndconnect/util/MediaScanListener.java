/*
 * Completion callback for refreshMediaScan. When the media scanner finishes, it deletes the
 * placeholder file it was given, along with a scan broadcast, through FileUtil.deleteFileAndScan.
 */
package com.quavofen.ndconnect.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
	private final Context context;
	private final File file;

	MediaScanListener(Context context, File file) {
		this.context = context;
		this.file = file;
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// The scanned path and URI are ignored. The file captured at construction is the one
		// removed.
		FileUtil.deleteFileAndScan(this.context, this.file);
	}

}
