/*
 * Empty marker interface in the pixi package; it declares no methods.
 */
package com.quavofen.ndconnect.pixi;

public interface PixiEventListener {
}
