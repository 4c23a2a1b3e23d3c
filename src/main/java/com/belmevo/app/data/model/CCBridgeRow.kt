/*
 * Holds one bridge record, used as the active or pending bridge in CCBridgeInfo.
 */
package com.belmevo.app.data.model

data class CCBridgeRow(
    val bridgeId: String,
    val machineName: String?,
    val version: String?,
    val status: String,
    val boundAt: String?,
    val lastSeenAt: String?,
    val online: Boolean
)
