package com.belmevo.app.ui.codex

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class CodexSessionViewModel(application: Application) : ViewModel() {
    internal val api = QuanemexCloudAPI.shared
    internal val interruptStoreGeneration = CodexInterruptStore.generation
    private var interruptAccountId: String? = null
    private val accessoryAdapter = CodexAccessoryAdapter(application)
    private val _observation = MutableStateFlow<CodexObservationLifecycle?>(null)
    private val _transientError = MutableStateFlow<String?>(null)

    private val _controls = MutableStateFlow(CodexControlState())
    private val controlResponseIds = mutableMapOf<String, String>()
    private val _questionDrafts = MutableStateFlow<Map<String, CodexQuestionDraft>>(emptyMap())
    private lateinit var sessionId: String

    private companion object {
        // Guards creation of the shared preferences.
        val atomicCreatePreferencesLock = Any()
    }

    private fun submitControl(
        prompt: CCFrame.ControlRequest,
        response: JSONObject?,
        deny: Boolean,
        accessoryPrompt: CCFrame.ControlRequest? = null,
    ) {
        // A second tap while this id is still in flight is dropped, and the accessory is told it
        // failed rather than left waiting.
        if (_controls.value.submittingIds.contains(prompt.controlRequestId)) {
            accessoryPrompt?.let(accessoryAdapter::answerFailed)
            return
        }
        _controls.value = _controls.value.submitting(prompt.controlRequestId)
        // The question is marked unconfirmed before sending. If that mark cannot be set, the
        // submitting flag is rolled back and nothing is sent.
        if (!setQuestionUnconfirmed(prompt.controlRequestId, true, true)) {
            _controls.value = _controls.value.retryable(prompt.controlRequestId)
            accessoryPrompt?.let(accessoryAdapter::answerFailed)
            return
        }
        // The same response id is reused on every retry of this request until
        // renewQuestionResponse or resolveControl replaces or clears it.
        val responseId = controlResponseIds.getOrPut(prompt.controlRequestId) {
            UUID.randomUUID().toString()
        }
        viewModelScope.launch {
            runCatching {
                api.codexRespondControl(
                    sessionId = sessionId,
                    controlRequestId = prompt.controlRequestId,
                    responseId = responseId,
                    action = if (deny) "deny" else "answer",
                    response = response,
                    reason = when {
                        !deny -> null
                        isCodexMessageQuestion(prompt) -> L10n.codexQuestionSkip
                        else -> L10n.codexDenyLabel
                    },
                    routeEvidence = prompt.routeEvidenceJson?.let(::JSONObject),
                )
            }.onSuccess { result ->
                if (result.ok && result.status != "unconfirmed") {
                    accessoryPrompt?.let(accessoryAdapter::answerSucceeded)
                    resolveControl(prompt.controlRequestId)
                } else if (result.status == "unconfirmed") {
                    accessoryPrompt?.let(accessoryAdapter::answerFailed)
                    _transientError.value = L10n.codexResponseUnconfirmed
                } else {
                    accessoryPrompt?.let(accessoryAdapter::answerFailed)
                    renewQuestionResponse(prompt.controlRequestId, responseId)
                    _transientError.value = result.error ?: result.status
                }
            }.onFailure { error ->
                when {
                    isRetryableCodexControlResponse(error) -> {
                        accessoryPrompt?.let(accessoryAdapter::answerFailed)
                        renewQuestionResponse(prompt.controlRequestId, responseId)
                        _transientError.value = L10n.codexNotDelivered
                    }
                    // An inactive request counts as finished: the accessory gets success and the
                    // prompt is dropped.
                    isInactiveCodexControlResponse(error) -> {
                        accessoryPrompt?.let(accessoryAdapter::answerSucceeded)
                        resolveControl(prompt.controlRequestId)
                        _transientError.value = "This Codex request is no longer active."
                    }
                    else -> {
                        accessoryPrompt?.let(accessoryAdapter::answerFailed)
                        _transientError.value = L10n.codexNotDelivered
                    }
                }
            }
            // This runs after every outcome, because runCatching captures the failure, so the
            // in-flight mark is always cleared.
            _controls.value = _controls.value.retryable(prompt.controlRequestId)
        }
    }

    private fun controlRequest(id: String): CCFrame.ControlRequest? =
        _controls.value.requests.firstOrNull { it.controlRequestId == id }

    private fun resolveControl(id: String) {
        _controls.value = _controls.value.resolve(id)
        discardQuestionDraft(id)
        controlResponseIds.remove(id)
        accessoryAdapter.promptGone(id)
        publishAccessoryStatus()
    }

    fun skipQuestion(controlRequestId: String) {
        val prompt = controlRequest(controlRequestId) ?: return
        if (isCodexMessageQuestion(prompt) && canAnswerCodexQuestion(prompt, _observation.value)) {
            // Skipping is refused while an earlier answer to this question is still unconfirmed.
            if (_questionDrafts.value[controlRequestId]?.unconfirmed == true) return
            submitControl(prompt, null, deny = true)
        }
    }

    private suspend fun recoverPendingControl() {
        val recoveredSessionId = sessionId
        // An empty or "new" session id has no server-side controls to recover.
        if (recoveredSessionId.isEmpty() || recoveredSessionId == "new") return
        // This snapshot is taken before the network call, so local changes made during it win over
        // the fetched records.
        val attemptedBaseline = _controls.value
        val records = runCatching {
            api.getCodexPendingControls(recoveredSessionId)
        }.getOrNull() ?: return
        // The session may have changed while suspended. In that case the stale records are
        // discarded.
        if (sessionId != recoveredSessionId) return

        val observedOpenIds = records.map { it.controlRequestId }.toSet()
        val afterReconciliation = _controls.value.reconcileMissing(observedOpenIds, attemptedBaseline)
        // Requests dropped by reconciliation also lose their response ids, drafts and accessory
        // prompts.
        val reconciledAway = _controls.value.requests
            .map { it.controlRequestId }
            .toSet() - afterReconciliation.requests.map { it.controlRequestId }.toSet()
        _controls.value = afterReconciliation
        reconciledAway.forEach { controlId ->
            controlResponseIds.remove(controlId)
            discardQuestionDraft(controlId)
            accessoryAdapter.promptGone(controlId)
        }

        for (record in records) {
            if (_controls.value.changedSince(record.controlRequestId, attemptedBaseline)) continue
            // Any state other than these three is treated as finished.
            if (!(record.state in setOf("open", "answering", "unconfirmed"))) {
                resolveControl(record.controlRequestId)
                continue
            }
            val prompt = CCFrame.ControlRequest(
                controlRequestId = record.controlRequestId,
                sessionLabel = "Codex",
                promptBody = record.displayPayload.toString(),
                questions = decodeControlQuestions(record.displayPayload),
                routeEvidenceJson = record.routeEvidence?.toString(),
            )
            _controls.value = _controls.value.receive(prompt)
            // receive may not add the prompt, so everything below depends on it being present.
            if (controlRequest(prompt.controlRequestId) != null) {
                // Message questions are never shown on the accessory.
                if (!isCodexMessageQuestion(prompt)) accessoryAdapter.present(prompt)
                ensureQuestionDraft(prompt)
                if (!_controls.value.submittingIds.contains(record.controlRequestId)) {
                    // The server still reports open but the draft says unconfirmed, so the earlier
                    // answer did not land and a fresh response id is needed.
                    if (record.state == "open" && _questionDrafts.value[record.controlRequestId]?.unconfirmed == true) {
                        renewQuestionResponse(record.controlRequestId)
                    } else {
                        setQuestionUnconfirmed(record.controlRequestId, record.state != "open")
                    }
                }
                // An id already held in memory wins. Otherwise the draft's stored id is adopted,
                // so a resend after restart repeats it.
                controlResponseIds.putIfAbsent(
                    record.controlRequestId,
                    _questionDrafts.value[record.controlRequestId]?.responseId ?: UUID.randomUUID().toString(),
                )
            }
        }
        publishAccessoryStatus()
    }

    // Drafts are only keyed while the interrupt store generation and account still match.
    private fun questionDraftKey(id: String): String? =
        if (interruptStoreGeneration == CodexInterruptStore.generation &&
            interruptAccountId == api.currentUserIdForStorage()
        ) {
            interruptStorageKey()?.let { "question:$it:$id" }
        } else {
            // A null key means the draft is neither loaded nor stored.
            null
        }

    private fun ensureQuestionDraft(prompt: CCFrame.ControlRequest) {
        // Prompts without questions get no draft, and an in-memory draft is never overwritten.
        if (prompt.questions.isEmpty() || _questionDrafts.value.containsKey(prompt.controlRequestId)) return
        val key = questionDraftKey(prompt.controlRequestId) ?: return
        // Missing or unreadable stored JSON falls back to an empty draft.
        val draft = runCatching {
            getInterruptPreferences().getString(key, null)?.let { CodexQuestionDraft.decode(JSONObject(it)) }
        }.getOrNull() ?: CodexQuestionDraft()
        saveQuestionDraft(prompt.controlRequestId, draft)
    }

}
