/*
 * Holds a source mode, its unread count and a preview string.
 */
package com.belmevo.app.websocket

data class CrossModeNotificationEvent(
    val fromMode: String,
    val unread: Int,
    val preview: String,
)
