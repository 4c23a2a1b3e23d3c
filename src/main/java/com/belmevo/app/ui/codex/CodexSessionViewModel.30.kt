package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CodexSessionViewModel(
    private val appContext: android.content.Context,
    connectionLabel: String,
    private val codexEnabled: Boolean,
    private val codexFast: Boolean,
) : ViewModel() {

    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    private val api: QuanemexCloudAPI = QuanemexCloudAPI.forSavedConnection(appContext)
    private var sessionId = java.util.UUID.randomUUID().toString().lowercase()
    private val engine = "codex"

    /**
     * While codex is disabled, the adapter runs read-only.
     */
    private val accessoryAdapter = CodexAccessoryAdapter(viewModelScope, readOnly = { !codexEnabled })
    private val _observation = MutableStateFlow<CodexObservationLifecycle>(CodexObservationLifecycle.Booting(goal = "codex"))
    private val _transientError = MutableStateFlow<String?>(null)
    private val _questionDrafts = MutableStateFlow<Map<String, CodexQuestionDraft>>(emptyMap())

    fun answerQuestion(controlRequestId: String, answers: Map<String, List<String>>) {
        // An unknown request id is ignored without any error.
        val request = controlRequest(controlRequestId) ?: return
        if (!canAnswerCodexQuestion(request, _observation.value)) return
        val draft = _questionDrafts.value[controlRequestId]
        if (draft != null && draft.unconfirmed) {
            // The draft is stale; re-sync the pending control instead of answering it.
            viewModelScope.launch { recoverPendingControl() }
            return
        }
        val input = runCatching { JSONObject(request.inputJson) }.getOrNull()
        if (input == null) {
            accessoryAdapter.answerFailed(request)
            _transientError.value = L10n.codexNotDelivered
            return
        }
        val codexControl = input.optJSONObject("codexControl")
        if (codexControl?.optString("method") == "item/tool/requestUserInput") {
            submitControl(request, codexQuestionResponse(input, answers), false)
        } else {
            // Non-native questions go through the REST answer endpoint, answers joined by commas.
            viewModelScope.launch {
                runCatching {
                    api.ccAnswer(
                        sessionId,
                        request.controlRequestId,
                        reconstructInput(request.questions),
                        answers.mapValues { it.value.joinToString(",") },
                        engine,
                    )
                }.onSuccess {
                    // The control is resolved only after the server accepts the answer; on failure
                    // it stays pending and can be answered again.
                    resolveControl(request.controlRequestId)
                }.onFailure {
                    _transientError.value = L10n.codexNotDelivered
                }
            }
        }
    }

    fun answerPermission(controlRequestId: String, allow: Boolean, decision: String = "accept") {
        val request = controlRequest(controlRequestId) ?: return
        // Nothing is sent unless the adapter grants the phone's claim on this request.
        if (!accessoryAdapter.claimPhoneAnswer(request)) return
        if (!allow) {
            submitControl(request, null, true, request)
            return
        }
        val codexControl = JSONObject(request.inputJson).optJSONObject("codexControl")
        val params = codexControl?.optJSONObject("params") ?: JSONObject()
        // The response shape depends on which Codex approval method issued the request.
        val response = when (codexControl?.optString("method")) {
            "mcpServer/elicitation/request" -> JSONObject()
                .put("action", "accept")
                .put("content", JSONObject.NULL)
                .put("_meta", params.opt("_meta") ?: JSONObject.NULL)
            "item/commandExecution/requestApproval", "item/fileChange/requestApproval" ->
                JSONObject().put("decision", decision)
            "item/permissions/requestApproval" -> JSONObject()
                .put("permissions", params.optJSONObject("permissions") ?: JSONObject())
                .put("scope", if (decision == "acceptForSession") "session" else "turn")
            else -> JSONObject().put("allow", true)
        }
        submitControl(request, response, false, request)
    }

    internal fun answerControlFromAccessory(prompt: CCFrame.ControlRequest, allow: Boolean) {
        // An accessory answer for an unknown request id is reported back to the adapter as failed
        // rather than ignored.
        if (controlRequest(prompt.controlRequestId) == null) {
            accessoryAdapter.answerFailed(prompt)
            return
        }
        // An accessory approval always sends decision "accept", whatever method issued the
        // request.
        submitControl(prompt, if (allow) JSONObject().put("decision", "accept") else null, !allow, prompt)
    }

    fun answerMcpForm(controlRequestId: String, values: Map<String, String>) {
        val request = controlRequest(controlRequestId) ?: return
        val codexControl = JSONObject(request.inputJson).optJSONObject("codexControl") ?: return
        val params = codexControl.optJSONObject("params") ?: return
        val properties = params.optJSONObject("requestedSchema")?.optJSONObject("properties") ?: JSONObject()
        val content = JSONObject()
        for ((key, value) in values) {
            // Coerce each form value to the type declared in the requested schema;
            // unparseable numbers are left out.
            val type = properties.optJSONObject(key)?.optString("type", "string") ?: "string"
            // An "array" value splits on commas, trims and drops blanks, so "a, b,,c" becomes
            // ["a","b","c"]; a "boolean" is true only for "true" in any case, and anything else
            // becomes false.
            val coerced: Any = when (type) {
                "number" -> value.toDoubleOrNull() ?: continue
                "integer" -> value.toIntOrNull() ?: continue
                "boolean" -> value.equals("true", ignoreCase = true)
                "array" -> JSONArray(value.split(",").map { it.trim() }.filter { it.isNotEmpty() })
                else -> value
            }
            content.put(key, coerced)
        }
        submitControl(
            request,
            JSONObject()
                .put("action", "accept")
                .put("content", content)
                .put("_meta", params.opt("_meta") ?: JSONObject.NULL),
            false,
        )
    }
}
