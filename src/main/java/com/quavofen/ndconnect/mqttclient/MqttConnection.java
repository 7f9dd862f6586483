/*
 * Wraps one Paho MqttAndroidClient together with its identity, connection status, timestamped
 * history lines and per-topic last-activity times. Every status change, history line and
 * recordHistory call is pushed synchronously to registered PropertyChangeListeners. Each change is
 * described only by the property name, with null old and new values. createConnection builds both
 * the connection key and the broker URI from the SSL flag, host and port.
 */
package com.quavofen.ndconnect.mqttclient;

import android.content.Context;
import android.util.Log;

import com.quavofen.ndconnect.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class MqttConnection
{
	private String key = null;
	private String clientId = null;
	private String account = null;
	private String host = null;
	private int port = 0;
	private ConnectionStatus status = ConnectionStatus.NONE;
	private ArrayList<String> history = null;
	private MqttAndroidClient client = null;
	private Map<String, Long> lastActivity = null;
	private ArrayList<PropertyChangeListener> listeners = new ArrayList<>();
	private MqttConnectOptions connectOptions;
	private Context context = null;
	private boolean useSsl = false;
	private long lastUpdate = -1;

	/**
	 * history must exist before appendHistory runs, because that call adds the creation line to
	 * it.
	 */
	public MqttConnection(String key, String clientId, String account, String host, int port, Context context, MqttAndroidClient client, boolean unionRegistry) {
		this.key = key;
		this.clientId = clientId;
		this.account = account;
		this.host = host;
		this.port = port;
		this.context = context;
		this.client = client;
		useSsl = unionRegistry;
		this.history = new ArrayList<>();
		appendHistory(new StringBuffer().append("Client: ").append(clientId).append(" created").toString());
		this.lastActivity = new HashMap<>();
	}

	public String getKey() { return key; }
	public String getClientId() { return clientId; }
	public String getAccount() { return account; }
	public String getHost() { return host; }
	public int getSslFlag() { return useSsl ? 1 : 0; }

	public boolean isActive() {
		return (status == ConnectionStatus.CONNECTED || status == ConnectionStatus.CONNECTING);
	}

	public boolean isConnected() { return status == ConnectionStatus.CONNECTED; }

	public void setStatus(ConnectionStatus status) {
		this.status = status;
		// Listeners receive no values and must read the status back. The property name carries
		// this connection's key.
		String propName = "connectionStatus#" + this.key;
		fireChange(new PropertyChangeEvent(this, propName, null, null));
	}

	public void setConnectOptions(MqttConnectOptions connectionOptions) { connectOptions = connectionOptions; }

	public MqttAndroidClient getClient() { return client; }

	/**
	 * A listener already present, judged by equals, is not added again, so each listener gets each
	 * event once.
	 */
	public void addListener(PropertyChangeListener l) {
		if(!this.listeners.contains(l)){
			this.listeners.add(l);
		}
	}

	public void removeListener(PropertyChangeListener l) {
		if(l!=null){
			this.listeners.remove(l);
		}
	}

	public void clearListeners() { this.listeners.clear(); }

	/**
	 * Calls listeners on the caller's thread in registration order. A listener that adds or
	 * removes listeners during the call makes the ArrayList iterator throw
	 * ConcurrentModificationException.
	 */
	private void fireChange(PropertyChangeEvent evt) {
		for (PropertyChangeListener l : this.listeners) {
			l.propertyChange(evt);
		}
	}

	public static MqttConnection createConnection(String clientId, String account, String host, int port, Context context, boolean unionRegistry) {
		String protocol;
		String prefix;
		String key;
		if (unionRegistry) {
			protocol = "ssl://";
			prefix = "ssl://";
			key = prefix + host + ":" + port + "@" + account;
		} else {
			protocol = "tcp://";
			prefix = "tcp://";
			key = prefix + host + ":" + port + "@" + account;
		}
		Log.d("Debug", "createConnection(): clientId = " + clientId);
		MqttAndroidClient client = new MqttAndroidClient(context, protocol + host + ":" + port, clientId);
		return new MqttConnection(key, clientId, account, host, port, context, client, unionRegistry);
	}

	/**
	 * Each entry is the text followed by the current time, formatted with the dateFormat resource
	 * pattern and wrapped by the timestamp string.
	 */
	public void appendHistory(String historyEntry) {
		String pattern = context.getString(R.string.dateFormat);
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		String date = format.format(new Date());
		String timestamp = context.getString(R.string.timestamp, date);

		this.history.add(historyEntry + timestamp);
		fireChange(new PropertyChangeEvent(this, "history", null, null));
	}

	/**
	 * Stamps the topic's last-activity time and fires an event named like
	 * "history#SUBSCRIBE#t#true"; it adds no history line.
	 */
	public void recordHistory(String action, String topic, boolean sucess){
		String propName = "history#" + action + "#" + topic + "#" + sucess;
		lastActivity.put(topic, System.currentTimeMillis());
		fireChange(new PropertyChangeEvent(this, propName, null, null));
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		// The result is the client id, a newline and a space, the localized status text, then a
		// space and the host.
		result.append(clientId + "\n ");
		switch(status){
			case CONNECTING:
				result.append(context.getString(R.string.connecting));
				break;
			case CONNECTED:
				result.append(context.getString(R.string.connectedto));
				break;
			case DISCONNECTING:
			result.append(context.getString(R.string.disconnecting));
				break;
			case DISCONNECTED:
				result.append(context.getString(R.string.disconnected));
				break;
			case ERROR:
				result.append(context.getString(R.string.connectionError));
				break;
			case NONE:
				result.append(context.getString(R.string.no_status));
				break;
		}
		result.append(" " + host);
		return result.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the key, so two connections with the same scheme, host, port
		// and account are equal.
		if (!(obj instanceof MqttConnection)) {
			return false;
		} else {
			return key.equals(((MqttConnection) obj).key);
		}
	}
}
