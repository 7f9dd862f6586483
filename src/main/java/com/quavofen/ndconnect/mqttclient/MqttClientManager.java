package com.quavofen.ndconnect.mqttclient;

import android.content.Context;

import com.quavofen.ndconnect.util.NdLog;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creates and keeps the MQTT connections to the hubs (one MqttAndroidClient per
 * "protocol://host:port@account" key, kept in MqttConnectionRegistry), installs the
 * MqttCallbackHandler on each, and connects, subscribes and publishes with an MqttActionListener
 * that reports each outcome back to the connection.
 */
public class MqttClientManager {

	private static final String TAG = "MqttClientManager";

	/**
	 * The hub's MQTT port (TLS). A setting, so that a test can point the app at a broker on this
	 * machine.
	 */
	public static int mqttPort = 8883;

	private static MqttClientManager instance = null;

	private final Context context;
	private final MqttConnectionRegistry registry;
	/** Key and time of the last message per connection. */
	private final java.util.HashMap<String, Long> lastActive = new java.util.HashMap<String, Long>();

	private MqttClientManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.registry = MqttConnectionRegistry.getInstance(this.context);
	}

	public static synchronized MqttClientManager getInstance(Context context) {
		if (instance == null) {
			instance = new MqttClientManager(context);
		}
		return instance;
	}

	/**
	 * Returns the connection of account uid to host:port (TLS), creating it the first time.
	 */
	public MqttConnection connect(String uid, String host, int port) {
		return createConnection(uid, host, port);
	}

	public MqttConnection createConnection(String uid, String host, int port) {
		return getTunnelConnection(uid, host, port, true);
	}

	public MqttConnection createConnection(String uid, String host, boolean ssl) {
		return getTunnelConnection(uid, host, ssl ? mqttPort : 1883, ssl);
	}

	public MqttConnection getConnection(String uid, String host, boolean ssl) {
		return createConnection(uid, host, ssl);
	}

	/**
	 * The connection of account uid to host:port, e.g. the local end of a tunnel to the hub.
	 */
	public synchronized MqttConnection getTunnelConnection(String uid, String host, int port, boolean ssl) {
		String key = (ssl ? "ssl://" : "tcp://") + host + ":" + port + "@" + uid;
		MqttConnection connection = registry.getConnection(key);
		if (connection == null) {
			String clientId = "nd-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			connection = MqttConnection.createConnection(clientId, uid, host, port, context, ssl);
			connection.getClient().setCallback(new MqttCallbackHandler(context, connection.getKey(), clientId, uid));
			registry.addConnection(connection);
		}
		return connection;
	}

	public MqttConnection getConnection(String key) {
		return registry.getConnection(key);
	}

	public MqttConnection findConnection(String key) {
		return registry.getConnection(key);
	}

	/**
	 * Opens the session with the user name and password (token) given.
	 */
	public void connect(MqttConnection connection, String user, String password)
			throws MqttException, KeyManagementException, NoSuchAlgorithmException {
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(true);
		options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
		if (user != null) {
			options.setUserName(user);
		}
		if (password != null) {
			options.setPassword(password.toCharArray());
		}
		if (connection.getSslFlag() == 1) {
			// The hub presents its own certificate, accepted as NetworkClient accepts the
			// device's HTTPS certificate.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
			options.setSocketFactory(sslContext.getSocketFactory());
		}
		connection.setConnectOptions(options);
		connection.setStatus(ConnectionStatus.CONNECTING);
		connection.getClient().connect(options, null,
				new MqttActionListener(context, MqttAction.CONNECT, connection.getKey()));
	}

	public void authenticate(MqttConnection connection, String user, String password)
			throws MqttException, KeyManagementException, NoSuchAlgorithmException {
		connect(connection, user, password);
	}

	public void disconnect(MqttConnection connection) throws MqttException {
		connection.setStatus(ConnectionStatus.DISCONNECTING);
		connection.getClient().disconnect(null,
				new MqttActionListener(context, MqttAction.DISCONNECT, connection.getKey()));
	}

	public void subscribe(MqttConnection connection, String[] topics) throws MqttException {
		for (String topic : topics) {
			connection.getClient().subscribe(topic, 0, null,
					new MqttActionListener(context, MqttAction.SUBSCRIBE, connection.getKey(), topic));
		}
	}

	public void unsubscribe(MqttConnection connection, String[] topics) throws MqttException {
		for (String topic : topics) {
			connection.getClient().unsubscribe(topic, null,
					new MqttActionListener(context, MqttAction.UNSUBSCRIBE, connection.getKey(), topic));
		}
	}

	public void subscribeByKey(String key, String[] topics) throws MqttException {
		MqttConnection connection = registry.getConnection(key);
		if (connection != null) {
			subscribe(connection, topics);
		}
	}

	/**
	 * Subscribes on every connected connection whose account is the given uuid.
	 */
	public void subscribeByUuid(String uuid, String[] topics) throws MqttException {
		for (MqttConnection connection : new ArrayList<MqttConnection>(registry.getConnections().values())) {
			if (uuid.equals(connection.getAccount()) && connection.isConnected()) {
				subscribe(connection, topics);
			}
		}
	}

	public void publish(MqttConnection connection, String topic, String json)
			throws MqttException, MqttPersistenceException {
		connection.getClient().publish(topic, json.getBytes(), 0, false, null,
				new MqttActionListener(context, MqttAction.PUBLISH, connection.getKey(), topic));
	}

	/**
	 * Asks the hub of the connection under key to pair the accessory the scan reported.
	 */
	public void connectDevice(String key, DeviceInfo device) throws MqttException, MqttPersistenceException {
		MqttConnection connection = registry.getConnection(key);
		if (connection != null) {
			publish(connection, connection.getAccount() + "/commands",
					"{\"type\":\"connect\",\"uuid\":\"" + device.uuid + "\"}");
		}
	}

	/**
	 * Withdraws a pairing request made with connectDevice.
	 */
	public void cancelPairing(String key, String accessoryUuid) throws MqttException, MqttPersistenceException {
		MqttConnection connection = registry.getConnection(key);
		if (connection != null && connection.isConnected()) {
			publish(connection, connection.getAccount() + "/commands",
					"{\"type\":\"cancel\",\"uuid\":\"" + accessoryUuid + "\"}");
		}
	}

	/**
	 * Records that a message arrived on the connection under key.
	 */
	public void markActive(String key) {
		synchronized (lastActive) {
			lastActive.put(key, System.currentTimeMillis());
		}
	}

	/**
	 * Disconnects and forgets every connection.
	 */
	public void release() {
		for (MqttConnection connection : new ArrayList<MqttConnection>(registry.getConnections().values())) {
			try {
				if (connection.isConnected()) {
					connection.getClient().disconnect();
				}
				connection.getClient().unregisterResources();
			} catch (Exception e) {
				NdLog.logDebug(TAG, "release(): " + e);
			}
			connection.clearListeners();
		}
		registry.getConnections().clear();
	}

	static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
