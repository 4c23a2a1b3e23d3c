package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.DisplayImageCompress
import com.belmevo.app.util.L10n
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CursorConnectionViewModel : ViewModel() {
    var executionSession: CursorSession? = null
    lateinit var api: QuanemexCloudAPI
    lateinit var store: CursorSessionStore
    private lateinit var delivery: CursorReliableDelivery

    private lateinit var _phase: MutableStateFlow<CursorConnectionPhase>
    lateinit var _selected: MutableStateFlow<CursorSession?>
    lateinit var _error: MutableStateFlow<String?>
    private lateinit var _selectedModelId: MutableStateFlow<String?>
    private var selectedSourceDeviceId: String? = null
    private lateinit var _turnWasInterrupted: MutableStateFlow<Boolean>
    var pendingSends: List<CursorPendingSend> = emptyList()
    private var pendingAccount: String? = null

    companion object

    private suspend fun beginSend(
        prompt: String,
        attachmentUris: List<String>,
        annotation: ByteArray?,
        storedAttachments: List<CursorPendingFile>,
        onReserved: () -> Unit,
    ): Boolean {
        loadPendingAccount()
        val account = pendingAccount ?: return false
        // Snapshot of the store generation; every later write compares against it so a draft is
        // never written after an account switch or store invalidation.
        val expectedGeneration = store.invalidations.value
        val paper = _selected.value ?: return false
        if (paper.isDesktopAppThread) return false
        if (
            prompt.isBlank() &&
            attachmentUris.isEmpty() &&
            annotation == null &&
            storedAttachments.isEmpty()
        ) return false
        _turnWasInterrupted.value = false
        val intentId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val provisional = CursorNewSessionAdoptPolicy.isProvisional(paper.id)
        val origin = if (provisional) paper.originSessionId ?: "cursor-new:$intentId" else executionTargetId()
        // A blank device id on the session falls back to the selected source device.
        val sessionSourceDeviceId = (executionSession ?: paper).sourceDeviceId
        var pending = CursorPendingSend(
            intentId = intentId,
            paperId = paper.id,
            originSessionId = origin,
            workspacePath = paper.workspace,
            text = prompt.trim(),
            modelId = if (provisional && !paper.isContinuation) _selectedModelId.value else null,
            targetRevision = targetRevision(),
            requiresRunningTarget = provisional && !paper.isContinuation,
            attachments = storedAttachments,
            sourceDeviceId = if (sessionSourceDeviceId.isBlank()) selectedSourceDeviceId else sessionSourceDeviceId,
            hasAnnotation = attachmentUris.isNotEmpty() || annotation != null,
        )
        var stagedAttachments = storedAttachments
        fun recordAttachment(added: CursorPendingFile) {
            stagedAttachments = stagedAttachments + added
            // Throws to abort the send when the account or generation changed; the catch block
            // then skips writing the error onto the draft.
            if (
                api.currentUserIdForStorage() != account ||
                store.invalidations.value != expectedGeneration
            ) error("Cursor account changed")
            pending = pending.copy(attachments = stagedAttachments)
            updatePending(pending)
        }
        try {
            // The draft is reserved before any attachment is copied, so each saved file is
            // recorded on a draft that already exists.
            pending = store.reservePending(account, pending)
            pendingSends = store.loadPending(account)
            onReserved()
            publishStreams()
            for (raw in attachmentUris.distinct()) recordAttachment(savePendingAttachment(raw))
            val jpeg = annotation
            if (jpeg != null) {
                // 26_214_400 bytes is 25 × 1024 × 1024, checked on the raw bytes before
                // compression.
                if (jpeg.size > 26_214_400) {
                    throw IllegalArgumentException("Cursor annotation exceeds 25 MB")
                }
                recordAttachment(
                    withContext(Dispatchers.IO) {
                        store.saveAttachment(DisplayImageCompress.displayJpeg(jpeg), "cursor-annotation.jpg", "image/jpeg")
                    }
                )
            }
            if (api.currentUserIdForStorage() != account) return false
            store.updatePending(account, intentId) { current ->
                current.copy(hasAnnotation = false)
            }
            // Reloads the stored copy; first throws if the draft disappeared, which lands in the
            // catch below.
            pending = store.loadPending(account).first { it.intentId == intentId }
            if (pending.waitingForBinding) {
                delivery.resumeReadyDraft(pending.paperId)
                return true
            }
            val currentPaper = _selected.value ?: paper
            if (!canSend(currentPaper)) {
                // Parked with an offline code; parkedAt is set only when the server itself was
                // unreachable.
                val precheck = CursorOfflineSplit.precheckCode(_phase.value.serverReached, _phase.value.macReached)
                updatePending(
                    pending.copy(
                        errorCode = precheck,
                        parkedAt = if (!_phase.value.serverReached) System.currentTimeMillis() else null,
                    )
                )
                return true
            }
            // Dispatch runs in viewModelScope, so the send outlives this call, which returns true
            // right away.
            viewModelScope.launch { dispatchPending(pending.intentId) }
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _error.value = error.message
            if (
                api.currentUserIdForStorage() == account &&
                store.invalidations.value == expectedGeneration
            ) {
                // runCatching keeps a failed write from hiding the original error.
                runCatching { updatePending(pending.copy(errorCode = error.message ?: L10n.cursorNotSent)) }
            }
            return false
        }
    }
}
