/*
 * Declares an empty final class with no members or behaviour.
 */
package com.quavofen.ndconnect;

public final class PlaceholderHolder {
}
