package com.quavofen.ndconnect.camerastream;

/******************************************************************************
 * Connection modes
 ******************************************************************************/
public enum ConnectionMode {LOCAL, REMOTE}
