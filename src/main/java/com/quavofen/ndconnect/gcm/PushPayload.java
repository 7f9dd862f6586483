/*
 * Holds the pixi fields of one push message. parsePixiMessage fills it through the setters, and
 * onMessageReceived reads msgId, uuid, accessoryUid and gatewayUid directly from the
 * package-private fields.
 */
package com.quavofen.ndconnect.gcm;

class PushPayload {

	final MyGcmListenerService service;

	long msgId;
	String uuid;
	String accessoryUid;
	String gatewayUid;
	private long iid;


	PushPayload(MyGcmListenerService service) {
		
		this.service = service;
	}

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAccessoryUid(String accessoryUid) {
        this.accessoryUid = accessoryUid;
    }

    public void setGatewayUid(String gatewayUid) {
        this.gatewayUid = gatewayUid;
    }

    public void setIid(long iid) {
        this.iid = iid;
    }
}
