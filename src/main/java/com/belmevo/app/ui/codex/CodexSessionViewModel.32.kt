package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCOption
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CodexSessionViewModel(
    private val api: QuanemexCloudAPI,
    private val engine: String,
    private val accessoryAdapter: CodexAccessoryAdapter,
    private var sessionId: String
) : ViewModel() {
    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    private val _transientError = MutableStateFlow<String?>(null)
    private val _controls = MutableStateFlow(CodexControlState())
    private val controlResponseIds = mutableMapOf<String, String>()
    private val _questionDrafts = MutableStateFlow<Map<String, CodexQuestionDraft>>(emptyMap())
    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)
    private val _activeAsk = MutableStateFlow<CCAskRequest?>(null)

    internal fun saveQuestionDraft(
        id: String,
        draft: CodexQuestionDraft,
        durable: Boolean = false
    ): Boolean {
        val request = controlRequest(id) ?: return false
        val key = questionDraftKey(id) ?: return false
        // The in-memory draft is updated even when persisting it fails afterwards.
        _questionDrafts.value = _questionDrafts.value + (id to draft)
        val secretKeys = request.questions
            .filter { it.isSecret }
            .map { it.codexAnswerKey }
            .toSet()
        val saved = runCatching {
            val editor = getInterruptPreferences().edit()
                .putString(key, draft.encode(secretKeys).toString())
            // This reads what is already stored, so the put staged on the editor is not counted
            // yet. That is why the existing key is checked separately.
            val storedDrafts = getInterruptPreferences().all
                .filterKeys { it.startsWith("question:") }
            // Keep at most 128 stored drafts by evicting the least recently updated ones.
            if (storedDrafts.size >= 128 && !storedDrafts.containsKey(key)) {
                // A value with no "updatedAt" or unparseable JSON sorts as 0 and is evicted first.
                storedDrafts.entries
                    .sortedBy { entry ->
                        runCatching {
                            JSONObject(entry.value as? String ?: "{}").optLong("updatedAt")
                        }.getOrDefault(0L)
                    }
                    .take(storedDrafts.size - 127)
                    .forEach { editor.remove(it.key) }
            }
            // commit() writes synchronously, and a false result becomes a failure through check(),
            // so the caller gets false.
            if (durable) {
                check(editor.commit()) { "Cannot preserve question response identity" }
            } else {
                editor.apply()
            }
            true
        }
        saved.onFailure {
            _transientError.value = L10n.codexNotDelivered
        }
        return saved.getOrDefault(false)
    }

    private fun setQuestionUnconfirmed(id: String, value: Boolean, durable: Boolean = false): Boolean {
        // With no draft there is nothing to update, and this counts as success.
        val draft = _questionDrafts.value[id] ?: return true
        return saveQuestionDraft(id, draft.copy(unconfirmed = value), durable)
    }

    private fun renewQuestionResponse(id: String, rejectedResponseId: String? = null) {
        // A rejection that arrives late for an older response id is ignored, so it cannot replace
        // a newer id.
        if (rejectedResponseId != null && controlResponseIds[id] != rejectedResponseId) return
        _controls.value = _controls.value.retryable(id)
        val responseId = UUID.randomUUID().toString()
        controlResponseIds[id] = responseId
        _questionDrafts.value[id]?.let { draft ->
            saveQuestionDraft(id, draft.copy(responseId = responseId, unconfirmed = false))
        }
    }

    private fun discardQuestionDraft(id: String) {
        _questionDrafts.value = _questionDrafts.value - id
        val key = questionDraftKey(id) ?: return
        runCatching {
            getInterruptPreferences().edit().remove(key).apply()
        }
    }

    private fun decodeControlQuestions(input: JSONObject): List<CCQuestion> {
        // Questions may sit at the top level or under codexControl.params. When neither is present
        // the result is an empty list, and non-object entries are skipped.
        val questions = input.optJSONArray("questions")
            ?: input.optJSONObject("codexControl")?.optJSONObject("params")?.optJSONArray("questions")
            ?: JSONArray()
        return (0 until questions.length()).mapNotNull { index ->
            val question = questions.optJSONObject(index) ?: return@mapNotNull null
            val options = question.optJSONArray("options") ?: JSONArray()
            CCQuestion(
                question.optString("question", ""),
                if (question.isNull("header")) null else question.optString("header", null),
                question.optBoolean("multiSelect", false),
                (0 until options.length()).mapNotNull { optionIndex ->
                    val option = options.optJSONObject(optionIndex) ?: return@mapNotNull null
                    CCOption(
                        option.optString("label", ""),
                        if (option.isNull("description")) null else option.optString("description", null),
                        null
                    )
                },
                if (question.isNull("id")) null else question.optString("id", null),
                question.optBoolean("isOther", false),
                question.optBoolean("isSecret", false)
            )
        }
    }

    fun answerTermPrompt(optionIndex: Int) {
        val prompt = _pendingTermPrompt.value ?: return
        // A phone answer goes ahead only if the adapter grants the claim.
        if (!accessoryAdapter.claimPhoneAnswer(prompt)) return
        deliverTermPromptAnswer(prompt, optionIndex)
    }

    internal fun answerTermPromptFromAccessory(prompt: CCFrame.TermPrompt, optionIndex: Int) {
        // Only the prompt that is still pending may be answered from the accessory; any other is
        // reported back as failed.
        if (_pendingTermPrompt.value?.promptId != prompt.promptId) {
            accessoryAdapter.answerFailed(prompt)
            return
        }
        deliverTermPromptAnswer(prompt, optionIndex)
    }

    private fun deliverTermPromptAnswer(prompt: CCFrame.TermPrompt, optionIndex: Int) {
        // The prompt is cleared before the request, so a repeat tap sends nothing. It is restored
        // on failure.
        _pendingTermPrompt.value = null
        publishAccessoryStatus()
        viewModelScope.launch {
            runCatching {
                api.ccTermPromptAnswer(prompt.termId, sessionId, prompt.promptId, optionIndex, engine)
            }.onSuccess {
                accessoryAdapter.answerSucceeded(prompt)
            }.onFailure {
                // Put the prompt back so it can be answered again.
                accessoryAdapter.answerFailed(prompt)
                _pendingTermPrompt.value = prompt
                publishAccessoryStatus()
            }
        }
    }

    fun answerAsk(answers: Map<String, String>) {
        val ask = _activeAsk.value ?: return
        // The ask is cleared before sending, so repeated calls send it once.
        _activeAsk.value = null
        viewModelScope.launch {
            runCatching {
                api.ccAnswerAskUser(ask.requestId, answers, engine = engine)
            }
        }
    }
}
