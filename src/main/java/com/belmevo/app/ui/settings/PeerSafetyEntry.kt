/*
 * One peer device's public key, safety number and verification flag.
 */
package com.belmevo.app.ui.settings

data class PeerSafetyEntry(
    val deviceId: String,
    val publicKey: String,
    val safetyNumber: String,
    val isVerified: Boolean,
)
