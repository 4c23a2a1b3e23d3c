package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCTermOption
import com.belmevo.app.data.subscription.SubscriptionAccount
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
) {
    suspend fun mergeCursorReview(
        sessionId: String,
        input: JSONObject,
        account: SubscriptionAccount? = auth.requestAccount,
    ): JSONObject {
        val frame = JSONObject()
            .put("type", "cursor_scm_request")
            .put("sessionId", sessionId)
            .put("requestId", UUID.randomUUID().toString().lowercase())
            .put("operation", "merge")
            .put("input", input)
        // Only "input" is given an encoding here; the other frame fields are listed with none.
        val sealed = e2eSealFrame(
            frame = frame,
            encodings = mapOf("input" to E2EProtectedFrame.Encoding.JSON),
            sessionId = sessionId,
            kind = "cursor",
            account = account ?: auth.requestAccount,
        ) as JSONObject
        // The session id is percent-encoded so characters such as "/" cannot split it into extra
        // path segments.
        val encodedSessionId = java.net.URLEncoder.encode(sessionId, "UTF-8")
        return post(
            "/api/v1/cursor/sessions/$encodedSessionId/review/merge",
            e2eHttpBody(sealed),
            account = account,
        ) as JSONObject
    }

    /**
     * A missing or unrecognised "type" yields CCFrame.Unknown instead of throwing.
     */
    internal fun decodeCCFrame(o: JSONObject): CCFrame = when (o.optString("type")) {
        "cc_event" -> decodeCCEvent(o.optString("kind"), o.optJSONObject("payload") ?: JSONObject())
        "cc_control_request" -> decodeControlRequest(o)
        "cc_control_cancel" -> CCFrame.ControlCancel(controlRequestId = o.optString("controlRequestId", ""))
        "cc_term_prompt" -> {
            // A missing "options" array gives an empty option list.
            val arr = o.optJSONArray("options") ?: JSONArray()
            CCFrame.TermPrompt(
                termId = o.optString("termId", ""),
                promptId = o.optString("promptId", ""),
                kind = o.optString("kind", "permission"),
                title = o.optString("title", ""),
                detail = if (o.isNull("detail")) null else o.optString("detail", null),
                options = (0 until arr.length()).map { i ->
                    val ao = arr.getJSONObject(i)
                    // A missing index falls back to array position, so the third entry gets 2; an
                    // empty description becomes null.
                    CCTermOption(
                        index = ao.optInt("index", i),
                        label = ao.optString("label", ""),
                        selected = ao.optBoolean("selected", false),
                        description = ao.optString("description", "").ifEmpty { null },
                        isOther = ao.optBoolean("isOther", false),
                    )
                },
                multiSelect = o.optBoolean("multiSelect", false),
            )
        }
        "cc_term_prompt_gone" -> CCFrame.TermPromptGone(
            termId = o.optString("termId", ""),
            promptId = o.optString("promptId", ""),
        )
        "bridge_pending" -> CCFrame.BridgePending(engine = o.optString("engine", "cc"))
        else -> CCFrame.Unknown
    }

}
