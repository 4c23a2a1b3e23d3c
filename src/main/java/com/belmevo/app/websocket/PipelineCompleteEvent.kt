/*
 * Pairs a nullable request id with a nullable session key as an immutable value.
 */
package com.belmevo.app.websocket

data class PipelineCompleteEvent(
    val requestId: String?,
    val sessionKey: String?
)
