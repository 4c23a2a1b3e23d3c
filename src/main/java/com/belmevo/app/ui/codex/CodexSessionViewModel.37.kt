package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.model.CCEntry
import kotlin.math.min

class CodexSessionViewModel(
    var sessionId: String?,
    initialCwd: String? = null,
) : ViewModel() {
    internal val entries: MutableList<CCEntry> = mutableListOf()
    internal var cwd: String? = initialCwd

    /**
     * Being in the companion object, this one lock is shared by every instance of the view model.
     */
    private companion object {
        // Shared lock for reading and writing the atomic-create preferences.
        val atomicCreatePreferencesLock: Any = Any()
    }

    private data class AtomicCreateSnapshot(
        val intentId: String,
        val bubbleId: String,
        val cwd: String,
        val text: String,
        val createdAt: Long,
        val deliveryState: String?,
        val checkAgainAvailable: Boolean,
    )

    private class DetachedTail(
        var start: Int,
        val entries: MutableList<CCEntry>,
    ) {
        /**
         * Exclusive bound: start 10 with 3 entries gives end 13.
         */
        val end: Int get() = start + entries.size

        // Removes up to [count] leading entries and moves the start forward by the number removed.
        fun dropFirst(count: Int) {
            // Clamped to the list size so an oversized count empties the tail without throwing;
            // with 5 entries, dropFirst(8) removes 5 and moves start by 5.
            val removed = min(count, entries.size)
            entries.subList(0, removed).clear()
            // Advancing start by exactly the removed count leaves end unchanged.
            start += removed
        }
    }

    private data class DraftProtectedMedia(
        val bytes: ByteArray,
        val filename: String,
        val mimeType: String,
        val sessionId: String,
        val storageId: String,
        val createdAt: Long,
    )

    private data class PendingBubble(
        val id: String,
        val text: String,
        var deliveryStatus: CodexDeliveryStatus = CodexDeliveryStatus.confirming,
        var deliveryCheckInProgress: Boolean = false,
        var canonicalEntryFloor: Int? = null,
        var failureDetail: String? = null,
        var failureReason: String? = null,
        val sentAt: Long = System.currentTimeMillis(),
    )

}
