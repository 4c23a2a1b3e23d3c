package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.ui.grok.GrokHistoryDecodeResult
import com.belmevo.app.ui.grok.GrokHistoryDecodedPage
import com.belmevo.app.ui.grok.GrokHistoryDecoder
import com.belmevo.app.ui.grok.GrokHistoryMediaItemResult
import com.belmevo.app.ui.grok.GrokHistoryRecoveryPolicy
import com.belmevo.app.ui.grok.GrokHistoryRequestFailure
import com.belmevo.app.ui.grok.GrokHistoryTransportError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val workDevices: AgentWorkDeviceStore,
) {
    // Worker computerId per Grok session, recorded when the session is created.
    private val grokSessionSources = ConcurrentHashMap<String, String>()

    internal val client: OkHttpClient = OkHttpClient()

    /**
     * Derived from the shared client, so it keeps that client's setup but caps the whole call at
     * 20s and each read at 15s.
     */
    private val grokCreateClient = client.newBuilder()
        .callTimeout(20, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun createGrokSession(cwd: String, permissionMode: String, effort: String?, model: String?): GrokCreateResult {
        val body = JSONObject().put("cwd", cwd).put("permissionMode", permissionMode)
        // Blank effort or model values are omitted rather than sent empty.
        if (!effort.isNullOrBlank()) body.put("effort", effort)
        if (!model.isNullOrBlank()) body.put("model", model)
        // Capture binds the open call's target, not any later ambient change.
        val targetComputerId = workDevices.state.value.computerId
        val response = post("/api/v1/grok/sessions", body, grokCreateClient)
        val createdSessionId = response.grokOptionalString("sessionId")
        // No mapping is stored when the response has no sessionId or no computer was selected.
        if (createdSessionId != null && !targetComputerId.isNullOrBlank()) {
            grokSessionSources[createdSessionId] = targetComputerId
        }
        // delivered is null when the key is missing, so "not reported" stays distinct from false.
        return GrokCreateResult(
            ok = response.optBoolean("ok"),
            sessionId = response.grokOptionalString("sessionId"),
            delivered = if (response.has("delivered")) response.optBoolean("delivered") else null,
            error = response.grokOptionalString("error"),
            computerId = targetComputerId,
        )
    }

    suspend fun grokListDir(path: String): CCDirListing = ccListDir(path, "grok")

    suspend fun sendGrok(sessionId: String, content: String, requestId: String, onHandoff: (() -> Unit)? = null): Boolean {
        val body = JSONObject().put("content", content).put("requestId", requestId)
        val response = post("/api/v1/grok/sessions/$sessionId/send", body, onHandoff = onHandoff)
        return response.optBoolean("delivered")
    }

    /**
     * Sends like [sendGrok], but also returns the server's error text, if any.
     * The request carries exactly `content` + `requestId`.
     */
    suspend fun sendGrokResult(sessionId: String, content: String, requestId: String): GrokSendResult {
        val body = JSONObject().put("content", content).put("requestId", requestId)
        val response = post("/api/v1/grok/sessions/$sessionId/send", body)
        // A blank or missing error becomes null. delivered is false when absent.
        return GrokSendResult(
            delivered = response.optBoolean("delivered"),
            error = response.optString("error").takeIf { it.isNotBlank() },
        )
    }

    suspend fun grokHistory(
        sessionId: String,
        tailTurns: Int? = null,
        tail: Int? = null,
        beforeIndex: Int? = null,
        fromIndex: Int? = null,
        limit: Int? = null,
        expectedSourceEpoch: String? = null,
    ): GrokHistoryDecodedPage {
        val query = buildString {
            append("/api/v1/grok/sessions/$sessionId/history")
            // historyFormat=2 is always sent first, followed by each non-null option in a fixed
            // order. With tail=50 and beforeIndex=120 the result is
            // ".../history?historyFormat=2&tail=50&beforeIndex=120".
            val params = mutableListOf("historyFormat=2")
            if (tailTurns != null) params += "tailTurns=$tailTurns"
            if (tail != null) params += "tail=$tail"
            if (beforeIndex != null) params += "beforeIndex=$beforeIndex"
            if (fromIndex != null) params += "fromIndex=$fromIndex"
            if (limit != null) params += "limit=$limit"
            // The epoch is the only free-text parameter, so it alone is URI-encoded. An empty
            // epoch is left out, just like null.
            if (!expectedSourceEpoch.isNullOrEmpty()) {
                params += "expectedSourceEpoch=" + Uri.encode(expectedSourceEpoch)
            }
            append("?").append(params.joinToString("&"))
        }
        // Any exception from the request is wrapped, so callers only ever get
        // GrokHistoryTransportError, with its cause classified by the recovery policy.
        val body = try {
            get(query, timedClient(20))
        } catch (error: Exception) {
            throw GrokHistoryTransportError(GrokHistoryRecoveryPolicy.failureFromThrowable(error))
        }
        // The decoder can turn a well-formed body into a request failure, which is rethrown as the
        // same error type that transport failures use.
        return when (val decoded = GrokHistoryDecoder.decode(body.toString(), sessionId)) {
            is GrokHistoryDecodeResult.Page -> decoded.page
            is GrokHistoryDecodeResult.RequestFailure -> throw GrokHistoryTransportError(decoded.failure)
        }
    }

    suspend fun grokHistoryMedia(
        sessionId: String,
        requestId: String,
        sourceEpoch: String,
        refs: List<String>,
    ): List<GrokHistoryMediaItemResult> {
        val body = JSONObject()
            .put("requestId", requestId)
            .put("sourceEpoch", sourceEpoch)
            .put("refs", JSONArray().apply { refs.take(3).forEach { put(it) } })
        val response = try {
            post("/api/v1/grok/sessions/$sessionId/history-media", body, timedClient(15))
        } catch (error: Exception) {
            val failure = GrokHistoryRecoveryPolicy.failureFromThrowable(error)
            // A 404 becomes a fixed history_media_unsupported failure. Every other failure passes
            // through as classified.
            if (failure.httpStatus == 404) {
                throw GrokHistoryTransportError(
                    GrokHistoryRequestFailure("history_media_unsupported", false, 404),
                )
            }
            throw GrokHistoryTransportError(failure)
        }
        return GrokHistoryDecoder.decodeMediaBatch(response.toString())
    }

    fun grokWatch(sessionId: String, after: Int = 0, onSeq: (Int) -> Unit = {}): Flow<GrokEvent> = grokWatchPath("/api/v1/grok/sessions/$sessionId/watch?after=$after", onSeq)

    /** Account-level Grok session list watch. */
    fun grokListWatch(after: Int = 0, onSeq: (Int) -> Unit = {}): Flow<GrokEvent> = grokWatchPath("/api/v1/grok/watch?after=$after", onSeq)

}
