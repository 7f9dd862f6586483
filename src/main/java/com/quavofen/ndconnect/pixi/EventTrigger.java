/*
 * Gson-mapped event trigger with a type, a limit and integer bounds; bounds starts empty so
 * entries can be added.
 */
package com.quavofen.ndconnect.pixi;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class EventTrigger {

	@SerializedName("type")
	public String type;

	@SerializedName("limit")
	public String limit;

	@SerializedName("bounds")
	public ArrayList<Integer> bounds = new ArrayList<Integer>();
}
