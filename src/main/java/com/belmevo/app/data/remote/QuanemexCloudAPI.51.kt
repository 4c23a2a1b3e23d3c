package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.kimi.ManagedAgentEngine
import com.belmevo.app.ui.nextingtasks.QuanemexTask
import com.belmevo.app.ui.nextingtasks.QuanemexTaskAPI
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
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
    private val client: OkHttpClient
) {

    private suspend fun patch(path: String, json: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url("https://api.service.example$path")
        val req = addAuth(builder).patch(json.toString().toRequestBody(JSON_TYPE)).build()
        val resp = client.newCall(req).execute()
        // A missing body becomes "{}", and a blank one becomes an empty object below, so success
        // never fails on parsing an empty reply.
        val body = resp.body?.string() ?: "{}"
        if (!resp.isSuccessful) {
            handleHttpAuthError(resp.code, body)
            throw Exception("HTTP ${resp.code}: $body")
        }
        if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    suspend fun consoleAcknowledge(ids: List<String>, device: String, account: SubscriptionAccount?) {
        post(
            "/api/v1/quick-console/acknowledge?deviceId=${java.net.URLEncoder.encode(device, "UTF-8")}",
            JSONObject().put("ids", org.json.JSONArray(ids)), account = account
        )
    }

    suspend fun consoleFollow(work: String, followed: Boolean, device: String, account: SubscriptionAccount?) {
        put(
            "/api/v1/quick-console/works/$work/follow?deviceId=${java.net.URLEncoder.encode(device, "UTF-8")}",
            JSONObject().put("followed", followed), account = account
        )
    }

    suspend fun listQuanemexTasks(account: SubscriptionAccount?): List<QuanemexTask>? {
        val (code, body) = quanemexTaskCall("GET", "/api/v1/quanemex-ai/tasks", null, account)
        // A 404 returns null rather than throwing, so callers can tell an absent task list from a
        // failed call.
        if (code == 404) return null
        if (code !in 200..299) throw QuanemexTaskHttpException(code)
        return QuanemexTaskAPI.decodeList(body)
    }

    suspend fun setQuanemexTaskEnabled(id: String, enabled: Boolean, account: SubscriptionAccount?): QuanemexTask {
        val (code, body) = quanemexTaskCall(
            "PATCH", QuanemexTaskAPI.itemPath(id), JSONObject().put("enabled", enabled), account
        )
        if (code !in 200..299) throw QuanemexTaskHttpException(code)
        return QuanemexTaskAPI.decodeItem(body)
    }

    suspend fun deleteQuanemexTask(id: String, account: SubscriptionAccount?) {
        // DELETE is sent with an empty JSON object as its body rather than with no body.
        val (code, _) = quanemexTaskCall("DELETE", QuanemexTaskAPI.itemPath(id), JSONObject(), account)
        if (code !in 200..299) throw QuanemexTaskHttpException(code)
    }

    /**
     * Sends a request to the backend on the IO dispatcher and returns the status code with the
     * response body; auth failures are passed to handleHttpAuthError.
     */
    private suspend fun quanemexTaskCall(
        method: String,
        path: String,
        json: JSONObject?,
        account: SubscriptionAccount?
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        val builder = addAuth(Request.Builder().url("https://api.service.example$path"), account)
        val body = json?.toString()?.toRequestBody(JSON_TYPE)
        val req = builder.method(method, body).build()
        // use closes the response even when reading the body or handling an auth error throws.
        timedClient(15).newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            checkRequestAccount(account)
            // Non-2xx responses are not thrown here; callers decide from the returned code.
            if (!resp.isSuccessful) handleHttpAuthError(resp.code, text)
            resp.code to text
        }
    }

    /**
     * Fetches the managed agent status of a device. A non-blank [deviceId] is required.
     */
    suspend fun kimiStatus(
        deviceId: String,
        engine: ManagedAgentEngine = ManagedAgentEngine.KIMI
    ): JSONObject {
        require(deviceId.isNotBlank())
        val account = auth.requestAccount
        val result = get(
            "/api/v1/${engine.wire}/status?deviceId=${java.net.URLEncoder.encode(deviceId, "UTF-8")}",
            account = account
        )
        // The account is read before the request and rechecked only after the response arrives.
        checkRequestAccount(account)
        // never return a status whose selected device differs from the requested one
        val selectedDevice = result.optJSONObject("selected")?.getString("sourceDeviceId")
        check(selectedDevice == null || selectedDevice == deviceId)
        return result
    }

    companion object {
        private val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean {
            // Plain http is rejected before the host is looked at, even for a listed host.
            if (url.scheme != "https") return false
            // The host is lowercased so the lookup ignores case.
            val host = url.host.lowercase()
            return host in TRUSTED_MEDIA_HOSTS
        }
    }
}
