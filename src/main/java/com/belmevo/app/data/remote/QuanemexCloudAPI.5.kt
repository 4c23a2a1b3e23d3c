package com.belmevo.app.data.remote

import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.model.InstanceInfo
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.chat.ChatGatewaySession
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val client: OkHttpClient,
) {

    companion object {
        private val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

        // Only HTTPS URLs on a known media host are trusted.
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase(Locale.ROOT) in TRUSTED_MEDIA_HOSTS
    }

    // ====== HTTP helpers ======

    private suspend fun post(
        path: String,
        json: JSONObject? = null,
        httpClient: OkHttpClient = client,
        account: SubscriptionAccount? = null,
        onHandoff: (() -> Unit)? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The path is appended as given, so it must start with "/" and already be encoded.
        val request = addAuth(Request.Builder().url("https://api.cloud-host.example$path"), account)
            .post((json ?: JSONObject()).toString().toRequestBody(JSON_TYPE))
            .build()
        val response = httpClient.newCall(request).execute()
        // Runs as soon as the call returns, before the body is read and whatever the status; it is
        // skipped if execute throws.
        onHandoff?.invoke()
        val body = response.body?.string() ?: "{}"
        // The account check comes before the status check, so it applies to failed responses as
        // well.
        checkRequestAccount(account)
        if (!response.isSuccessful) {
            handleHttpAuthError(response.code, body)
            throw Exception("HTTP ${response.code}: $body")
        }
        // A blank body gives an empty object; a body that is not valid JSON makes the JSONObject
        // constructor throw.
        if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    private suspend fun put(
        path: String,
        json: JSONObject,
        account: SubscriptionAccount? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val request = addAuth(Request.Builder().url("https://api.cloud-host.example$path"), account)
            .put(json.toString().toRequestBody(JSON_TYPE))
            .build()
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        // The account may have changed while the request was running.
        checkRequestAccount(account)
        if (!response.isSuccessful) {
            handleHttpAuthError(response.code, body)
            throw Exception("HTTP ${response.code}: $body")
        }
        if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    private suspend fun delete(
        path: String,
        json: JSONObject? = null,
        account: SubscriptionAccount? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // With no JSON, the DELETE is sent without a body.
        val request = addAuth(Request.Builder().url("https://api.cloud-host.example$path"), account)
            .delete(json?.toString()?.toRequestBody(JSON_TYPE))
            .build()
        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        checkRequestAccount(account)
        if (!response.isSuccessful) {
            handleHttpAuthError(response.code, body)
            throw Exception("HTTP ${response.code}: $body")
        }
        if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    // ====== Instance ======

    suspend fun getMyInstance(): InstanceInfo {
        // Missing required fields become empty strings; missing optional ones become null.
        val json = get("/api/v1/instances/me")
        return InstanceInfo(
            instanceId = json.optString("instanceId", ""),
            instanceType = json.optString("instanceType", ""),
            status = json.optString("status", ""),
            subdomain = json.strOrNull("subdomain"),
            wsUrl = json.strOrNull("wsUrl"),
            createdAt = json.strOrNull("createdAt"),
        )
    }

    // ====== Gateway RPC ======

    suspend fun gatewayRpc(method: String, params: JSONObject = JSONObject(), timeoutSec: Long = 20): JSONObject {
        // Timeouts above 30 seconds get their own read and write timeouts
        val rpcClient = if (timeoutSec > 30) {
            client.newBuilder()
                .readTimeout(timeoutSec, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(timeoutSec, java.util.concurrent.TimeUnit.SECONDS)
                .build()
        } else client
        val body = JSONObject().put("method", method).put("params", params)
        val result = post("/api/v1/gateway/rpc", body, httpClient = rpcClient)
        val error = result.optString("error", "")
        // A non-blank "error" field fails the call even on HTTP success.
        if (error.isNotBlank()) throw Exception(error)
        // Without a "payload" object, the whole response is returned.
        return result.optJSONObject("payload") ?: result
    }

    // ====== Instance restart ======

    suspend fun restartInstance() {
        post("/api/v1/instances/me/restart")
    }

    // ====== Chat sessions ======

    suspend fun getChatSessions(): List<ChatGatewaySession> {
        val json = get("/api/v1/chat/sessions")
        val sessions = json.optJSONArray("sessions") ?: JSONArray()
        // Entries that are not objects, or that lack a non-blank "key", are dropped.
        return (0 until sessions.length()).mapNotNull { i ->
            sessions.optJSONObject(i)?.let { obj ->
                val key = obj.optString("key", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Title falls back to displayName and then to the key; lastMessageAt wins over
                // updatedAt.
                ChatGatewaySession(
                    key = key,
                    title = obj.optString("title", obj.optString("displayName", key)),
                    updatedAt = obj.strOrNull("lastMessageAt") ?: obj.strOrNull("updatedAt"),
                    label = obj.strOrNull("label"),
                    displayName = obj.strOrNull("displayName"),
                )
            }
        }
    }

    suspend fun deleteChatSession(sessionKey: String) {
        // URLEncoder uses form encoding, so a space in the key becomes "+".
        delete("/api/v1/chat/sessions/${java.net.URLEncoder.encode(sessionKey, "UTF-8")}")
    }

    // ====== Devices ======

    suspend fun getMyDevices(): List<DeviceInfo> = parseMyDevices(getMyDevicesJson())

    suspend fun getMyDevicesJson(): JSONObject = get("/api/v1/devices/me")
}
