package com.quavofen.ndconnect.pixi;

/**
 * Receives a click or long click on the item at the given index.
 */
public interface ItemActionListener {

	public void onItemClick2(int selectedIndex);
	public void onItemLongClick(int selectedIndex);
}
