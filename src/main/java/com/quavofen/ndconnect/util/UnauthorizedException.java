package com.quavofen.ndconnect.util;

/** Thrown by NetworkClient when the device answers 401/403 (the auth token was refused). */
public class UnauthorizedException extends Exception {
}
