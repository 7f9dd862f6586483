/*
 * Holds an event count for one uid together with the key id of the last event. toString renders
 * them as a small JSON object.
 */
package com.quavofen.ndconnect.pixi;

public class EventCounter {
    private String uid;

    private int count = 0;

    private long lastEventKeyId = -1;

    public EventCounter(final String uid, final int count, final long lastEventKeyId) {
        this.uid = uid;
        this.count = count;
        this.lastEventKeyId = lastEventKeyId;
    }

    @Override
    public String toString() {
        // Example: uid abc, count 3 and key id 42 give
        // {"uid":"abc","count":3,"last_event_keyid":42}.
        return String.format("{\"uid\":\"%s\",\"count\":%d,\"last_event_keyid\":%d}", uid, count, lastEventKeyId);
    }

    /**
     * Get event count
     */
    public int getCount() {
        return count;
    }

    /**
     * Increment event count
     */
    public void incrementCount() {
        count++;
    }

    /**
     * Get last event key ID
     */
    public long getLastEventKeyId() {
        return lastEventKeyId;
    }

    /**
     * Set last event key ID
     */
    public void setLastEventKeyId(final long lastEventKeyId) {
        this.lastEventKeyId = lastEventKeyId;
    }

    /**
     * Reset event count
     */
    public void resetCount() {
        // Only the count is cleared; the last event key id keeps its value.
        count = 0;
    }

}
