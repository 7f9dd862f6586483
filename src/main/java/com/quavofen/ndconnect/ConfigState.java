/*
 * Three states of a device's configuration: searching, not yet configured, configured.
 */
package com.quavofen.ndconnect;

public enum ConfigState {
    SEARCHING,
    NOT_YET_CONFIGURED,
    CONFIGURED;
}
