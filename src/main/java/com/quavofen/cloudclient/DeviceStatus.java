/*
 * Data holder for a device status report: type decides whether statusCode or the uuid and base64
 * statusString are meaningful.
 */
package com.quavofen.cloudclient;

public class DeviceStatus {
	public static final int TYPE_STATUS_CODE = 0;
	public static final int TYPE_LINKNEXT_SERVICE_DISCOVERY = 1;
	public static final int CODE_NOT_FOUND = 0;
	public static final int CODE_OFFLINE = 1;
	public static final int CODE_PERMISSION_DENIED = 2;
	public int type;
	public int statusCode;
	public String statusString;
	public String uuid;
}
