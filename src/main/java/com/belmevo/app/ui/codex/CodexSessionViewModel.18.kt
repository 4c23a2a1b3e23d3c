package com.belmevo.app.ui.codex

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CodexSessionViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    internal val api: QuanemexCloudAPI,
    private val e2ePendingSendStore: E2EPendingSendStore,
    private val agentDisplayMode: AgentDisplayMode,
    @ApplicationContext appContext: Context,
) : ViewModel() {

    /**
     * Allows only one session-creating send at a time. It is set in send and recomputed from
     * whether the atomic-create preferences still hold an intentId.
     */
    private var atomicCreateInFlight = false
    private var atomicCreateRecoveryJob: Job? = null

    /**
     * A page that was not resumed starts confirmed; a resumed page is confirmed only once the
     * exact resume reports completion.
     */
    private var canonicalCursorConfirmed: Boolean =
        savedStateHandle.get<Boolean>("resumed") != true ||
            savedStateHandle.get<Boolean>("resumeExactComplete") == true

    private var openIn: String? = savedStateHandle["openIn"]

    /**
     * With no draftId, the openIn value serves as the owned draft token.
     */
    private var ownedDraftToken: String? = savedStateHandle.get<String>("draftId") ?: openIn

    internal var pendingDraftDeliveryContext: AgentDisplayMode.CodexDraftDeliveryContext? = null

    internal var total: Int = savedStateHandle["resumeCount"] ?: 0

    private var turnEndedExternally = false

    /** One-shot request to put text back into the composer. */
    private val _draftRestores = MutableSharedFlow<String>(extraBufferCapacity = 1)

    private val modelSettings = CodexSessionSettingsController(
        scope = viewModelScope,
        api = api,
        sessionId = { sessionId },
        cwd = { cwd },
        openIn = { openIn },
        agentSettingsCache = AgentSettingsCache(appContext),
        initialModelSettings = CodexModelSettings.normalized(
            model = savedStateHandle.get<String>("modelId"),
            effort = savedStateHandle.get<String>("reasoningEffort")?.trim()?.takeIf { it.isNotEmpty() },
        ),
        initialExecutionSettings = CodexSessionExecutionSettings(
            serviceTier = savedStateHandle.get<String>("serviceTier")?.trim()?.takeIf { it.isNotEmpty() },
            approvalPolicy = savedStateHandle.get<String>("approvalPolicy")?.trim()?.takeIf { it.isNotEmpty() },
            sandboxMode = savedStateHandle.get<String>("sandboxMode")?.trim()?.takeIf { it.isNotEmpty() },
            sandboxNetworkAccess = null,
        ),
        initialResumeWinner = savedStateHandle.get<String>("resumeWinner")
            ?.takeIf { it.startsWith("paw_cr_") },
        draftId = { savedStateHandle.get<String>("draftId") },
    )

    internal val engine: String = "codex"

    private val pending = mutableListOf<PendingBubble>()

    private val _transientError = MutableStateFlow<String?>(null)

    private val _quotedText = MutableStateFlow<String?>(null)

    internal var sessionId: String = savedStateHandle["sid"] ?: "new"
    internal var cwd: String = savedStateHandle["cwd"] ?: ""

    /**
     * The per-attempt maps below are keyed by bubble id, and each is cleared as its bubble settles
     * or is retired.
     */
    internal val createIntentIds: MutableMap<String, String> = mutableMapOf()
    internal val sendIntentIds: MutableMap<String, String> = mutableMapOf()
    private val sendIntentRecoveryJobs: MutableMap<String, Job> = mutableMapOf()
    private val deliveryQueryGenerations: MutableMap<String, Long> = mutableMapOf()
    private val restoredCreateBubbleIds: MutableSet<String> = mutableSetOf()

    private companion object {
        /** Guards the atomic-create preferences. */
        val atomicCreatePreferencesLock = Any()
    }

    private fun settlePendingBubble(bubbleId: String) {
        api.currentUserIdForStorage()?.let { deliveryMeta.clear(it, bubbleId) }
        pending.removeAll { it.id == bubbleId }
        CodexNewPageAttempts.release(bubbleId)
        sendIntentIds.remove(bubbleId)
        deliveryQueryGenerations.remove(bubbleId)
        removePersistedPendingSend(bubbleId)
        sendIntentRecoveryJobs.remove(bubbleId)?.cancel()
    }

    private fun ownsNewAttempt(bubbleId: String): Boolean {
        // Once the session has a real id, every attempt counts as owned. On "new", only attempts
        // held by this page or the shared registry count.
        return sessionId != "new" || pageHoldsAttempt(bubbleId)
    }

    /** True when this page (or the shared new-page registry) holds the attempt. */
    private fun pageHoldsAttempt(bubbleId: String): Boolean {
        if (pending.any { it.id == bubbleId }) {
            return true
        }
        return bubbleId in CodexNewPageAttempts.ids
    }

    /** Archives a persisted atomic create that no bubble on this page owns. */
    private fun releaseForeignAtomicCreate() {
        // Only a snapshot whose bubble no page holds is archived, so a live attempt is never taken
        // away from its owner.
        val snapshot = atomicCreateSnapshot()?.takeIf { !pageHoldsAttempt(it.bubbleId) } ?: return
        archivePendingAtomicCreate(
            restoredDeliveryStatus(snapshot.deliveryState, snapshot.checkAgainAvailable, snapshot.bubbleId),
            snapshot.intentId,
        )
        atomicCreateInFlight = atomicCreatePrefs.contains("intentId")
    }

    private suspend fun adoptSettledCreate(threadId: String) {
        // Reuses a delivery context that is already open. Otherwise one is opened, and the finally
        // block always clears it so a later call cannot see a stale context.
        if (pendingDraftDeliveryContext != null) {
            adoptCreatedSessionInPlace(threadId, true)
            return
        }
        agentDisplayMode.withCodexDraftDelivery { context ->
            pendingDraftDeliveryContext = context
            try {
                adoptCreatedSessionInPlace(threadId, true)
            } finally {
                pendingDraftDeliveryContext = null
            }
        }
    }

    /**
     * Moves failed first-send attempts of a new session out of the page: each is archived
     * (atomic create) or persisted as a pending send before its bubble is dropped.
     */
    private fun retireFailedNewSessionDraftAttempts() {
        val failedIds = failedNewSessionDraftAttemptIds(
            sessionId,
            pending.map { it.id to it.deliveryStatus.allowsRetry },
        )
        val userId = api.currentUserIdForStorage()
        for (bubbleId in failedIds) {
            val bubble = pending.firstOrNull { it.id == bubbleId } ?: continue
            val snapshot = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }
            // If the bubble has an atomic-create snapshot, that create is archived. A send already
            // in the pending store counts as retired, which avoids a duplicate record. Otherwise
            // the send is persisted under a fresh intent id for session "new".
            val retired = if (snapshot != null) {
                archivePendingAtomicCreate(bubble.deliveryStatus, snapshot.intentId)
            } else if (userId != null &&
                e2ePendingSendStore.records(userId, engine).any { it.blockId == bubbleId }
            ) {
                true
            } else {
                persistPendingSend(
                    UUID.randomUUID().toString(),
                    bubbleId,
                    "new",
                    cwd,
                    bubble.text,
                    bubble.deliveryStatus,
                )
            }
            // State is dropped only when archiving or persisting succeeded, so a failed attempt
            // keeps its bubble and text.
            if (retired) {
                if (snapshot != null) {
                    atomicCreateRecoveryJob?.cancel()
                    atomicCreateRecoveryJob = null
                }
                pending.removeAll { it.id == bubbleId }
                sendIntentIds.remove(bubbleId)
                createIntentIds.remove(bubbleId)
                deliveryQueryGenerations.remove(bubbleId)
                sendIntentRecoveryJobs.remove(bubbleId)?.cancel()
                clearConfirmStartedAt(bubbleId)
                restoredCreateBubbleIds.remove(bubbleId)
                CodexNewPageAttempts.release(bubbleId)
            }
        }
        // The flag is recomputed only after a retirement pass, so an archived create no longer
        // blocks the next send.
        if (failedIds.isNotEmpty()) {
            atomicCreateInFlight = atomicCreatePrefs.contains("intentId")
        }
    }

    fun stageQuote(raw: String) {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return
        }
        // Caps the quote at 600 characters plus an ellipsis. For example, a 1000-character quote
        // becomes 601 characters.
        _quotedText.value = if (trimmed.length > 600) trimmed.take(600) + "\u2026" else trimmed
    }

    fun dismissQuote() {
        _quotedText.value = null
    }

    /** Prefixes the staged quote as a "> " block; slash commands keep it staged. */
    private fun consumingStagedQuote(text: String): String {
        val quote = _quotedText.value?.takeIf { it.isNotEmpty() }
        if (quote == null || text.startsWith("/")) {
            return text
        }
        _quotedText.value = null
        // With the quote "a\nb" and the text "hi", the result is "> a\n> b\n\nhi".
        val quoted = quote.lines().joinToString("\n") { "> $it" }
        if (text.isEmpty()) {
            return quoted
        }
        return "$quoted\n\n$text"
    }

    fun send(text: String) {
        // When settings block sending, the raw text goes back to the composer instead of being
        // lost.
        if (modelSettings.state.value.blocksSend) {
            _draftRestores.tryEmit(text)
            return
        }
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return
        }
        reanchorToLatest()
        // Opening in the desktop app or terminal also creates a session, even when sid is set.
        val createsSession = sessionId == "new" || openIn == "desktop-app" || openIn == "terminal"
        val content = consumingStagedQuote(trimmed)
        // Retiring failed attempts first may reset the in-flight flag, so an old failure does not
        // block this send.
        retireFailedNewSessionDraftAttempts()
        if (createsSession) {
            releaseForeignAtomicCreate()
        }
        if (createsSession && atomicCreateInFlight) {
            _transientError.value = "Waiting for the first task to finish creating."
            return
        }
        if (createsSession) {
            atomicCreateInFlight = true
        }
        val id = "pending-${UUID.randomUUID()}"
        if (createsSession) {
            // The claim lets other pages see the attempt through the shared registry.
            CodexNewPageAttempts.claim(id)
        }
        pending.add(
            PendingBubble(
                id = id,
                text = content,
                entryFloor = if (createsSession) 0 else codexCanonicalEntryFloor(canonicalCursorConfirmed, total),
            )
        )
        turnEndedExternally = false
        markProgress()
        rebuild()
        // The bubble is shown before delivery starts; delivery runs asynchronously.
        viewModelScope.launch {
            deliver(id, content)
        }
    }

    fun retrySend(blockId: String) {
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        if (!bubble.deliveryStatus.allowsRetry) {
            return
        }
        // Clears every per-attempt record so the retry starts over with fresh intents in the
        // confirming state.
        api.currentUserIdForStorage()?.let { deliveryMeta.clear(it, blockId) }
        bubble.failureReason = null
        bubble.deliveryStatus = CodexDeliveryStatus.confirming
        bubble.deliveryCheckInProgress = false
        bubble.failureDetail = null
        sendIntentRecoveryJobs.remove(blockId)?.cancel()
        deliveryQueryGenerations.remove(blockId)
        sendIntentIds.remove(blockId)
        createIntentIds.remove(blockId)
        clearConfirmStartedAt(blockId)
        atomicCreateSnapshot()?.takeIf { it.bubbleId == blockId }?.let {
            clearPendingAtomicCreate(it.intentId)
        }
        if (sessionId != "new") {
            removePersistedPendingSend(blockId)
        }
        markProgress()
        rebuild()
        viewModelScope.launch {
            deliver(bubble.id, bubble.text)
        }
    }

    fun discardFailedSend(blockId: String) {
        discardFailedSend(blockId, true)
    }

    private fun discardFailedSend(blockId: String, restoreComposer: Boolean) {
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        if (!bubble.deliveryStatus.allowsDelete) {
            return
        }
        api.currentUserIdForStorage()?.let { deliveryMeta.clear(it, blockId) }
        val atomicIntentId = atomicCreateSnapshot()?.takeIf { it.bubbleId == blockId }?.intentId
        settlePendingBubble(blockId)
        createIntentIds.remove(blockId)
        clearConfirmStartedAt(blockId)
        if (atomicIntentId != null) {
            clearPendingAtomicCreate(atomicIntentId)
        }
        // The in-flight flag is cleared only when no atomic intent is persisted and no bubble is
        // waiting for a connection.
        if (sessionId == "new" &&
            !atomicCreatePrefs.contains("intentId") &&
            pending.none { it.deliveryStatus.isWaitingForConnection }
        ) {
            atomicCreateInFlight = false
        }
        rebuild()
        // Only the public overload restores the text, and blank text is never restored.
        if (restoreComposer && bubble.text.isNotBlank()) {
            _draftRestores.tryEmit(bubble.text)
        }
    }
}
