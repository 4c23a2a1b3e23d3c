package com.belmevo.app.data.remote

import android.content.SharedPreferences
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.ui.chat.AgentDisplayHttpException
import com.belmevo.app.ui.chat.AgentDisplaySnapshot
import com.belmevo.app.ui.chat.AgentDisplayWrite
import java.net.URLEncoder
import java.util.Locale
import javax.inject.Singleton
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI(
    private val auth: SupabaseAuth,
    private val prefs: PreferencesManager,
    private val workDevices: AgentWorkDeviceStore,
    @ControlDevicePrefs private val controlDevicePrefs: SharedPreferences,
    @AgentWorkContextPrefs private val agentWorkContextPrefs: SharedPreferences
) {
    companion object {
        private val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

        /** Media URLs are trusted only over https and only for known hosts. */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase(Locale.ROOT) in TRUSTED_MEDIA_HOSTS
    }

    suspend fun requestAgentDisplay(
        owner: String,
        deviceId: String,
        value: AgentDisplayWrite?
    ): AgentDisplaySnapshot = withContext(Dispatchers.IO) {
        val account = auth.requestAccount
        // Refuses to read or write the display for a different account than the caller expects,
        // before any request is sent.
        if (account.userId != owner) throw IllegalStateException("agent_display_account_changed")
        // Device ids are URL-encoded because they form a path segment; an id containing "/" would
        // otherwise change the route.
        val routeId = URLEncoder.encode(deviceId, "UTF-8")
        val request = Request.Builder()
            .url("https://api.service.example/api/v1/devices/$routeId/agent-display")
            .addAuth(account)
            .also { builder ->
                if (value == null) builder.get()
                else builder.put(value.toJson().toString().toRequestBody(JSON_TYPE))
            }
            .build()
        timedClient(12).newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The account captured before the call is checked again once the response is in,
            // before any of the response is used, because the signed-in account can change during
            // the round trip.
            checkRequestAccount(account)
            if (!resp.isSuccessful) {
                handleHttpAuthError(resp.code, body)
                throw AgentDisplayHttpException(resp.code)
            }
            val snapshot = AgentDisplaySnapshot.decode(
                JSONObject(body).getJSONObject("snapshot"),
                deviceId
            )
            // A write counts only if the server echoes it back with a newer revision.
            if (value != null && (
                    snapshot.mutationId != value.mutationId ||
                        snapshot.revision <= value.expectedRevision ||
                        snapshot.preferences != value.preferences
                    )
            ) {
                throw IllegalStateException("agent_display_write_unconfirmed")
            }
            snapshot
        }
    }

    suspend fun setCurrentControlDevice(
        deviceId: String?,
        expectedRevision: Int
    ): ControlDevicePreference {
        val resp = put(
            "/api/v1/devices/control",
            JSONObject()
                .put("deviceId", deviceId)
                .put("expectedRevision", expectedRevision)
        )
        // A response without "preference" yields a null device, revision 0 and a null timestamp.
        val p = resp.optJSONObject("preference") ?: JSONObject()
        val preference = ControlDevicePreference(
            currentControlDeviceId = p.ccStr("currentControlDeviceId"),
            revision = p.optInt("revision", 0),
            updatedAt = p.ccStr("updatedAt")
        )
        controlDevicePrefs.edit()
            .putString(controlDeviceKey(), preference.currentControlDeviceId)
            .apply()
        return preference
    }

    fun currentControlDeviceId(): String? {
        val selection = workDevices.state.value
        // A selection made under another account is not reported as current.
        if (selection.account != auth.requestAccount) return null
        return selection.computerId
    }

    /** Control target name: saved device name, then the bridge work context name, then the id prefix. */
    fun controlDeviceDisplayName(deviceId: String?): String? {
        if (deviceId.isNullOrBlank()) return null
        // A saved name that looks like a dotted IPv4 address is not used as a display name, so the
        // lookup falls through to the work context name.
        controlDevicePrefs.getString(controlDeviceNameKey(deviceId), null)
            ?.takeUnless { it.isIPv4HostName() }
            ?.let { if (it.isNotBlank()) return it }
        val fromWorkContext = bridgeContextDisplayName(deviceId)
        // Last resort is the first 8 characters of the id, or the whole id if it is shorter.
        return fromWorkContext ?: deviceId.take(8)
    }

    private fun String.isIPv4HostName(): Boolean {
        val parts = split('.')
        if (parts.size != 4) return false
        return parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
    }

    private fun bridgeContextDisplayName(deviceId: String): String? {
        val accountId = auth.currentUserId ?: return null
        // Every stored value is scanned; non-string or non-JSON entries are skipped, and the first
        // entry matching both account and device wins.
        val match = agentWorkContextPrefs.all.values.asSequence()
            .filterIsInstance<String>()
            .mapNotNull { raw -> runCatching { JSONObject(raw) }.getOrNull() }
            .firstOrNull { json ->
                json.optString("accountId") == accountId &&
                    json.optString("workDeviceId") == deviceId
            }
        return match?.optString("workDeviceName")?.takeIf { it.isNotBlank() }
    }

    private fun saveControlDeviceProjection(devices: List<LoginDevice>, currentDeviceId: String?) {
        val editor = controlDevicePrefs.edit()
        // A null current device clears the stored id instead of keeping the old one.
        if (currentDeviceId == null) editor.remove(controlDeviceKey())
        else editor.putString(controlDeviceKey(), currentDeviceId)
        for (device in devices) {
            // Blank names are not written, so a previously saved name for that device stays.
            device.deviceName?.takeIf { it.isNotBlank() }?.let {
                editor.putString(controlDeviceNameKey(device.deviceId), it)
            }
        }
        editor.apply()
    }

    suspend fun revokeLoginDevice(deviceId: String) {
        val encoded = URLEncoder.encode(deviceId, "UTF-8")
        post("/api/v1/devices/sessions/$encoded/revoke")
    }

    suspend fun leaveCurrentLoginDevice() {
        post("/api/v1/devices/sessions/me/leave")
    }

    suspend fun changePassword(newPassword: String) {
        post("/api/v1/account/change-password", JSONObject().put("newPassword", newPassword))
    }

    /** Submit a support appeal; returns the ticket id and its status. */
    suspend fun submitAppeal(): Pair<String, String> {
        val body = JSONObject()
        prefs.deviceId.first()?.let { body.put("deviceId", it) }
        val resp = post("/api/v1/support/appeal", body)
        // Missing fields fall back to an empty ticket id and "submitted".
        return resp.optString("ticketId", "") to resp.optString("status", "submitted")
    }
}
