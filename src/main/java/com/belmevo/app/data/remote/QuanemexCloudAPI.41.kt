package com.belmevo.app.data.remote

import com.belmevo.app.data.model.ComputerErrorInfo
import com.belmevo.app.ui.chat.ComputerSidebar
import com.belmevo.app.ui.chat.ComputerSidebarItem
import com.belmevo.app.ui.computer.ComputerPaperImage
import okhttp3.HttpUrl
import org.json.JSONException
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class QuanemexCloudAPI @Inject constructor(
) {

    /**
     * Only non-blank parameters are added. For example, both set gives "?deviceId=a&sessionId=b",
     * and neither gives the bare path.
     */
    suspend fun getComputerStatus(sourceDeviceId: String = "", sessionId: String = ""): ComputerStatus {
        val q = mutableListOf<String>()
        if (sourceDeviceId.isNotBlank()) {
            q += "deviceId=" + android.net.Uri.encode(sourceDeviceId)
        }
        if (sessionId.isNotBlank()) {
            q += "sessionId=" + android.net.Uri.encode(sessionId)
        }
        val path = "/api/v1/computer/status" +
            if (q.isEmpty()) "" else "?" + q.joinToString("&")

        val response = this.get(path) as JSONObject
        val caps = response.optJSONObject("capabilities")

        // A missing "ok" counts as true and protocolVersion defaults to 1. Without a capabilities
        // object every capability is false.
        return ComputerStatus(
            ok = response.optBoolean("ok", true),
            online = response.optBoolean("online"),
            hasSyncedPaper = response.optBoolean("hasSyncedPaper"),
            lastFocusedSessionId = response.optString("lastFocusedSessionId"),
            protocolVersion = response.optInt("protocolVersion", 1),
            machineId = response.optString("machineId"),
            events = caps?.optBoolean("events") ?: false,
            queue = caps?.optBoolean("queue") ?: false,
            questions = caps?.optBoolean("questions") ?: false,
            approvals = caps?.optBoolean("approvals") ?: false,
            steer = caps?.optBoolean("steer") ?: false,
            promptMedia = caps?.optBoolean("promptMedia") ?: false
        )
    }

    @Throws(JSONException::class)
    suspend fun getComputerSessions(
        allowOfflineEmpty: Boolean = true,
        sourceDeviceId: String = ""
    ): ComputerSessionDirectory {
        val path = "/api/v1/computer/sessions" +
            if (sourceDeviceId.isBlank()) "" else "?deviceId=" + android.net.Uri.encode(sourceDeviceId)
        val response = this.get(path) as JSONObject
        val array = response.optJSONArray("sessions") ?: org.json.JSONArray()
        
        // A missing "ok" or "online" counts as true. Only an explicit ok=false fails here, or an
        // offline reply with no sessions when allowOfflineEmpty is false.
        if (response.optBoolean("ok", true) != true || (response.optBoolean("online", true) != true && array.length() <= 0 && allowOfflineEmpty != true)) {
            throw IllegalStateException("computer_sessions_unavailable")
        }
        
        val tempList = mutableListOf<ComputerSessionRow>()
        for (index in 0 until array.length()) {
            val row = array.getJSONObject(index)
            if (sourceDeviceId.isNotBlank()) {
                // Rows from a different machine than the requested one are rejected
                val rowDeviceId = row.optString("sourceDeviceId")
                // Rows with a blank sourceDeviceId are accepted. One mismatched row aborts the
                // whole listing.
                if (rowDeviceId.isNotBlank() && rowDeviceId != sourceDeviceId) {
                    throw IllegalStateException("session_machine_mismatch")
                }
            }
            
            val id = row.optString("id")
            val title = row.optString("title").takeIf { it.isNotBlank() }
            // A missing or non-numeric updatedAt yields the NaN default, which becomes null.
            val updatedAt = row.optDouble("updatedAt", Double.NaN).takeIf { !it.isNaN() }
            tempList.add(ComputerSessionRow(id, title, updatedAt))
        }
        
        var sidebar: ComputerSidebar? = null
        val sidebarJson = if (response.has("sidebar") && !response.isNull("sidebar")) {
            response.getJSONObject("sidebar")
        } else {
            null
        }
        
        if (sidebarJson != null) {
            // These getX calls throw JSONException when a required field is missing or mistyped,
            // which the @Throws declaration reflects.
            val itemsArray = sidebarJson.getJSONArray("items")
            val items = mutableListOf<ComputerSidebarItem>()
            val version = sidebarJson.getInt("version")
            
            for (index2 in 0 until itemsArray.length()) {
                val itemJson = itemsArray.getJSONObject(index2)
                val kind = itemJson.getString("kind")
                // Only folders carry sessionIds. Every other kind gets an empty list, so the inner
                // loop adds nothing.
                val sessionIds = if (kind == "folder") itemJson.getJSONArray("sessionIds") else org.json.JSONArray()
                
                val itemId = itemJson.getString("id")
                val pinned = itemJson.getBoolean("pinned")
                val sessionId = if (kind == "session") itemJson.getString("sessionId") else null
                val title = if (kind == "folder") itemJson.getString("title") else null
                val collapsed = if (kind == "folder") itemJson.getBoolean("collapsed") else false
                
                val idList = mutableListOf<String>()
                for (i in 0 until sessionIds.length()) {
                    idList.add(sessionIds.getString(i))
                }
                items.add(ComputerSidebarItem(kind, itemId, sessionId, title, pinned, collapsed, idList))
            }
            
            val parsedSidebar = ComputerSidebar(version, items)
            sidebar = parsedSidebar
            val validationIds = tempList.map { it.id }
            // The sidebar is checked against the session ids from this same response. An invalid
            // sidebar fails the whole call instead of being dropped.
            if (!parsedSidebar.isValid(validationIds)) {
                throw IllegalStateException("sidebar_unavailable")
            }
        }
        return ComputerSessionDirectory(tempList, sidebar)
    }

    suspend fun getCloudHistoryPage(
        session: String,
        before: String?,
        connectionMode: String
    ): JSONObject {
        // Any other mode throws IllegalArgumentException before a request is made.
        require(setOf("cloud", "myopenclaw", "myhermes").contains(connectionMode)) { "Failed requirement." }
        
        // The first page omits "before". Each page asks for at most 50 entries.
        val beforeQuery = if (before != null) "&before=" + android.net.Uri.encode(before) else ""
        val path = "/api/v1/chat/history?sessionKey=" + android.net.Uri.encode(session) + beforeQuery + "&limit=50&connectionMode=" + android.net.Uri.encode(connectionMode)
        
        val response = this.get(path) as JSONObject
        val modeInResponse = response.optString("connectionMode")
        // A mismatched connectionMode fails the call. The one exception is a "cloud" request whose
        // reply omits the field entirely: "" differs from "cloud", but the second clause is false,
        // so the reply is accepted.
        if ((modeInResponse != connectionMode && (connectionMode != "cloud" || response.has("connectionMode"))) != false) {
            throw IllegalStateException("Check failed.")
        }
        return response
    }

    @Throws(JSONException::class)
    suspend fun getComputerSession(id: String, sourceDeviceId: String = ""): ComputerSessionDetail {
        val encodedId = android.net.Uri.encode(id)
        val path = "/api/v1/computer/sessions/" + encodedId +
            if (sourceDeviceId.isBlank()) "" else "?deviceId=" + android.net.Uri.encode(sourceDeviceId)
        
        val response = this.get(path) as JSONObject
        val sessionObj = response.optJSONObject("session") ?: org.json.JSONObject()
        val array = sessionObj.optJSONArray("messages") ?: org.json.JSONArray()
        
        val sessionId = sessionObj.optString("id", id)
        val machineId = sessionObj.optString("machineId")
        // Null means the reply gave no "online" field, which is kept distinct from an explicit
        // false.
        val ready = if (response.has("online")) response.optBoolean("online") else null
        val title = sessionObj.optString("title").takeIf { it.isNotBlank() }
        val revision = sessionObj.optInt("revision", 0)
        
        val messages = mutableListOf<ComputerMessage>()
        for (index in 0 until array.length()) {
            val message = array.getJSONObject(index)
            // Only "error" and "tool" are kept as card types, and any other value becomes null.
            // Images are parsed only for rows without a card.
            val card = message.optString("card").takeIf { it == "error" || it == "tool" }
            val images = if (card == null) ComputerPaperImage.parseList(message.optJSONArray("images")) else emptyList<ComputerPaperImage>()
            
            val msgId = message.optString("id")
            val role = message.optString("role")
            val text = message.optString("text")
            val renderText = ComputerPaperImage.rowText(message, text, images)
            val errorInfo = ComputerErrorInfo.decode(message.optJSONObject("errorInfo"))
            val linkJson = if (card == "tool") message.optJSONObject("link")?.toString() else null
            // A missing or zero sentAt becomes null.
            val sentAt = message.optLong("sentAt").takeIf { it > 0L }
            

            messages.add(ComputerMessage(msgId, role, renderText, card, errorInfo, linkJson, images, sentAt))
        }
        
        val entriesArray = response.optJSONArray("pendingInteractions")
        val entries = if (entriesArray != null) {
            val list = mutableListOf<String>()
            for (i in 0 until entriesArray.length()) {
                // Entries that are not JSON objects are skipped. A missing pendingInteractions
                // array yields null rather than an empty list.
                val json = entriesArray.optJSONObject(i)?.toString()
                if (json != null) list.add(json)

            }
            list
        } else null
        
        return ComputerSessionDetail(sessionId, ready, machineId, title, messages, revision, entries)

    }

    companion object {
        /**
         * Only https URLs whose lowercased host is in TRUSTED_MEDIA_HOSTS pass, so http or any
         * other scheme is rejected.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && TRUSTED_MEDIA_HOSTS.contains(url.host.lowercase())
    }
}
