/*
 * Callback for the FileUtil copy methods, which pass in the total bytes copied so far after each
 * buffer is written.
 */
package com.quavofen.ndconnect.util;

public interface ProgressListener {
	public void onProgress(long copiedBytes);
}
