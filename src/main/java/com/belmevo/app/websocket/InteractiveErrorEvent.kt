/*
 * Holds an error message tagged with the request id it belongs to.
 */
package com.belmevo.app.websocket

data class InteractiveErrorEvent(val message: String, val requestId: String)
