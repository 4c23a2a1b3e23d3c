package com.belmevo.app.ui.cc

import android.content.Context
import android.util.AtomicFile
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCOption
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CCSessionViewModel(private val engine: String) : ViewModel() {
    private val appContext: Context = app
    private val api = QuanemexCloudAPI.shared

    private val _activeAsk = MutableStateFlow<CCAskRequest?>(null)  // 活动提问
    private var askAccountId: String? = null
    private var verifyingAsk = false
    var sessionId: String = ""
    private var cwd: String = ""
    private var prewarmJob: Job? = null
    private var prewarmTermId: String? = null

    /**
     * Only a runner ask owned by the current account is checked, and never twice at once;
     * verifyingAsk is cleared in finally so a failed call doesn't block later checks.
     */
    private suspend fun verifyAskResult() {
        val ask = _activeAsk.value ?: return
        val answers = ask.sentAnswers ?: emptyMap(); val attemptId = ask.attemptId ?: ""
        if (!ask.runner || verifyingAsk || askAccountId != api.currentUserIdForStorage()) return
        // The draft is saved before the network call, so the sent answers survive if the check
        // fails or the app stops.
        verifyingAsk = true; _activeAsk.value = ask.copy(ready = true, active = true); showNotice(L10n.ccAskConfirmUnknown); persistAskDraft()
        try {
            api.ccAnswer(sessionId, "tui-check:${ask.requestId}", JSONObject().put("verifyOnly", true).put("attemptId", attemptId), answers, engine)
        } catch (_: Throwable) { } finally { verifyingAsk = false }
    }

    fun updateAskDraft(selections: Map<String, List<String>>, other: Map<String, String>) {
        val ask = _activeAsk.value ?: return
        _activeAsk.value = ask.copy(draftSelections = selections, draftOther = other); persistAskDraft()
    }

    private fun askDraftFile(): File? {
        val owner = askAccountId ?: return null
        // A draft belongs to one account and one session; after an account switch no file is read
        // or written.
        if (owner != api.currentUserIdForStorage() || sessionId.isEmpty()) return null
        // The NUL separator keeps different owner/session splits from hashing to the same name.
        // Each digest byte becomes two hex digits, so names are 64 characters.
        val key = MessageDigest.getInstance("SHA-256").digest("$owner\u0000$sessionId".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(appContext.noBackupFilesDir, "cc-ask-drafts").apply { mkdirs() }.resolve("$key.json")
    }

    private fun persistAskDraft() {
        val file = askDraftFile() ?: return
        // With no runner ask left, any stored draft is deleted.
        val ask = _activeAsk.value?.takeIf { it.runner } ?: run { file.delete(); return }
        val payload = reconstructInput(ask.questions).put("id", ask.requestId).put("attemptId", ask.attemptId)
            .put("draftSelections", arrays(ask.draftSelections)).put("draftOther", JSONObject(ask.draftOther))
            .apply { ask.sentAnswers?.let { put("sentAnswers", arrays(it)) } }
        val atomic = AtomicFile(file); var out: FileOutputStream? = null
        // On failure, failWrite drops the partial write and leaves the previous draft intact.
        try { out = atomic.startWrite(); out.write(payload.toString().toByteArray()); atomic.finishWrite(out) } catch (_: Exception) { out?.let(atomic::failWrite) }
    }

    private fun arrays(values: Map<String, List<String>>) = JSONObject().apply { values.forEach { (key, value) -> put(key, JSONArray(value)) } }

    private fun restoreAskDraft() {
        val file = askDraftFile() ?: return
        // A missing or malformed draft is ignored and leaves the current ask unchanged.
        runCatching {
            val draft = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
            val questions = draft.getJSONArray("questions").let { arr -> (0 until arr.length()).map { i ->
                val q = arr.getJSONObject(i); val options = q.getJSONArray("options")
                CCQuestion(q.getString("question"), q.optString("header"), q.optBoolean("multiSelect"),
                    (0 until options.length()).map { j -> options.getJSONObject(j).let { o -> CCOption(o.getString("label"), o.optString("description"), null) } },
                    templateWithoutSelection = true) } }
            val others = draft.optJSONObject("draftOther") ?: JSONObject()
            val sent = if (draft.has("sentAnswers")) arrays(draft, "sentAnswers") else null
            _activeAsk.value = CCAskRequest(draft.getString("id"), questions, runner = true, ready = true,
                attemptId = draft.optString("attemptId").takeIf { it.isNotBlank() }, sentAnswers = sent,
                draftSelections = arrays(draft, "draftSelections"), draftOther = others.keys().asSequence().associateWith(others::getString),
                active = true)
        }
    }
    /**
     * A missing key yields an empty map.
     */
    private fun arrays(draft: JSONObject, key: String): Map<String, List<String>> = draft.optJSONObject(key)?.let { obj ->
        obj.keys().asSequence().associateWith { k -> val a = obj.getJSONArray(k); (0 until a.length()).map(a::getString) }
    } ?: emptyMap()

    /** 关闭非 runner 的提问；没有终端时通知服务端取消。 */
    fun dismissAsk() {
        val ask = _activeAsk.value
        // Runner asks are never closed here.
        if (ask == null || ask.runner) return
        _activeAsk.value = null
        if (ask.termId != null) publishAccessoryStatus() else viewModelScope.launch {
            runCatching { api.ccAnswerAskUser(ask.requestId, null, true, engine) }
        }
    }

    /** 把提问列表还原成带 questions 数组的输入 JSON。 */
    private fun reconstructInput(questions: List<CCQuestion>): JSONObject {
        val qa = JSONArray()
        for (q in questions) {
            // Null description, preview or header are left out of the JSON.
            val opts = JSONArray(); for (o in q.options) opts.put(JSONObject().apply { put("label", o.label); o.description?.let { put("description", it) }; o.preview?.let { put("preview", it) } })
            qa.put(JSONObject().apply { put("question", q.question); q.header?.let { put("header", it) }; put("multiSelect", q.multiSelect); put("options", opts) })
        }
        return JSONObject().apply { put("questions", qa) }
    }

    private fun prewarm() {
        // At most one prewarm runs, and only for a new session with a working directory.
        if (sessionId == "new" && cwd.isNotBlank() && prewarmJob == null && prewarmTermId == null) {
            prewarmJob = viewModelScope.launch { prewarmBody() }
        }
    }
}
