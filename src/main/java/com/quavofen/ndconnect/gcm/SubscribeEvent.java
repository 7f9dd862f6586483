package com.quavofen.ndconnect.gcm;

/**
 * Result of one subscription request to the push gateway, posted on the EventBus by
 * {@link SubscribeIntentService}.
 */
public class SubscribeEvent {

    final SubscribeIntentService service;

    public final String action;
    public final String receiverUuid;
    public final String thingUuid;
    public final String[] eventTypes;
    /** True only when the gateway answered 200 with "success": true. */
    public final boolean success;

    SubscribeEvent(SubscribeIntentService service, String action, String receiverUuid, String thingUuid,
                   String[] eventTypes, boolean result) {
        this.service = service;
        this.action = action;
        this.receiverUuid = receiverUuid;
        this.thingUuid = thingUuid;
        this.eventTypes = eventTypes;
        this.success = result;
    }
}
