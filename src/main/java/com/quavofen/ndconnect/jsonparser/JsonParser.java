/*
 * Base type for all reply parsers. Each subclass picks the concrete return type through an
 * unchecked cast.
 */
package com.quavofen.ndconnect.jsonparser;

import java.io.IOException;
import java.io.InputStream;

public abstract class JsonParser {
	public abstract <T> T parse(InputStream stream) throws IOException;
}
