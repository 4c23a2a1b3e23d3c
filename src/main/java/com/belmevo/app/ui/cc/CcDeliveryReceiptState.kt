/*
 * Tracks one request id and whether its receipt has landed; binding a different id resets landed,
 * while binding the same id keeps it.
 */
package com.belmevo.app.ui.cc

/** CC 发送回执只承认当前请求；旧请求的回执不会改变 landed。 */
class CcDeliveryReceiptState {
    var requestId: String? = null
        private set
    var landed = false
        private set

    fun bind(id: String) { if (requestId != id) { requestId = id; landed = false } }
    fun isCurrent(id: String) = requestId == id
    fun land(id: String) = if (requestId == id) { landed = true; true } else false
}
