/*
 * Parses a task notification JSON into its id and status, and keeps the topic it arrived on as the
 * handle.
 */
package com.quavofen.ndconnect.mqttclient;

import com.quavofen.ndconnect.util.NdLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskHandle
{
	public final String handle;
	public long id;
	public String status;

	public TaskHandle(String topic, String messageJson) throws JSONException
	{
		NdLog.logDebug("Debug", "handle:" + topic);
		handle = topic;
		JSONObject notification = new JSONObject(messageJson);
		id = notification.getLong("id");
		status = notification.getString("status");
	}

	/**
	 * True only for the exact, case-sensitive status "done".
	 */
	public boolean isDone() { return status.equals("done"); }
}
