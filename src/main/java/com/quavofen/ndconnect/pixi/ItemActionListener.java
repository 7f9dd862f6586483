package com.quavofen.ndconnect.pixi;

/**
 * Receives a click on the item, or on its bookmark icon, at the given index.
 */
public interface ItemActionListener {

	public void onItemClick(int selectedIndex);
	public void onBookmarkClick(int selectedIndex);
}
