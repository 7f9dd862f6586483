/*
 * Callback contract for reporting loading state and completion to a listener.
 */
package com.quavofen.ndconnect.activity;

public interface StateListener {

	public void setLoading(boolean loading);
	public void notifyFinished();
}
