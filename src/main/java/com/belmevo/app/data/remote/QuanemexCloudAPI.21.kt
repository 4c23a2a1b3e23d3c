package com.belmevo.app.data.remote

import android.content.SharedPreferences
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCBridgeCapabilities
import com.belmevo.app.data.model.CCBridgeInfo
import com.belmevo.app.data.model.CodexSessionListHealth
import com.belmevo.app.ui.cc.CcPresenceScope
import com.belmevo.app.ui.cc.CcPresenceSnapshot
import com.belmevo.app.ui.components.AgentPresenceSnapshot
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
    private val workDevices: AgentWorkDeviceStore,
    @DeviceControl private val controlDevicePrefs: SharedPreferences,
) {
    companion object {
        /**
         * Only https URLs whose lowercased host is exactly one of TRUSTED_MEDIA_HOSTS pass, so a
         * subdomain of a listed host does not. Locale.ROOT keeps the lowercasing the same under
         * every device locale.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase(Locale.ROOT) in TRUSTED_MEDIA_HOSTS
    }

    /**
     * Reads the agent presence snapshot for [deviceId]. Passing [after] adds
     * `afterEpoch`/`afterRevision` and turns the request into a 25 s long poll.
     */
    suspend fun getAgentPresence(
        account: String,
        deviceId: String,
        after: AgentPresenceSnapshot?,
    ): AgentPresenceSnapshot {
        val ticket = workDevices.ticket()
        // The ticket is taken before any work so the checks after the request can tell whether the
        // account or work device changed while it was in flight.
        if (ticket.account.userId != account) throw IllegalStateException("presence_account_changed")
        val url = "https://api.cloud-host.example/api/v1/agent-presence".toHttpUrlOrNull()!!.newBuilder().apply {
            addQueryParameter("deviceId", deviceId)
            if (after != null) {
                // Without [after] the server answers at once. With it, the request waits for a
                // snapshot newer than this epoch and revision, up to waitMs.
                addQueryParameter("afterEpoch", after.serverEpoch)
                addQueryParameter("afterRevision", after.revision.toString())
                addQueryParameter("waitMs", "25000")
            }
        }.build()
        val request = addAuth(Request.Builder().url(url)).get().build()
        // This is checked again after the request is built, so nothing is sent for an account that
        // was switched in the meantime.
        if (!workDevices.current(ticket, false)) throw IllegalStateException("presence_account_changed")
        val body = suspendCancellableCoroutine<JSONObject> { cont ->
            val call = timedClient(35).newCall(request)
            // Cancelling the coroutine aborts the HTTP call, which ends a pending long poll
            // instead of leaving it open.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // A non-2xx status, or an empty or invalid body that JSONObject fails to
                    // parse, resumes the caller with that exception. response.use closes the body
                    // on every path.
                    val result = runCatching {
                        response.use {
                            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                            JSONObject(it.body?.string().orEmpty())
                        }
                    }
                    cont.resumeWith(result)
                }
            })
        }
        // A response that arrives after the account or work device changed is dropped rather than
        // returned as the new account's presence.
        if (!workDevices.current(ticket, false)) throw IllegalStateException("presence_account_changed")
        return AgentPresenceSnapshot.fromJson(body)
    }

    /**
     * Reads CC presence for a session or device scope. Passing [after] turns
     * the request into a 25 s long poll.
     */
    suspend fun getCCPresence(
        target: CcPresenceScope,
        after: CcPresenceSnapshot? = null,
    ): CcPresenceSnapshot {
        if (auth.currentUserId != target.accountId) throw IllegalStateException("presence_account_changed")
        val url = "https://api.cloud-host.example/api/v1/cc/presence".toHttpUrlOrNull()!!.newBuilder().apply {
            // sessionId takes precedence over deviceId. With neither set, the request has no scope
            // parameter.
            if (target.sessionId != null) addQueryParameter("sessionId", target.sessionId) else target.deviceId?.let { addQueryParameter("deviceId", it) }
            if (after != null) {
                addQueryParameter("afterEpoch", after.serverEpoch)
                addQueryParameter("afterRevision", after.revision.toString())
                addQueryParameter("waitMs", "25000")
            }
        }.build()
        val request = addAuth(Request.Builder().url(url)).get().build()
        // This check runs before the call only. The response is returned without a second account
        // check.
        if (auth.currentUserId != target.accountId) throw IllegalStateException("presence_account_changed")
        val body = suspendCancellableCoroutine<JSONObject> { cont ->
            val call = timedClient(35).newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        response.use {
                            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                            JSONObject(it.body?.string().orEmpty())
                        }
                    }
                    cont.resumeWith(result)
                }
            })
        }
        // Required fields use get*, so a missing one throws JSONException. The fields read with
        // ccStr may be absent.
        return CcPresenceSnapshot(
            schemaVersion = body.getInt("schemaVersion"),
            engine = body.getString("engine"),
            deviceId = ccStr(body, "deviceId"),
            serverEpoch = body.getString("serverEpoch"),
            revision = body.getLong("revision"),
            connectionEpoch = ccStr(body, "connectionEpoch"),
            online = body.getBoolean("online"),
            observedAt = body.getLong("observedAt"),
            expiresAt = body.getLong("expiresAt"),
        )
    }

    /**
     * Reads the bridge state for [engine], optionally narrowed to a CC session
     * or device, and remembers the machine name the bridge reports.
     */
    suspend fun getCCBridge(
        engine: String = "cc",
        scope: CcPresenceScope? = null,
        context: AgentWorkContext? = null,
    ): CCBridgeInfo {
        // Scope parameters apply only to the "cc" engine, and other engines always use the bare
        // path. Values are URL-encoded because they are appended to the path by hand.
        val scopeSuffix = if (engine != "cc") {
            ""
        } else {
            when {
                scope?.sessionId != null -> "?sessionId=${URLEncoder.encode(scope.sessionId, "UTF-8")}"
                scope?.deviceId != null -> "?deviceId=${URLEncoder.encode(scope.deviceId, "UTF-8")}"
                else -> ""
            }
        }
        // An account switch surfaces as cancellation, not as a request error.
        if (scope != null && auth.currentUserId != scope.accountId) throw CancellationException()
        val ticket = workDevices.ticket()
        val path = context?.path("/api/v1/$engine/bridge$scopeSuffix") ?: "/api/v1/$engine/bridge$scopeSuffix"
        val j = get(path, account = ticket.account)
        if (!workDevices.current(ticket, context != null)) throw CancellationException()
        if (scope != null && auth.currentUserId != scope.accountId) throw CancellationException()
        val machineId = ccStr(j, "machineId")
        val machineName = ccStr(j, "machineName")
        // The name is stored only when both id and name are non-blank, so an empty report never
        // overwrites a saved name.
        if (!machineId.isNullOrBlank() && !machineName.isNullOrBlank()) {
            controlDevicePrefs.edit().putString(controlDeviceNameKey(machineId), machineName).apply()
        }
        return CCBridgeInfo(
            bridgeOnline = j.optBoolean("bridgeOnline", false),
            desktopAlive = if (j.has("desktopAlive") && !j.isNull("desktopAlive"))
                j.optBoolean("desktopAlive") else null,
            sessionListHealth = decodeCodexSessionListHealth(j.optJSONObject("sessionListHealth")),
            transportState = ccStr(j, "transportState"),
            active = j.optJSONObject("active")?.let { decodeBridgeRow(it) },
            pending = j.optJSONObject("pending")?.let { decodeBridgeRow(it) },
            bridgeVersion = ccStr(j, "bridgeVersion"),
            latestBridgeVersion = ccStr(j, "latestBridgeVersion"),
            bridgeOutdated = j.optBoolean("bridgeOutdated", false),
            updateStatus = j.optJSONObject("updateStatus")?.let { decodeBridgeUpdateStatus(it) },
            machineId = machineId,
            machineName = machineName,
            capabilities = j.optJSONObject("capabilities")?.let { o ->
                CCBridgeCapabilities(
                    protocolVersion = o.optInt("protocolVersion", 0),
                    atomicCreateTurn = o.optBoolean("atomicCreateTurn", false),
                    approvalKinds = o.optJSONArray("approvalKinds").stringList(),
                    desktopFollower = o.optBoolean("desktopFollower", false),
                    runtimes = o.optJSONArray("runtimes").stringList(),
                    encryptedAtomicCreate = o.optBoolean("encryptedAtomicCreate", false),
                    e2eVersions = o.optJSONArray("e2eVersions").intList(),
                )
            },
        )
    }

    private fun decodeCodexSessionListHealth(raw: JSONObject?): CodexSessionListHealth? {
        if (raw == null) return null
        val source = raw.optString("source", "")
        // Any source other than these two, or a missing observedAt, discards the whole health
        // object.
        if (source != "official_sidebar" && source != "disk_fallback") return null
        if (!raw.has("observedAt") || raw.isNull("observedAt")) return null
        return CodexSessionListHealth(
            source = source,
            observedAt = raw.optLong("observedAt"),
            lastOfficialAt = if (raw.has("lastOfficialAt") && !raw.isNull("lastOfficialAt")) {
                raw.optLong("lastOfficialAt")
            } else null,
            ageMs = if (raw.has("ageMs") && !raw.isNull("ageMs")) raw.optLong("ageMs") else null,
        )
    }

    private fun JSONArray?.stringList(): List<String> {
        if (this == null) return emptyList()
        // Empty strings are dropped, so ["a", "", "b"] becomes ["a", "b"].
        return (0 until length()).mapNotNull { optString(it, "").takeIf(String::isNotEmpty) }
    }

    private fun JSONArray?.intList(): List<Int> {
        if (this == null) return emptyList()
        // optInt yields 0 for non-numeric entries, so both those and values ≤ 0 are dropped. For
        // example, [2, "x", 0, 3] becomes [2, 3].
        return (0 until length()).mapNotNull { optInt(it).takeIf { v -> v > 0 } }
    }

}
