package com.belmevo.app.data.remote

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.model.DeviceHolder
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.data.model.LoginDeviceCapability
import com.belmevo.app.data.model.LoginDevicesResponse
import com.belmevo.app.data.model.PresenceResult
import com.belmevo.app.data.model.TakeoverResult
import com.belmevo.app.ui.settings.ControlDevicePolicy
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class QuanemexCloudAPI @Inject constructor(
    internal val auth: SupabaseAuth,
    internal val prefs: PreferencesManager,
    private val workDevices: AgentWorkDeviceStore,
) {

    fun parseMyDevices(json: JSONObject): List<DeviceInfo> {
        val arr = json.optJSONArray("devices") ?: JSONArray()
        // getJSONObject throws if an element is not an object.
        return (0 until arr.length()).map { arr.getJSONObject(it).let { d ->
            DeviceInfo(
                id = d.optString("id", ""),
                serialNumber = d.optString("serialNumber", ""),
                name = d.strOrNull("deviceName"),
                bleDeviceId = d.strOrNull("bleDeviceId"),
                hardwareId = d.strOrNull("hardwareId"),
                status = d.optString("status", ""),
                activatedAt = d.strOrNull("activatedAt"),
                warrantyUntil = d.strOrNull("warrantyUntil"),
                holder = parseHolder(d.optJSONObject("holder")),
            )
        } }
    }

    private fun parseHolder(h: JSONObject?): DeviceHolder? {
        if (h == null) return null
        val phone = h.optString("phoneDeviceId", "")
        // A holder without a phone device id is treated as no holder.
        if (phone.isBlank()) return null
        return DeviceHolder(
            phoneDeviceId = phone,
            label = h.optString("label", ""),
            isThisPhone = h.optBoolean("isThisPhone", false),
        )
    }

    /**
     * POST /api/v1/devices/{hwId}/presence — reports presence on a device and
     * returns the server's current view of its holder.
     */
    suspend fun devicePresence(hwId: String): PresenceResult {
        // The id is URL-encoded so characters such as '/' stay inside one path segment.
        val json = post("/api/v1/devices/${URLEncoder.encode(hwId, "UTF-8")}/presence")
        return PresenceResult(
            holder = parseHolder(json.optJSONObject("holder")),
            stillHolder = json.optBoolean("stillHolder", false),
            releaseRequested = json.optBoolean("releaseRequested", false),
        )
    }

    /**
     * POST /api/v1/devices/{hwId}/takeover — claims a device; returns its current
     * holder and whether that holder is online.
     */
    suspend fun deviceTakeover(hwId: String): TakeoverResult {
        val json = post("/api/v1/devices/${URLEncoder.encode(hwId, "UTF-8")}/takeover")
        return TakeoverResult(
            parseHolder(json.optJSONObject("currentHolder")),
            json.optBoolean("holderOnline", false),
        )
    }

    /**
     * DELETE /api/v1/devices/{hwId}/presence — explicit release.
     */
    suspend fun releaseDevicePresence(hwId: String): Boolean {
        val json = delete("/api/v1/devices/${URLEncoder.encode(hwId, "UTF-8")}/presence")
        return json.optBoolean("released", false)
    }

    /**
     * GET /api/v1/devices/sessions — every signed-in device row for this account
     * plus the control preference. [touchWorkSelection] decides whether the work
     * computers update the selection or only replace the rail.
     */
    suspend fun getLoginDevices(touchWorkSelection: Boolean = true): LoginDevicesResponse {
        // Ticket is read before the request so the result can be checked against the same account
        // afterwards.
        val ticket = workDevices.ticket()
        val json = get("/api/v1/devices/sessions", account = ticket.account)
        val arr = json.optJSONArray("devices") ?: JSONArray()
        // If no device id is stored, no row is marked as this device.
        val selfId = prefs.getDeviceId().first()
        val devices = (0 until arr.length()).map { arr.getJSONObject(it).let { d ->
            val deviceId = ccStr(d, "deviceId", "device_id") ?: ""
            val capsObj = d.optJSONObject("capabilities")
            val caps = mutableMapOf<String, LoginDeviceCapability>()
            if (capsObj != null) {
                val keys = capsObj.keys()
                if (keys != null) {
                    for (key in keys) {
                        // Capability entries that are not JSON objects are skipped.
                        val cap = capsObj.optJSONObject(key) ?: continue
                        caps[key] = LoginDeviceCapability(
                            available = cap.optBoolean("available", false),
                            online = cap.optBoolean("online", false),
                            lastSeenAt = ccStr(cap, "lastSeenAt", "last_seen_at"),
                        )
                    }
                }
            }
            LoginDevice(
                deviceId = deviceId,
                platform = ccStr(d, "platform"),
                deviceName = ccStr(d, "deviceName", "device_name"),
                appVersion = ccStr(d, "appVersion", "app_version"),
                lastSeenAt = ccStr(d, "lastSeenAt", "last_seen_at"),
                deviceClass = ccStr(d, "deviceClass", "device_class"),
                osVersion = ccStr(d, "osVersion", "os_version"),
                capabilities = caps,
                isOnline = d.optBoolean("online", false),
                isCurrentControlDevice = d.optBoolean("isCurrentControlDevice", false),
                firstSeenAt = ccStr(d, "firstSeenAt", "first_seen_at"),
                revokedAt = ccStr(d, "revokedAt", "revoked_at"),
                isThisDevice = selfId != null && deviceId == selfId,
            )
        } }
        // A missing preference yields no control device and revision 0.
        val prefObj = json.optJSONObject("preference") ?: JSONObject()
        val preference = ControlDevicePreference(
            currentControlDeviceId = ccStr(prefObj, "currentControlDeviceId"),
            revision = prefObj.optInt("revision", 0),
            updatedAt = ccStr(prefObj, "updatedAt"),
        )
        // Drop the result if the account changed after the ticket was issued.
        // Only visible, non-revoked work computers feed the rail, one entry per device id.
        if (!workDevices.current(ticket, false)) throw CancellationException("account_changed")
        // distinctBy keeps the first row for each device id. A blank display name falls back to
        // the id, so a device named "" shows as its id.
        val railRows = ControlDevicePolicy.visibleDevices(devices)
            .filter { it.revokedAt == null && it.isWorkComputer }
            .distinctBy { it.deviceId }
            .associate { it.deviceId to (ControlDevicePolicy.computerDisplayName(it.deviceName).ifBlank { it.deviceId }) }
        // When true the new computers may change the selection; when false only the rail list is
        // replaced.
        if (touchWorkSelection) {
            workDevices.updateComputers(railRows, ticket.account)
        } else {
            workDevices.replaceRailComputers(railRows, ticket.account)
        }
        // Runs after the store update, so the computer id passed in reflects the rail built from
        // this response.
        saveControlDeviceProjection(devices, workDevices.state.value.computerId)
        return LoginDevicesResponse(devices, preference)
    }

    /** Control-preference updates, paired with the id of the signed-in user. */
    private val controlPreferenceUpdatesMutable = MutableSharedFlow<Pair<String, ControlDevicePreference>>(
        replay = 0,
        extraBufferCapacity = 8,
    )

    val controlPreferenceUpdates: SharedFlow<Pair<String, ControlDevicePreference>> =
        controlPreferenceUpdatesMutable.asSharedFlow()

    fun publishControlPreference(preference: ControlDevicePreference) {
        // With no signed-in user there is no account to pair with, so the update is dropped.
        val account = auth.currentUserId ?: return
        // With no replay and a buffer of 8, an update is lost when nobody is collecting, or when 8
        // are already buffered; the false result of tryEmit is ignored.
        controlPreferenceUpdatesMutable.tryEmit(account to preference)
    }

}
