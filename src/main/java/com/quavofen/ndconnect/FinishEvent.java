/*
 * Value-only event object with no behaviour. The event bus delivers it by its type to every
 * subscriber.
 */
package com.quavofen.ndconnect;

/**
 * Posted on the event bus when an add-device flow is done; every screen of the flow still open
 * closes on it. Holds a token string that cannot be reassigned after construction.
 */
public class FinishEvent
{
	public final String value;

	public FinishEvent(String token)
	{
		this.value = token;
	}
}
