/*
 * Row kinds whose ordinals serve as RecyclerView view type codes in NotificationAdapter.
 */
package com.quavofen.ndconnect.pixi;

public enum NotificationItemType {

	ITEM_TYPE_MOTION, 
	ITEM_TYPE_THERMO, 
	ITEM_TYPE_GENERAL
}
