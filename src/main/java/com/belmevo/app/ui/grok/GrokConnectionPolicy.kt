package com.belmevo.app.ui.grok

/** 只有明确为 true 时才视为已连接。 */
object GrokConnectionPolicy {
    /**
     * Null counts as disconnected, the same as false.
     */
    fun isConnected(cloudOnline: Boolean?): Boolean = cloudOnline == true
}
