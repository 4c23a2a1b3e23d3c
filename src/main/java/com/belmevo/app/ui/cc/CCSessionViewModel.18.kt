package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 24 hours, 86,400,000 ms.
 */
private const val DiscardedAskRetentionMs = 24L * 60 * 60 * 1000

data class CCBlock(
    val id: String,
    val type: CCBlockType,
    val text: String,
    val toolName: String? = null,
    val toolInput: JSONObject? = null,
    val isError: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
)

enum class CCBlockType { user, assistant, thinking, tool, toolResult, terminal, permission, askUser, error, system }

private object CCReplayWire {
    const val UserText = "ccUserText"
    const val AssistantText = "ccAssistantText"
    const val AssistantThinking = "ccAssistantThinking"
    const val ToolUse = "ccToolUse"
    const val ToolResult = "ccToolResult"
    const val TerminalOutput = "terminalOutput"
    const val TerminalInput = "terminalInput"
    const val Permission = "ccPermission"
    const val PermissionResolution = "ccPermissionResolution"
    const val PermissionResultCheck = "ccPermissionResultCheck"
    const val PermissionResult = "ccPermissionResultReport"
    const val AskUser = "ccAskUser"
    const val AskUserResult = "ccAskUserResult"
    const val AskUserResolution = "ccAskUserResolution"
    const val AskUserResultCheck = "ccAskUserResultCheck"
    const val AskUserTermPrompt = "ccTermPromptAsk"
    const val AskUserTermResolution = "ccTermPromptAnswer"
    const val TermPromptResolved = "ccTermPromptResolved"
    const val AskUserResultReport = "ccTermPromptResult"
    const val Error = "ccError"
    const val Compaction = "ccCompactionOverlap"
    const val Meta = "ccMeta"
}

class CCSessionViewModel : ViewModel() {
    private val api: QuanemexCloudAPI get() = _api
    private val engine: String get() = _engine
    private var sessionId: String? = null
    private lateinit var _api: QuanemexCloudAPI
    private lateinit var _engine: String

    private val _blocks = MutableStateFlow<List<CCBlock>>(emptyList())
    private val _activeAsk = MutableStateFlow<CCAskRequest?>(null)
    private val socket get() = _socket
    private lateinit var _socket: QuanemexSocket

    private var sessionAccountId: String? = null

    private var askAccountId: String? = null

    private var termId: String? = null
    private val publishedActiveAsk: CCAskRequest?
        get() = _activeAsk.value

    private val accountSwitched: Boolean
        get() = sessionAccountId != api.currentUserIdForStorage()

    private var isReplaying = false

    private var pendingAskRequest: CCAskRequest? = null
    private var pendingPermission: CCPermissionRequest? = null
    private var terminalDraft = StringBuilder()
    private var seen = mutableSetOf<String>()

    private var askCheckJob: Job? = null

    private fun scheduleAskResultCheck() {
        val active = publishedActiveAsk ?: return
        if (!active.runner) return
        // Only one delayed check is kept; rescheduling drops the previous one.
        askCheckJob?.cancel()
        askCheckJob = viewModelScope.launch {
            delay(8000) // wait 8 s before checking
            verifyAskResult()
        }
    }

    fun answerAsk(answers: Map<String, List<String>>) {
        // Only the account that received the question may answer it
        if (askAccountId != api.currentUserIdForStorage()) return
        val ask = publishedActiveAsk ?: return
        // An ask that the blocks already show as resolved is not answered again.
        val current = reconcileAskPresentation(_blocks.value, ask)
        if (current.resolved) return
        val termId = ask.termId
        if (termId != null) {
            if (ask.submitting) return
            _activeAsk.value = ask.copy(submitting = true)
            viewModelScope.launch {
                runCatching {
                    api.ccTermPromptAnswer(
                        termId,
                        sessionId,
                        ask.requestId,
                        termAnswers(answers, ask.questions),
                        engine,
                    )
                }.onSuccess {
                    // Clear only if the same request is still shown; a newer ask may have replaced
                    // it during the call.
                    if (_activeAsk.value?.requestId == ask.requestId) _activeAsk.value = null
                    clearNotice(L10n.ccNotDelivered)
                    publishAccessoryStatus()
                }.onFailure {
                    // Restoring the original ask also resets submitting to false, so the user can
                    // retry.
                    if (_activeAsk.value?.requestId == ask.requestId) _activeAsk.value = ask
                    showNotice(L10n.ccNotDelivered)
                }
            }
            return
        }
        if (ask.runner) {
            if (ask.submitting) {
                // A runner ask already marked submitting is re-verified rather than sent a second
                // time.
                viewModelScope.launch { verifyAskResult() }
                return
            }
            val attemptId = UUID.randomUUID().toString()
            // Clearing runner and setting a fresh attemptId before the send means a second tap
            // sees a non-runner submitting ask and stops at the submitting check, and late results
            // from an older attempt fail the attemptId checks below.
            _activeAsk.value = ask.copy(submitting = true, runner = false, attemptId = attemptId, answers = answers)
            persistAskDraft()
            viewModelScope.launch {
                runCatching {
                    val body = reconstructInput(ask.questions).put("attemptId", attemptId)
                    api.ccAnswer(sessionId, ask.requestId, body, answers, engine)
                }.onFailure {
                    // A failed send does not restore the ask; the result is verified instead, and
                    // only while this attempt is still current.
                    if (_activeAsk.value?.attemptId == attemptId) verifyAskResult()
                }
                // Whether the send succeeded or failed, a watcher starts only if this attempt is
                // still the active ask; a newer ask or attempt must not be watched under this id.
                if (_activeAsk.value?.attemptId != attemptId) return@launch
                askCheckJob?.cancel()
                askCheckJob = viewModelScope.launch { watchAskAttempt(attemptId) }
            }
            return
        }
        if (ask.submitting) return
        _activeAsk.value = ask.copy(submitting = true)
        viewModelScope.launch {
            runCatching {
                // Multi-choice answers are flattened to one string, e.g. ["a", "b"] becomes "a,b".
                api.ccAnswerAskUser(ask.requestId, answers.mapValues { it.value.joinToString(",") }, engine = engine)
            }.onSuccess {
                if (_activeAsk.value?.requestId == ask.requestId) _activeAsk.value = null
                clearNotice(L10n.ccNotDelivered)
            }.onFailure {
                if (_activeAsk.value?.requestId == ask.requestId) _activeAsk.value = ask
                showNotice(L10n.ccNotDelivered)
            }
        }
    }

}

private fun makeFinalTerminalDraft(
    baseline: StringBuilder,
    snapshotDraft: StringBuilder?,
): StringBuilder {
    val draft = snapshotDraft?.toString()
        ?.takeIf { it.isNotEmpty() }
        ?.asIterable()
        ?.joinToString("") { ch ->
            when (ch) {
                '\r' -> "\n"
                '\n', '\b', '\u007f', '\u001b' -> ch.toString()
                else -> if (ch.code < 32) "" else ch.toString()
            }
        }
        ?: return StringBuilder(baseline)
    return StringBuilder(baseline).apply { append(draft) }
}
