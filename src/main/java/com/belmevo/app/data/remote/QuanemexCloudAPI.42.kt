package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.ui.settings.ComputerLinkActivityPage
import com.belmevo.app.ui.settings.PhoneComputerLinkEntry
import com.belmevo.app.ui.settings.PhoneComputerLinkSetting
import com.belmevo.app.ui.settings.SecurityEvent
import com.belmevo.app.ui.settings.StopAllResult
import com.belmevo.app.ui.settings.TwoFactorStatus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val client: OkHttpClient
) {
    companion object {
        /**
         * The host is lowercased before lookup, so the match ignores case. Any scheme other than
         * https is rejected.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase() in TRUSTED_MEDIA_HOSTS

    }

    // ── Computer Link（電腦連線）─────────────────────────────

    suspend fun computerLinkDirectory(): List<PhoneComputerLinkEntry> =
        PhoneComputerLinkEntry.parseDirectory(get("/api/v1/computer-link/computers", timedClient(10)))

    suspend fun computerLinkActivity(before: Long?, limit: Int = 50): ComputerLinkActivityPage {
        val params = buildString {
            append("limit=$limit")
            // Without before, only limit is sent.
            if (before != null) append("&before=$before")
        }
        return ComputerLinkActivityPage.parse(
            get("/api/v1/computer-link/activity?$params", timedClient(10))
        )
    }

    suspend fun setComputerLink(
        deviceId: String,
        enabled: Boolean,
        expectedRevision: Int
    ): PhoneComputerLinkSetting {
        val body = JSONObject().put("enabled", enabled).put("expectedRevision", expectedRevision)
        // Turning the link off also sends access "off"; enabling sends no access field.
        if (!enabled) body.put("access", "off")
        // Uri.encode escapes "/" and other reserved characters, so a deviceId stays one path
        // segment.
        return PhoneComputerLinkSetting.parseAnswer(
            put("/api/v1/computer-link/settings/${Uri.encode(deviceId)}", body)
        ) ?: error("invalid_setting")
    }

    // 伺服器回 HTTP 503 且 error 為 stop_incomplete 時，回傳未完全停止的結果；其他錯誤照常拋出。
    suspend fun stopAllComputerLink(): StopAllResult = try {
            StopAllResult(
                stoppedAll = true,
                confirmations = StopAllResult.confirmations(
                    post(
                        "/api/v1/computer-link/stop-all",
                        JSONObject().put("disable", true),
                        timedClient(20)
                    )
                )
            )
        } catch (error: Exception) {
            // Only an error whose message has the "HTTP 503: <body>" form and whose JSON body has
            // error "stop_incomplete" becomes a partial result. Any other failure is rethrown
            // unchanged. DOT_MATCHES_ALL lets a multi-line body match.
            val body = Regex("^HTTP 503: (.*)$", RegexOption.DOT_MATCHES_ALL)
                .find(error.message ?: "")
                ?.groupValues
                ?.get(1)
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.takeIf { it.optString("error") == "stop_incomplete" }
                ?: throw error
            StopAllResult(
                stoppedAll = false,
                confirmations = StopAllResult.confirmations(body)
            )
        }

    // ── 二步驗證（兩步驟認證）──────────────────────────────────
    // 伺服器回 404 時回 null，其他錯誤照常拋出。

    suspend fun mfaStatus(): TwoFactorStatus? = try {
        TwoFactorStatus.parse(get("/api/v1/account/mfa/status", timedClient(10)))
    } catch (e: Exception) {
        if (ComputerLinkHttpError.parse(e).status == 404) null else throw e
    }

    suspend fun mfaRecoveryCodes(): List<String> {
        val data = post("/api/v1/account/mfa/recovery-codes", JSONObject(), timedClient(15))
        val arr = data.optJSONArray("codes") ?: JSONArray()
        // Blank or missing entries are dropped. If none remain, it throws with the same "HTTP
        // <code>: <body>" message form used for server errors, so callers can parse both the same
        // way.
        return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotBlank) }
            .ifEmpty { throw Exception("HTTP 503: {\"error\":\"mfa_unavailable\"}") }
    }

    suspend fun mfaDisable(): Int {
        val data = post("/api/v1/account/mfa/disable", JSONObject(), timedClient(20))
        return data.optInt("computersTurnedOff", 0)
    }

    /** 以指定的 bearer 驗證恢復碼，在 IO 執行緒上執行。 */
    suspend fun mfaRecover(code: String, bearer: String): Int = withContext(Dispatchers.IO) {
        val body = JSONObject().put("code", code)
        val request = Request.Builder()
            .url(endpointUrl("/api/v1/auth/mfa/recover"))
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Authorization", "Bearer $bearer")
            .build()
        // use closes the response on both the success and the error path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw Exception("HTTP ${response.code}: ${response.body.string()}")
            }
            // A missing sessionEpoch yields 0.
            JSONObject(response.body.string()).optInt("sessionEpoch", 0)
        }
    }

    // ── 安全事件紀錄 ────────────────────

    suspend fun securityEvents(): List<SecurityEvent> {
        val data = get("/api/v1/account/security-events?limit=50", timedClient(10))
        val arr = data.optJSONArray("events") ?: JSONArray()
        // Entries that are not JSON objects are skipped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(SecurityEvent::parse) }
    }
}
