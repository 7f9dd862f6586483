package com.quavofen.ndconnect;

/**
 * Holds a token string that cannot be reassigned after construction.
 */
public class TokenHolder
{
	public final String value;

	public TokenHolder(String token)
	{
		this.value = token;
	}
}
