/*
 * Single-method callback that hands back a yes/no result, as DirectConnectResultCallback
 * implements.
 */
package com.quavofen.ndconnect;

public interface BooleanCallback {
	public void onResult(boolean b);
}
