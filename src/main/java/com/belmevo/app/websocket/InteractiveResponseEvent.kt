/*
 * Holds response content tagged with the request id it belongs to.
 */
package com.belmevo.app.websocket

data class InteractiveResponseEvent(val content: String, val requestId: String)
