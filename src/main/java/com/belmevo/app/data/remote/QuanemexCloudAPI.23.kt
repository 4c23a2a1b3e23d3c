package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.model.CodexModelOption
import com.belmevo.app.data.model.CodexModelSelection
import com.belmevo.app.data.model.EngineModelInfo
import com.belmevo.app.data.model.parseEngineModelInfo
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
) {

    /**
     * Runs a Codex goal action for a session and returns the receipt as JSON.
     * `expectedUpdatedAt` is sent as JSON null when absent; `objective` is only
     * sent when given.
     */
    suspend fun codexGoal(
        sessionId: String,
        action: String,
        expectedUpdatedAt: Double?,
        objective: String?,
    ): JSONObject {
        // org.json drops a key that is put with a Kotlin null, so JSONObject.NULL is needed to
        // send "expectedUpdatedAt" as an explicit JSON null.
        val intent = JSONObject().put("expectedUpdatedAt", expectedUpdatedAt ?: JSONObject.NULL)
        if (objective != null) intent.put("objective", objective)
        val response = codexProtectedReceipt(
            routePath = "/api/v1/codex/goal",
            correlationPrefix = "codex_goal",
            sessionId = sessionId,
            action = action,
            intent = intent,
        )
        // This throws if the receipt text is not a JSON object.
        return JSONObject(response)
    }

    /** Shared request path for Codex actions that return a receipt; runs under the request account. */
    private suspend fun codexProtectedReceipt(
        routePath: String,
        correlationPrefix: String,
        sessionId: String,
        action: String,
        intent: JSONObject,
    ): String =
        withContext(AccountRequestOwner(auth.requestAccount)) {
            val frame = JSONObject()
                .put("type", correlationPrefix)
                .put("sessionId", sessionId)
                .put("action", action)
                .put("intent", intent)
            post(routePath, e2eHttpBody(e2eSealFrame(frame, emptyMap(), sessionId, "codex"))).toString()
        }

    /**
     * Lists the Codex models available for a session. Throws when the response
     * is not ok or carries an error; returns an empty list when `available` is
     * missing.
     */
    suspend fun codexSessionModelCatalog(sessionId: String): List<CodexModelOption> {
        // The cast throws if the body is not a JSON object. Encoding keeps characters such as & or
        // = in the id from splitting the query.
        val object1 = get("/api/v1/codex/model?sessionId=" + URLEncoder.encode(sessionId, "UTF-8")) as JSONObject
        // The call fails unless "ok" is true and "error" is missing or JSON null; optBoolean reads
        // a missing "ok" as false.
        if (!object1.optBoolean("ok") || !object1.isNull("error")) error("Check failed.")
        val available = object1.optJSONArray("available") ?: return emptyList()
        return (0 until available.length()).map { idx ->
            val item = available.getJSONObject(idx)
            val tiers = item.optJSONArray("serviceTiers")
            CodexModelOption(
                selection = CodexModelSelection(
                    model = item.getString("model"),
                    effort = if (item.isNull("effort")) null else item.optString("effort"),
                    serviceTier = null,
                ),
                label = item.getString("label"),
                serviceTiers = if (tiers == null) emptyList() else (0 until tiers.length()).map { tiers.getJSONObject(it).getString("id") },
                desc = if (item.isNull("desc")) null else item.optString("desc").takeIf { it.isNotEmpty() },
            )
        }
    }

    // MARK: Model Selector

    /**
     * Looks up the model catalog for an engine ("cc" or "codex"). Throws when
     * the response is not ok or carries an error.
     *
     * @param sourceDeviceId  Optional device id, sent as `deviceId`; left out
     *   when null or empty.
     */
    suspend fun getEngineModelInfo(
        engine: String,
        sourceDeviceId: String? = null,
    ): EngineModelInfo {
        // The engine is placed in the path, so any other value is rejected before a request is
        // made.
        require(engine == "cc" || engine == "codex")
        // For example, "dev 1" becomes "?deviceId=dev+1", since URLEncoder turns a space into +.
        val deviceQuery = sourceDeviceId
            ?.takeIf { it.isNotEmpty() }
            ?.let { "?deviceId=" + URLEncoder.encode(it, "UTF-8") }
            ?: ""
        val object1 = get("/api/v1/$engine/model$deviceQuery") as JSONObject
        if (!object1.optBoolean("ok") || !object1.isNull("error")) {
            error("model_catalog_unavailable")
        }
        return parseEngineModelInfo(object1)
    }

    /**
     * Sets the model for a Claude Code session. The model and the optional
     * effort travel inside a sealed frame; an empty effort is not sent.
     */
    suspend fun ccSetModel(sessionId: String, model: String?, effort: String? = null) {
        // A null model is left out of the frame, because putting null removes the key.
        val frame = JSONObject()
            .put("type", "cc_set_model")
            .put("sessionId", sessionId)
            .put("model", model)
        effort?.takeIf { it.isNotEmpty() }?.let { frame.put("effort", it) }
        // Only model and effort get a TEXT encoding; type and sessionId are not listed.
        e2eSealFrame(frame, mapOf("model" to E2EProtectedFrame.Encoding.TEXT, "effort" to E2EProtectedFrame.Encoding.TEXT), sessionId, "cc").let { body ->
            post("/api/v1/cc/set-model", e2eHttpBody(body))
        }
    }

}
