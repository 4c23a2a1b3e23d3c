/*
 * Seconds left in a pairing window and its nonce.
 */
package com.belmevo.app.ble

data class BlePairingStatus(val remainingSeconds: Int, val pairingNonce: String)
