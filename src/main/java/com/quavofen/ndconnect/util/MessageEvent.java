package com.quavofen.ndconnect.util;

/**
 * EventBus event: the process was bound to (enforced onto) the Wi-Fi network, so LAN service
 * discovery should restart.
 */
public class MessageEvent {
}
