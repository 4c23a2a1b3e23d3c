/*
 * Maps an unconfirmed journal receipt's kind, owner match, recorded state and in-flight flag to
 * one ManagedAgentJournalOutcome, and supplies the composer checks and localized notices for
 * receipts that are given up. The outcome method checks the in-flight flag first, then the
 * recorded state only when the owner matches, then the receipt kind. The concludes method
 * separates outcomes that end a receipt from those that keep it. The restoresDraft and writesDraft
 * methods decide whether a message may go back into the composer, and the notice wording follows
 * that choice.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.util.L10n

/** Decides what happens to an unconfirmed journal receipt. */
object ManagedAgentJournalPolicy {
    /**
     * These receipt kinds carried a message; when the state does not settle them, they are handed
     * back instead of being resent.
     */
    private val messages = setOf("send", "kap:send")
    private val opens = setOf("new", "load", "fork", "kap:new")
    private val settled = setOf("completed", "rejected", "accepted", "accepted_completion_unavailable")
    private val pending = setOf("queued", "dispatching", "handedOff")

    /**
     * Picks the Chinese text when L10n reports Chinese, otherwise the English.
     */
    private fun copy(zh: String, en: String): String = if (L10n.isZh()) zh else en

    /**
     * For example, kind "send" with sameOwner false and state "completed" skips both state checks
     * and yields HAND_BACK; with sameOwner true it yields SETTLED. A null or unlisted state falls
     * through to the kind checks.
     */
    fun outcome(kind: String, sameOwner: Boolean, state: String?, inFlight: Boolean = false): ManagedAgentJournalOutcome =
        when {
            // The in-flight flag overrides every other input, even a settled state.
            inFlight -> ManagedAgentJournalOutcome.PENDING
            sameOwner && state != null && state in settled -> ManagedAgentJournalOutcome.SETTLED
            sameOwner && state != null && state in pending -> ManagedAgentJournalOutcome.PENDING
            kind in messages -> ManagedAgentJournalOutcome.HAND_BACK
            // Open-type kinds are not handed back; they get RETRY_OPEN and its notice.
            kind in opens -> ManagedAgentJournalOutcome.RETRY_OPEN
            else -> ManagedAgentJournalOutcome.FORGET
        }

    // True only for HAND_BACK, RETRY_OPEN and FORGET.
    fun concludes(outcome: ManagedAgentJournalOutcome): Boolean = when (outcome) {
        ManagedAgentJournalOutcome.PENDING,
        ManagedAgentJournalOutcome.SETTLED -> false
        ManagedAgentJournalOutcome.HAND_BACK,
        ManagedAgentJournalOutcome.RETRY_OPEN,
        ManagedAgentJournalOutcome.FORGET -> true
    }

    // Restore into an empty composer, or when the composer already holds the same message.
    fun restoresDraft(draft: String, attachments: Int, message: String, messageAttachments: Int): Boolean =
        (draft.isEmpty() && attachments == 0 && (message.isNotEmpty() || messageAttachments > 0)) ||
            (message.isNotEmpty() && draft == message && attachments == messageAttachments)

    // Only write into a composer that is empty.
    fun writesDraft(draft: String, attachments: Int): Boolean =
        draft.isEmpty() && attachments == 0

    /**
     * The two wordings differ only in the sentence saying the message is back in the composer.
     */
    fun notice(restoredToDraft: Boolean): String =
        if (restoredToDraft) {
            copy(
                "上一条消息没能确认是否送达，不会自动重发。内容已放回输入框，请先看对话里有没有它，再决定是否重发。",
                "The last message could not be confirmed as delivered and will not be resent. It is back in the composer. Check the conversation before sending it again.",
            )
        } else {
            copy(
                "上一条消息没能确认是否送达，不会自动重发。请先看对话里有没有它，再决定是否重发。",
                "The last message could not be confirmed as delivered and will not be resent. Check the conversation before sending it again.",
            )
        }

    /**
     * This is a getter, so the language is checked on each read instead of once.
     */
    val retryOpenNotice: String get() = copy("上次打开没有完成，请再试一次。", "The last open did not finish. Try again.")
}
