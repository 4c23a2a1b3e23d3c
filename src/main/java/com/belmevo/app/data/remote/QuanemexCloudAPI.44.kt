package com.belmevo.app.data.remote

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.ComputerErrorInfo
import com.belmevo.app.ui.chat.AgentRailUsageSnapshot
import com.belmevo.app.ui.computer.ComputerOutgoingImage
import com.belmevo.app.ui.computer.ComputerSendMediaPolicy
import java.net.URLEncoder
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val workDevices: AgentWorkDeviceStore,
    private val client: OkHttpClient
) {

    companion object {
        private val JSON_TYPE = "application/json".toMediaType()

        /**
         * Locale.ROOT keeps lowercasing independent of the device locale.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && TRUSTED_MEDIA_HOSTS.contains(url.host.lowercase(Locale.ROOT))
    }

    class ComputerMediaRejected(val code: String) : Exception(code)

    suspend fun sendComputer(
        sessionId: String?,
        text: String,
        machineId: String,
        agentPreference: JSONObject? = null,
        media: List<ComputerOutgoingImage> = emptyList(),
        clientRequestId: String? = null
    ): ComputerSendResponse {
        val body = JSONObject()
            .put("text", text)
            .put("protocolVersion", 2)
        if (media.isNotEmpty()) {
            body.put("media", ComputerSendMediaPolicy.mediaJson(media))
        }
        if (!clientRequestId.isNullOrBlank()) {
            body.put("clientRequestId", clientRequestId)
        }
        if (!sessionId.isNullOrBlank()) body.put("sessionId", sessionId)
        if (machineId.isNotBlank()) body.put("machineId", machineId)
        agentPreference?.let {
            // optJSONArray gives null when absent, and org.json's put with a null value removes
            // the key, so missing arrays are simply omitted.
            body.put("preferredAgents", it.optJSONArray("preferredAgents"))
            body.put("agentRoster", it.optJSONArray("agentRoster"))
        }

        val json = withContext(Dispatchers.IO) {
            val request = addAuth(
                Request.Builder().url("https://api.cloudservice.example/api/v1/computer/send")
            )
                .post(body.toString().toRequestBody(JSON_TYPE))
                .build()

            client.newCall(request).execute().use { response ->
                val bodyText = response.body?.string() ?: "{}"
                handleHttpAuthError(response.code, bodyText)
                val json = JSONObject(bodyText)
                val error = json.optString("error")
                // Media rejections on 400 or 409 are thrown as a distinct type before the generic
                // failure check, so callers can tell a rejected image from other send failures.
                if ((response.code == 400 || response.code == 409) && ComputerSendMediaPolicy.isMediaError(error)) {
                    throw ComputerMediaRejected(error)
                }
                // Failures that carry a structured errorInfo are passed back to the caller instead of thrown
                if (!response.isSuccessful && (response.code == 401 || json.optBoolean("ok", true) || json.optJSONObject("errorInfo") == null)) {
                    throw Exception("HTTP ${response.code}: $bodyText")
                }
                json
            }
        }

        /**
         * A missing "ok" counts as success, and blank strings become null.
         */
        return ComputerSendResponse(
            json.optBoolean("ok", true),
            json.optString("sessionId").ifBlank { null },
            json.optString("text").ifBlank { null },
            json.optString("error").ifBlank { null },
            ComputerErrorInfo.decode(json.optJSONObject("errorInfo")),
            json.optBoolean("accepted", false),
            json.optInt("queued", 0),
            json.optString("capabilityLimit").ifBlank { null },
            json.optString("engine").ifBlank { null }
        )
    }

    suspend fun getAgentRailUsage(
        engine: String,
        deviceId: String,
        previous: AgentRailUsageSnapshot?
    ): AgentRailUsageSnapshot.Outcome {
        // Fails before any network call; engine is also interpolated into the path.
        require(engine in AgentRailUsageSnapshot.ENGINES)
        val ticket = workDevices.ticket()
        // Encoded because the id goes into the query string, where characters such as '&' or
        // spaces would break it.
        val encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8")
        val json = withContext(AccountRequestOwner(ticket.account)) {
            get("/api/v1/$engine/usage?deviceId=$encodedDeviceId")
        }
        // Checked after the request returns: if the account signed out or the work device changed
        // meanwhile, the result is discarded rather than stored under the wrong account.
        if (ticket.account.userId == null || !workDevices.current(ticket, false)) {
            throw IllegalStateException("usage_account_changed")
        }
        return AgentRailUsageSnapshot.outcome(
            engine,
            deviceId,
            json,
            previous,
            System.currentTimeMillis()
        )
    }

    suspend fun getEngineUsage(engine: String): List<EngineUsageWindow> {
        val workDeviceId = workDevices.context(engine)?.workDeviceId ?: currentControlDeviceId()
        val snapshot = getEngineUsageSnapshot(engine, workDeviceId)

        // Drop windows whose reset time has already passed
        return snapshot.windows.filter { window ->
            val resetMs = window.resetsAt?.times(1000.0) ?: return@filter true
            resetMs > System.currentTimeMillis()
        }
    }

}
