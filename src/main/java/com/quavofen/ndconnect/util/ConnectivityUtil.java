/*
 * Static helpers over ConnectivityManager and WifiManager: they report whether the phone is online
 * or on Wi-Fi, read the current SSID and local IP, join a Wi-Fi, and pin the process's traffic to
 * Wi-Fi. connectWifi builds a WifiConfiguration from a name, a security mode and a passphrase,
 * then hands it to join, which turns Wi-Fi on, adds the network and reconnects. bindProcessToWifi
 * posts an event afterwards so that discovery restarts on the bound network.
 */
package com.quavofen.ndconnect.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import de.greenrobot.event.EventBus;

/** Network state of the phone: connectivity, the Wi-Fi network, and joining a Wi-Fi. */
public class ConnectivityUtil {

	/** True when any network is connected. */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, which reads as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the active network is a connected Wi-Fi. */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The connection info of the current Wi-Fi, or null when the phone is on no Wi-Fi. */
	public static WifiInfo getWifiInfo(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			return null;
		}
		WifiInfo info = wm.getConnectionInfo();
		// A network id of -1 means no configured network is associated, so the info is treated as
		// absent.
		if (info == null || info.getNetworkId() == -1) {
			return null;
		}
		return info;
	}

	/** The SSID of the current Wi-Fi without quotes, or "" when there is none. */
	public static String getSsid(Context context) {
		WifiInfo info = getWifiInfo(context);
		if (info == null || info.getSSID() == null) {
			return "";
		}
		String ssid = info.getSSID();
		// Strips surrounding quotes, e.g. "Home" in quotes becomes Home; an unquoted value passes
		// unchanged.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/** The Wi-Fi network among the phone's networks, or null if none. */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Network getWifiNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns the first network with Wi-Fi transport, in the order the system lists them.
		for (Network network : cm.getAllNetworks()) {
			NetworkCapabilities caps = cm.getNetworkCapabilities(network);
			if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
				return network;
			}
		}
		return null;
	}

	/**
	 * Binds the process to the Wi-Fi network so requests reach a device on a Wi-Fi without
	 * internet access (otherwise the system may route them over mobile data), then tells LAN
	 * discovery to restart (MessageEvent).
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void bindProcessToWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network wifi = getWifiNetwork(context);
		// bindProcessToNetwork exists from API 23, and older releases use the static setter. A
		// null network clears any binding.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			cm.bindProcessToNetwork(wifi);
		} else {
			ConnectivityManager.setProcessDefaultNetwork(wifi);
		}
		// Posted even when no Wi-Fi was found, so listeners restart whatever the binding outcome.
		EventBus.getDefault().post(new MessageEvent());
	}

	/** The first non-loopback address of the phone (IPv4 or IPv6), or "" if there is none. */
	public static String getIpAddress(boolean useIPv4) {
		try {
			// Interfaces and addresses are scanned in system order, and the first address of the
			// requested family wins.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress()) {
						continue;
					}
					String host = addr.getHostAddress();
					boolean isIPv4 = addr instanceof Inet4Address;
					if (useIPv4 && isIPv4) {
						return host;
					}
					if (!useIPv4 && !isIPv4) {
						int zone = host.indexOf('%');
						// IPv6 addresses drop their zone suffix and are uppercased, e.g.
						// fe80::1%wlan0 becomes FE80::1.
						return zone < 0 ? host.toUpperCase() : host.substring(0, zone).toUpperCase();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Joins the given Wi-Fi. security is "none", "wep" or "wpapsk"; a network without a bssid is
	 * joined as a hidden network (probed by name).
	 */
	public static void connectWifi(Context context, String ssid, String security, String passphrase, String bssid) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID and text keys wrapped in double quotes.
		config.SSID = "\"" + ssid + "\"";
		if (bssid != null && bssid.length() > 0) {
			config.BSSID = bssid;
		} else {
			config.hiddenSSID = true;
		}
		// WEP uses no key management, allows open and shared authentication, and puts the
		// passphrase in as text key 0.
		if ("wep".equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.wepKeys[0] = "\"" + passphrase + "\"";
			config.wepTxKeyIndex = 0;
		} else if ("wpapsk".equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + passphrase + "\"";
		} else {
			// Any other security value, null included, gives an open network.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		join(context, config);
	}

	/** Joins the device's own WPA-PSK access point with the given name and password. */
	public static void connectToWifiDirectly(Context context, String ssid, String password) {
		connectWifi(context, ssid, "wpapsk", password, null);
	}

	private static void join(Context context, WifiConfiguration config) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wm.isWifiEnabled()) {
			wm.setWifiEnabled(true);
		}
		// addNetwork returns -1 when the configuration is rejected, and then nothing else happens.
		int networkId = wm.addNetwork(config);
		if (networkId != -1) {
			// Disconnecting first, then enabling with disableOthers set and reconnecting, moves
			// the phone to the new network rather than leaving it on the current one.
			wm.disconnect();
			wm.enableNetwork(networkId, true);
			wm.reconnect();
		}
	}
}
