/*
 * Mutable record with public fields and no logic. Callers read and update the state and counters
 * directly, and no retry limit is kept here.
 */
package com.quavofen.ndconnect;

/**
 * State of one Bluetooth LE attempt on a device: its address, how far it got, and the retries
 * spent on each step (connect, service discovery, characteristic read and write).
 * state: 3 = read done, 4 = read retries used up, 5 = configured; the Wi-Fi screens also keep the
 * failed step here. errorCode holds the last GATT status.
 */
public class BleCallbackHandler {
	public String address;
	public int state;
	public int errorCode;
	public int connectRetryCount;
	public int discoverRetryCount;
	public int readRetryCount;
	public int writeRetryCount;
}
