/*
 * Pairs a nullable local id with a server id, plus optional delivery target details.
 */
package com.belmevo.app.websocket

data class MessageAckEvent(
    val localId: String?,
    val serverId: String,
    val role: String?,
    val targetDelivered: Boolean = false,
    val targetSessionKey: String? = null,
)
