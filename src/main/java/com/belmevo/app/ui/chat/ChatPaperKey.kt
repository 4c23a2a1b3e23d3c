/*
 * Orders keys by timestamp, breaking ties by id string order, so (5,"b") sorts after (5,"a") but
 * before (6,"a").
 */
package com.belmevo.app.ui.chat

internal data class ChatPaperKey(
    val timestamp: Long,
    val id: String,
) : Comparable<ChatPaperKey> {
    override fun compareTo(other: ChatPaperKey): Int {
        return if (timestamp == other.timestamp) {
            id.compareTo(other.id)
        } else {
            timestamp.compareTo(other.timestamp)
        }
    }
}
