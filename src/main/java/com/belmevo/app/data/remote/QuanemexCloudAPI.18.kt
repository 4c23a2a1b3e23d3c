package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI {
    companion object {
        // 仅允许 https 且主机在白名单内的媒体 URL
        internal fun isTrustedMediaUrl(url: okhttp3.HttpUrl): Boolean {
            // Plain http is rejected even when the host is listed.
            if (url.scheme != "https") return false
            val host = url.host.lowercase()
            return host in TRUSTED_MEDIA_HOSTS
        }
    }

    suspend fun ccTermPromptAnswer(termId: String, sessionId: String, promptId: String, optionIndex: Int, engine: String = "cc") {
        val body = JSONObject().apply {
            put("type", "cc_term_prompt_answer")
            put("termId", termId)
            put("sessionId", sessionId)
            put("promptId", promptId)
            put("optionIndex", optionIndex)
        }
        val path = "/api/v1/$engine/term/prompt-answer"
        // Only optionIndex is given the JSON encoding hint. The frame is sealed for this session
        // and engine.
        val payload = e2eSealFrame(body, mapOf("optionIndex" to E2EProtectedFrame.Encoding.JSON), sessionId, engine)
        post(path, e2eHttpBody(payload))
    }

    suspend fun ccTermPromptAnswer(termId: String, sessionId: String, promptId: String, answers: JSONArray, engine: String = "cc") {
        val body = JSONObject().apply {
            put("type", "cc_term_prompt_answer")
            put("termId", termId)
            put("sessionId", sessionId)
            put("promptId", promptId)
            put("answers", answers)
        }
        val path = "/api/v1/$engine/term/prompt-answer"
        // Same route as the index overload, but here the answers array carries the JSON encoding
        // hint.
        val payload = e2eSealFrame(body, mapOf("answers" to E2EProtectedFrame.Encoding.JSON), sessionId, engine)
        post(path, e2eHttpBody(payload))
    }

    // 503 且响应体 error 为 bridge_offline 时视为 CC 离线
    private fun isCCOfflineAdmission(error: Exception): Boolean {
        val message = error.message ?: return false
        if (!message.startsWith("HTTP 503:")) return false
        // Text after the "HTTP 503:" prefix must parse as JSON. A parse failure becomes null, so a
        // 503 without a JSON body does not count as offline.
        return runCatching {
            JSONObject(message.substringAfter("HTTP 503:")).optString("error")
        }.getOrNull() == "bridge_offline"
    }

}
