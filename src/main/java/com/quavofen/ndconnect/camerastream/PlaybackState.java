/*
 * Lists the four player states: playing, paused, buffering and idle.
 */
package com.quavofen.ndconnect.camerastream;

public enum PlaybackState {PLAYING, PAUSED, BUFFERING, IDLE}
