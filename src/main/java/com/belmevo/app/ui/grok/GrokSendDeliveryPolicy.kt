/*
 * Defines the delivery states of a user message and the rules for retrying, discarding,
 * captioning, persisting and restoring them. promptKey normalizes text so that a locally sent
 * prompt and its echo from the Mac compare equal. mergeIncomingUser and liveUserIsEcho combine
 * promptKey with absorbsMacEcho to decide when an incoming user turn is the same message.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.media.PhoneMediaSendFailure

// 用户消息投递状态的取值、持久化与显示规则。
object GrokSendDeliveryPolicy {
    // pending 显示发送中菊花；queued 显示排队说明；waiting 显示等候说明。
    const val PENDING = "pending"
    const val DELIVERED = "delivered"
    const val FAILED = "failed"
    const val WAITING = "waiting"
    const val QUEUED = "queued"
    /**
     * These patterns strip markdown images, markdown links to web, file, absolute-path or marker
     * targets, image tokens and marker strings, so attachments do not affect prompt comparison.
     */
    private val PROMPT_IMAGE = Regex("""!\[[^\]]*]\([^)]*\)""")
    private val PROMPT_LINK = Regex("""\[[^\]]*]\(((?:https?|file)://[^)\s]*|nexting-e2e-media:v1:[A-Za-z0-9_-]*|/[^)\s]*)\)""")
    private val PROMPT_IMAGE_TOKEN = Regex("""\[Image #\d+]""")
    private val PROMPT_MARKER = Regex("""quanemex-e2e-media:v1:[A-Za-z0-9_-]+""")
    private val PROMPT_SPACE = Regex("""\s+""")

    // 进入 waiting 后在此窗口内可自动重发。
    const val WAITING_RESEND_WINDOW_MS = 5L * 60L * 1000L

    /** 自 waitingSince 起不足 5 分钟才可自动重发。 */
    fun canAutoResend(waitingSince: Long?, now: Long): Boolean {
        val since = waitingSince ?: return false
        val age = now - since
        // The window is half-open: with since 1000, a now of 1000 plus 299999 still resends, but
        // 300000 or more does not, and neither does a clock that went backwards.
        return age in 0 until WAITING_RESEND_WINDOW_MS
    }

    // 本次成功或此前已送达即 delivered，否则 failed。
    fun next(delivered: Boolean?, error: String?, current: String? = null): String = when (delivered) {
        // A null result counts as a failure unless the message was already delivered, so a late
        // failure never downgrades a delivered message.
        true -> DELIVERED
        else -> if (current == DELIVERED) DELIVERED else FAILED
    }

    /** 回执 true → delivered，false → failed，null → null。 */
    fun applyReceipt(ok: Boolean?): String? = when (ok) {
        true -> DELIVERED
        false -> FAILED
        null -> null
    }

    // 仅回执失败且未绑定本地发送时给出提示文案。
    fun refusalNotice(ok: Boolean?, error: String?, boundToLocalSend: Boolean, isZh: Boolean): String? =
        if (ok == false && !boundToLocalSend) PhoneMediaSendFailure.message(error, isZh, false) else null

    fun shouldRetry(delivery: String?): Boolean = delivery == FAILED || delivery == WAITING
    fun showsWaitingCaption(delivery: String?): Boolean = delivery == WAITING
    fun showsQueuedCaption(delivery: String?): Boolean = delivery == QUEUED

    fun canDiscard(delivery: String?, handOffUnknown: Boolean): Boolean =
        delivery == FAILED || (delivery == WAITING && !handOffUnknown)

    fun showsSendingSpinner(delivery: String?): Boolean = delivery == PENDING

    // 空原因、timeout 以及含 occupied/not_found/not_delivered 的原因不直接显示。
    fun hidesRawReason(error: String?): Boolean {
        // Matching happens after trimming and lowercasing, so " Timeout " and "SLOT_OCCUPIED" are
        // both hidden.
        val r = (error ?: "").trim().lowercase()
        return r.isEmpty() || r == "timeout"
            || r.contains("occupied") || r.contains("not_found")
            || r.contains("not_delivered")
    }

    fun persist(delivery: String?): String? = when (delivery) {
        PENDING, DELIVERED, FAILED, QUEUED, WAITING -> delivery
        else -> null
    }

    fun restore(raw: String?): String? = when (raw?.trim().orEmpty()) {
        // 从缓存恢复时 pending/queued 按 failed 处理，不再显示菊花。
        PENDING, QUEUED, FAILED -> FAILED
        DELIVERED -> DELIVERED
        WAITING -> WAITING
        else -> null
    }

    /** 各状态原样恢复。 */
    fun restoreLive(raw: String?): String? = when (raw?.trim().orEmpty()) {
        PENDING -> PENDING
        QUEUED -> QUEUED
        FAILED -> FAILED
        DELIVERED -> DELIVERED
        WAITING -> WAITING
        else -> null
    }

    fun paint(raw: String?): String? = restoreLive(raw)

    /** 除 delivered 外的本地状态会被 Mac 的用户回声吞并。 */
    fun absorbsMacEcho(delivery: String?): Boolean =
        delivery == PENDING || delivery == QUEUED || delivery == FAILED || delivery == WAITING

    fun mergeIncomingUser(existingText: String, existingDelivery: String?, incomingText: String, incomingDelivery: String? = null): Boolean {
        if (promptKey(existingText) != promptKey(incomingText)) return false
        // Matching text merges only when the existing turn has a delivery state and the incoming
        // state is not an unconfirmed local one. A null incoming delivery counts as not absorbing,
        // so a plain echo merges.
        return existingDelivery != null && !absorbsMacEcho(incomingDelivery)
    }

    fun liveUserIsEcho(latestUserText: String?, latestUserDelivery: String?, kindsAfterLatestUser: List<String>, incomingText: String): Boolean {
        val latestText = latestUserText ?: return false
        if (promptKey(latestText) != promptKey(incomingText)) return false
        // An echo is assumed only after something has followed the latest user turn. At that point
        // an undelivered local state always absorbs it, while a delivered one does so only until a
        // text reply arrives.
        if (kindsAfterLatestUser.isEmpty()) return false
        if (absorbsMacEcho(latestUserDelivery)) return true
        return !kindsAfterLatestUser.contains("text")
    }

    fun promptKey(raw: String): String {
        val text = raw.trim()
        val tagContent = if (text.startsWith("<user_query>")) {
            text.replace("<user_query>", "").replace("</user_query>", "").trim()
        } else {
            text
        }
        // For example, "<user_query> fix ![a](x.png)  now </user_query>" becomes "fix now". Tags
        // are removed only when the text starts with the opening tag.
        return tagContent.replace(PROMPT_IMAGE, " ").replace(PROMPT_LINK, " ").replace(PROMPT_IMAGE_TOKEN, " ").replace(PROMPT_MARKER, " ").replace(PROMPT_SPACE, " ").trim()
    }

    fun permitsUserTextMatch(incomingId: String?, existingSourceId: String?, delivery: String?): Boolean =
        incomingId == null || existingSourceId == null && delivery != null
}
