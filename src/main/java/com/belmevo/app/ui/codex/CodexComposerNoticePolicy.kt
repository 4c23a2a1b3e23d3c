/*
 * Decides whether the composer notice strip appears by classifying notice text. Any notice
 * matching a known send-failure phrase is treated as a delivery failure and kept off the strip.
 */
package com.belmevo.app.ui.codex

/** Decides when the composer notice strip is shown; send-failure notices never show there. */
object CodexComposerNoticePolicy {
    /**
     * Null or blank notices never show. Send-failure matches are excluded before the status-card
     * check is reached.
     */
    fun shouldShowStrip(notice: String?, hasMessageStatusCard: Boolean): Boolean =
        !notice.isNullOrBlank() && !isSendFailureNotice(notice) &&
            (!hasMessageStatusCard || !isDuplicateDeliveryCopy(notice))

    fun isSendFailureNotice(text: String): Boolean {
        // Lowercasing makes the English phrases match in any case; the Chinese phrases are
        // unaffected by it.
        val t = text.lowercase()
        return t.contains("message not delivered") ||
            t.contains("消息未送达") ||
            t.contains("not hosting thread") ||
            t.contains("reopen it in codex") ||
            t.contains("desktop_submit_failed") ||
            t.contains("desktop_thread_not_open") ||
            t.contains("未能处理这条消息") ||
            t.contains("电脑没接住")
    }

    fun isDuplicateDeliveryCopy(text: String): Boolean = isSendFailureNotice(text)
}
