/*
 * Stages of a pairing attempt; a new session starts at NONE and startPairing moves it to PAIRING.
 */
package com.quavofen.ndconnect;

enum PairingState {
	PAIRING,
	SERVICES_RETRIVING,
	CHARACTERISTIC_SUBSCRIBING,
	SUCCESSED,
	TIMEOUT,
	NONE,
}
