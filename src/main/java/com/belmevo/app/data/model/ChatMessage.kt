/*
 * Room row for one chat message, keyed by a random UUID string unless a messageId is supplied.
 * Defaults place a new row in the "main" session and "cloud" mode, stamped with the current clock
 * time. The composite index orders rows by connection mode, then session, then time.
 */
package com.belmevo.app.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Chat message with its role, content and send/turn state.
 */
@Entity(
    tableName = "chat_messages",
    indices = [Index(value = ["connectionMode", "sessionKey", "timestamp", "messageId"])],
)
data class ChatMessage(
    @PrimaryKey val messageId: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val sessionKey: String = "main",
    val connectionMode: String = "cloud",
    val sendStatus: String? = null,
    val attachmentsJson: String? = null,
    val toolCallsJson: String? = null,
    val isProactive: Boolean = false,
    val sendContextJson: String? = null,
    val turnStatus: String? = null,
    val turnNotice: String? = null,
    val sendFailureReason: String? = null,
    val sendAttemptAt: Long? = null,
    val neverLeftPhone: Boolean = false
) {
    // A user message whose turn has reached its target.
    val targetDelivered: Boolean get() = role == "user" && turnStatus == TARGET_DELIVERED

    companion object {
        /**
         * Stored in turnStatus and compared by targetDelivered, which is true only for rows whose
         * role is "user", even when an assistant row carries this status.
         */
        const val TARGET_DELIVERED = "target_delivered"
    }
}
