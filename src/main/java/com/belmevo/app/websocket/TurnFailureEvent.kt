/*
 * Value describing a failed turn; the message id and code may be null.
 */
package com.belmevo.app.websocket

data class TurnFailureEvent(
    val sessionKey: String,
    val messageId: String?,
    val message: String,
    val code: String?,
)
