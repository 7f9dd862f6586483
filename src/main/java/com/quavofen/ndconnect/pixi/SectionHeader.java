/*
 * One day section from NotificationAdapter.buildSections: the adapter position of its first item,
 * whether any item in it has motion, and its local midnight.
 */
package com.quavofen.ndconnect.pixi;

class SectionHeader {

	final NotificationAdapter adapter;
	public int position;
    public boolean hasMotion;
    public long dayStartMillis;
    
    public SectionHeader(NotificationAdapter adapter, int index, boolean motion, long startMillis) {
    	this.adapter = adapter;
    	position = index;
        hasMotion = motion;
        dayStartMillis = startMillis;
    }
}
