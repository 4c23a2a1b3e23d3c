/*
 * Identifies whose presence is tracked; any changed field resets the reducer.
 */
package com.belmevo.app.ui.cc

data class CcPresenceScope(
    val accountId: String,
    val sessionId: String?,
    val deviceId: String?
)
