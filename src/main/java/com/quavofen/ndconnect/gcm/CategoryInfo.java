package com.quavofen.ndconnect.gcm;

class CategoryInfo {

	final MyGcmListenerService service;

	String deviceType;
	String eventType;

	public CategoryInfo(MyGcmListenerService service, String deviceType, String eventType) {
		this.service = service;
		
		this.deviceType = toHex(deviceType);
        this.eventType = toHex(eventType);
	}

	/**
	 * Parses the text as hex and prints it back in lowercase without leading zeros, e.g. "0FF01"
	 * becomes "ff01". Text that is not hex throws NumberFormatException; a missing part stays null.
	 */
	private String toHex(String hexString) {
		if (hexString == null) {
			return null;
		}
		return Long.toHexString(Long.valueOf(hexString, 16));
	}
}
