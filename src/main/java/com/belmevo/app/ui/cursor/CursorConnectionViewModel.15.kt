package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.service.CursorOngoingNotifier
import com.belmevo.app.util.L10n
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CursorConnectionViewModel(
    private val notifier: CursorOngoingNotifier,
) : ViewModel() {

    private var lastPaperSignature: String? = null
    private var rebuildFlush: Job? = null
    private var rebuildStartedAt: Long = 0L
    private var rebuildingEpoch: Boolean = false
    private var streamReplayPreparing: Boolean = false
    private var windowInitialized: Boolean = false
    private val _selected = MutableStateFlow<CursorSession?>(null)
    private val _state = MutableStateFlow<CursorSessionState?>(null)
    private val _confirmingIds = MutableStateFlow<Set<String>>(emptySet())

    private fun publishFolded(next: CursorSessionState) {
        // The old transcript is reused only for the same session; a session switch compares
        // against an empty list.
        val old = _state.value?.takeIf { it.session.id == next.session.id }?.transcript.orEmpty()
        // While a stream replay is being prepared, the previous transcript stays on screen and
        // only the other fields update.
        if (streamReplayPreparing) {
            _state.value = next.copy(transcript = old)
            return
        }

        val oldRows = CursorTranscriptPresentation.rows(old, L10n.isZh())
        val folded = CursorTranscriptPresentation.rows(next.transcript, L10n.isZh())
        val elapsedMs = System.currentTimeMillis() - rebuildStartedAt

        fun lastOf(rows: List<CursorTranscriptRow>, kind: String) =
            rows.lastOrNull { it.kind == kind }?.text.orEmpty()

        // Outside a rebuild this is always true. During one, the folded rows must match the old
        // tail, or the give-up time must have passed.
        val coherent = !rebuildingEpoch || CursorTranscriptPaintPolicy.shouldCommitRebuild(
            lastOf(oldRows, "user"),
            lastOf(oldRows, "assistant"),
            folded.filter { it.kind == "user" }.map { it.text },
            lastOf(folded, "assistant"),
            elapsedMs,
        ) || CursorTranscriptPaintPolicy.shouldGiveUpRebuild(elapsedMs)

        val allowPaperRebuild =
            coherent && CursorTranscriptPaintPolicy.shouldPublishEmptyWipe(oldRows.size, folded.size)

        val paperSignature = CursorTranscriptPaintPolicy.paperSignature(
            folded.map { it.id },
            folded.map { it.text },
        )
        val skipUnchanged = CursorTranscriptPaintPolicy.shouldSkipUnchangedCatchUp(
            paperSignature == lastPaperSignature && windowInitialized,
            false,
            false,
        ) && !rebuildingEpoch
        lastPaperSignature = paperSignature

        // Signatures ignore delivery fields, so a failed or retried user message must still
        // publish.
        val sameDelivery = deliveryChrome(next.transcript) == deliveryChrome(old)
        if (skipUnchanged && sameDelivery &&
            next.todos == _state.value?.todos &&
            next.controls == _state.value?.controls &&
            next.phase == _state.value?.phase) {
            return
        }

        _state.value = if (allowPaperRebuild) next else next.copy(transcript = old)
        if (rebuildingEpoch && !coherent) {
            rebuildFlush?.cancel()
            // Cancelling first leaves at most one pending give-up flush.
            rebuildFlush = viewModelScope.launch {
                // Waits out the rest of the settle window. If elapsedMs already exceeds it, the
                // delay is non-positive and returns at once.
                kotlinx.coroutines.delay(CursorTranscriptPaintPolicy.REBUILD_SETTLE_MS - elapsedMs)
                rebuildingEpoch = false   // timed give-up
                refreshTranscriptWindow()
            }
        } else if (coherent) {
            rebuildingEpoch = false
            rebuildFlush?.cancel()   // rebuild committed
        }
        // Keep confirmations only for controls still pending in the folded state.
        val pendingIds = next.controls.map { it.id }.toSet()
        _confirmingIds.value = _confirmingIds.value.intersect(pendingIds)
        refreshTranscriptWindow()
        _selected.value?.let { notifier.show(it.id, next.phase) }
    }

    private fun deliveryChrome(transcript: List<CursorTranscriptBlock>): List<List<Any?>> =
        transcript.filter { it.kind == "user" }.map {
            listOf(it.id, it.failed, it.deliveryState, it.deliveryText, it.safeToRetry)
        }
}
