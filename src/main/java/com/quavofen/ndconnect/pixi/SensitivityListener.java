/*
 * Callback that receives the sensitivity once a publish is confirmed.
 */
package com.quavofen.ndconnect.pixi;

public abstract interface SensitivityListener {
	abstract public void onSensitivityChanged(int value);
}
