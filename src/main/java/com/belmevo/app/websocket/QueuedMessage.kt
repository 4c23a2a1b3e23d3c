/*
 * Holds a message waiting to be sent, together with the account and mode captured when it was
 * queued.
 */
package com.belmevo.app.websocket

import com.belmevo.app.data.subscription.SubscriptionAccount
import org.json.JSONObject
import java.util.UUID

data class QueuedMessage(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val sessionKey: String,
    val msgId: String?,
    val attachments: List<MediaAttachmentRef> = emptyList(),
    val extra: JSONObject? = null,
    val createdAt: Long = System.currentTimeMillis(),
    // 入队时快照的账号与模式；与当前账号或模式不一致时 canSend 返回 false。
    val account: SubscriptionAccount = SubscriptionAccount(),
    val mode: String? = null
) {
    /**
     * Sending requires a known user id, an account equal to the current one, and a non-null mode
     * equal to the current mode, so a null mode never matches.
     */
    fun canSend(currentAccount: SubscriptionAccount, currentMode: String?): Boolean =
        account.userId != null && account == currentAccount && mode != null && mode == currentMode
}
