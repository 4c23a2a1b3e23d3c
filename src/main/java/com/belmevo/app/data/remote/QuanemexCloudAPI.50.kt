package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.connectedapps.ConnectedAppsResponse
import com.belmevo.app.ui.remote.RemoteIceServer
import com.belmevo.app.ui.remote.RemoteSignalCredential
import java.io.IOException
import java.net.URLEncoder
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI {
    companion object {
        private val JSON_TYPE = "application/json".toMediaType()
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean {
            return url.scheme == "https" && TRUSTED_MEDIA_HOSTS.contains(url.host.lowercase())
        }
    }
    internal val client: OkHttpClient = OkHttpClient()

    private fun parseIceServers(array: JSONArray?): List<RemoteIceServer> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // An explicit "urls" array is used as-is; the string form is only a fallback when it is absent.
                val urls = item.optJSONArray("urls")?.let { list ->
                    (0 until list.length())
                        .map { list.optString(it) }
                        .filter { it.isNotBlank() }
                }
                    ?: item.optString("urls").takeIf { it.isNotBlank() }?.let { listOf(it) }
                    ?: emptyList()
                if (urls.isEmpty()) continue
                add(
                    RemoteIceServer(
                        urls = urls,
                        username = item.optString("username").takeIf { it.isNotBlank() },
                        credential = item.optString("credential").takeIf { it.isNotBlank() },
                    )
                )
            }
        }
    }

    private fun parseSignalCredential(o: JSONObject): RemoteSignalCredential {
        // Falls back to "token" when "signalToken" is missing or blank.
        val token = o.optString("signalToken").takeIf { it.isNotBlank() } ?: o.optString("token")
        val serverList = parseIceServers(o.optJSONArray("iceServers"))
        return RemoteSignalCredential(
            token = token,
            expiresAt = o.optDouble("signalTokenExpiresAt", 0.0),
            iceServers = serverList.takeIf { it.isNotEmpty() },
        )
    }

    suspend fun connectedAppsRequest(
        action: Map<String, String>,
        account: SubscriptionAccount,
    ): ConnectedAppsResponse {
        return withContext(Dispatchers.IO) { connectedAppsRequestBody(action, this@QuanemexCloudAPI, account) }
    }

    suspend fun appPermissionsRequest(
        action: JSONObject,
        account: SubscriptionAccount,
    ): JSONObject = withContext(Dispatchers.IO) {
        val builder = addAuth(
            Request.Builder()
                .url("https://api.cloud-service.example/api/v1/apps/action"),
            account,
        )
        builder.post(action.toString().toRequestBody(JSON_TYPE))
        // No retry or redirect is followed; a 3xx is not successful, so it takes the error path.
        val requestClient = timedClient(30).newBuilder()
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        requestClient.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Runs after the body is read and before the status check, so failed and successful
            // responses both pass the account check.
            checkRequestAccount(account)
            if (!response.isSuccessful) {
                handleHttpAuthError(response.code, text)
                val error = runCatching { JSONObject(text).optString("error") }
                    .getOrDefault("")
                // Only error codes of the form "apps_" plus lowercase letters or underscores are
                // passed on; other codes, or a body that is not JSON, become apps_request_failed.
                throw IllegalStateException(
                    error.takeIf { it.matches(Regex("apps_[a-z_]+")) } ?: "apps_request_failed"
                )
            }
            // A 2xx body without "ok": true counts as a failure too.
            JSONObject(text).takeIf { it.optBoolean("ok") }
                ?: throw IllegalStateException("apps_request_failed")
        }
    }

    suspend fun consoleCodexSession(
        id: String,
        device: String,
        account: SubscriptionAccount,
    ): CCSession {
        val response = post(
            "/api/v1/codex/sessions/refresh?deviceId=${URLEncoder.encode(device, "UTF-8")}",
            JSONObject().put("includeIds", JSONArray(listOf(id))),
            timedClient(15),
            account,
        )
        // The server must report the requested device as the current control device; otherwise
        // this throws IllegalStateException before any session is parsed.
        check(response.optString("currentControlDeviceId") == device) {
            "console_source_mismatch"
        }
        val payload = parseSessions(response, "codex")
        checkRequestAccount(account)
        // singleOrNull gives null for zero or several matches, so a duplicated id for this device
        // also ends in console_session_unavailable.
        return payload.sessions.singleOrNull { it.key == id && it.sourceDeviceId == device }
            ?: throw IOException("console_session_unavailable")
    }

    suspend fun consoleComputerTitles(
        device: String,
        account: SubscriptionAccount,
    ): Map<String, String> {
        val response = get(
            "/api/v1/computer/sessions?deviceId=${Uri.encode(device)}",
            account = account,
        )
        val array = response.optJSONArray("sessions") ?: return emptyMap()
        // getJSONObject throws on a non-object entry, where parseIceServers skips it.
        return (0 until array.length()).map { array.getJSONObject(it) }
            .filter {
                val source = it.optString("sourceDeviceId")
                // Sessions with no source device are kept.
                source.isBlank() || source == device
            }
            .filter { it.optString("title").isNotBlank() }
            .associate { "computer:${it.getString("id")}" to it.getString("title").take(200) }
    }

    suspend fun consolePage(
        device: String,
        kind: String,
        cursor: String?,
        account: SubscriptionAccount,
    ): JSONObject = get(
        "/api/v1/quick-console?deviceId=${URLEncoder.encode(device, "UTF-8")}&kind=$kind${cursor?.let { "&before=${URLEncoder.encode(it, "UTF-8")}" } ?: ""}",
        account = account,
    )

}
