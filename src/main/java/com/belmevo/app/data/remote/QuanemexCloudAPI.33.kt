package com.belmevo.app.data.remote

import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.model.CodexQuestionReply
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.net.URLEncoder
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI {

    private fun decodeEntries(arr: JSONArray): List<CCEntry> {
        val list = mutableListOf<CCEntry>()
        for (i in 0 until arr.length()) {
            list.add(decodeEntry(arr.getJSONObject(i)))
        }
        return list
    }

    private fun decodeEntry(e: JSONObject): CCEntry {
        val mediaJson = e.optJSONObject("media")
        val kind = e.optString("kind", "")
        // Each isNull guard keeps an explicit JSON null from coming back as the text "null" from
        // optString; both absent and null keys become Kotlin null.
        val text = if (e.isNull("text")) null else e.optString("text", null)
        val name = if (e.isNull("name")) null else e.optString("name", null)
        val inputJson = if (e.isNull("inputJson")) null else e.optString("inputJson", null)
        val isError = e.optBoolean("isError", false)
        val subtype = if (e.isNull("subtype")) null else e.optString("subtype", null)
        val uuid = if (e.isNull("uuid")) null else e.optString("uuid", null)
        val toolUseId = if (e.isNull("toolUseId")) null else e.optString("toolUseId", null)
        val timestamp = if (e.isNull("timestamp")) null else e.optString("timestamp", null)
        // The has check makes an absent count null rather than the 0 that optInt would give.
        val outputTokens = if (e.has("outputTokens")) e.optInt("outputTokens") else null
        val truncatedChars = if (e.has("truncatedChars")) e.optInt("truncatedChars") else null
        // Sub-agent, command actions and file changes are kept as raw JSON strings, not decoded
        // here.
        val codexSubagentJson = e.optJSONObject("codexSubagent")
        val cmdActionsJson = e.optJSONArray("commandActions")
        val cmdSource = if (e.isNull("commandSource")) null else e.optString("commandSource", null)
        val fileChangesJson = e.optJSONArray("fileChanges")
        val fileChangeStatus = if (e.isNull("fileChangeStatus")) null else e.optString("fileChangeStatus", null)
        val hiddenOnOfficialWindow = e.optBoolean("hiddenOnOfficialWindow", false)
        return CCEntry(
            kind = kind,
            text = text,
            name = name,
            inputJson = inputJson,
            isError = isError,
            subtype = subtype,
            uuid = uuid,
            toolUseId = toolUseId,
            timestamp = timestamp,
            outputTokens = outputTokens,
            truncatedChars = truncatedChars,
            media = mediaJson?.let { ccTranscriptMedia(it) },
            commandActionsJson = cmdActionsJson?.toString(),
            commandSource = cmdSource,
            fileChangesJson = fileChangesJson?.toString(),
            codexSubagentJson = codexSubagentJson?.toString(),
            fileChangeStatus = fileChangeStatus,
            hiddenOnOfficialWindow = hiddenOnOfficialWindow,
            questionReplies = CodexQuestionReply.listFromJson(e.optJSONArray("questionReplies"))
        )
    }

    /**
     * Camel-case keys win over their snake-case aliases when both are present. Width and height of
     * 0, negative or missing become null. Nested attachments are decoded the same way, and array
     * entries that are not objects are dropped.
     */
    private fun ccTranscriptMedia(j: JSONObject): CCMedia {
        return CCMedia(
            mediaId = j.strOrNull("mediaId") ?: j.strOrNull("media_id"),
            url = j.strOrNull("url"),
            filename = j.strOrNull("filename"),
            mimeType = j.strOrNull("mimeType") ?: j.strOrNull("mime_type"),
            sizeBytes = if (j.has("sizeBytes")) j.optLong("sizeBytes") else null,
            thumbUrl = j.strOrNull("thumbUrl"),
            thumbMediaId = j.strOrNull("thumbMediaId") ?: j.strOrNull("thumbId"),
            thumbnailUrl = j.strOrNull("thumbnailUrl") ?: j.strOrNull("thumbnail_url"),
            thumbnailMediaId = j.strOrNull("thumbnailMediaId") ?: j.strOrNull("thumbnail_media_id"),
            encrypted = j.optBoolean("encrypted", false),
            e2eSessionId = j.strOrNull("e2eSessionId"),
            width = j.optInt("width", 0).takeIf { it > 0 },
            height = j.optInt("height", 0).takeIf { it > 0 },
            state = j.strOrNull("state"),
            kind = j.strOrNull("kind"),
            attachments = j.optJSONArray("attachments")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { ccTranscriptMedia(it) }
                }
            },
            attachmentsOnly = j.optBoolean("attachmentsOnly", false)
        )
    }

    // Turns a map of path -> change into an array of {path, kind, diff} objects.
    private fun normalizeFileChanges(raw: Any?): String {
        // An array is passed through unchanged; a map like {"a.kt":{"type":"add","content":"x"}}
        // becomes [{"path":"a.kt","kind":{"type":"add"},"diff":"x"}]. Any other input, including
        // null, gives "[]".
        if (raw is JSONArray) return raw.toString()
        if (raw is JSONObject) {
            val out = JSONArray()
            val it = raw.keys()
            while (it.hasNext()) {
                val key = it.next()
                // Paths whose value is not an object are left out of the result.
                val entry = raw.optJSONObject(key) ?: continue
                val kind = JSONObject()
                // A missing or empty type counts as "update".
                kind.put("type", entry.optString("type").ifEmpty { "update" })
                // move_path is copied only when it holds a real value, never a JSON null.
                entry.opt("move_path")?.let { move ->
                    if (move != JSONObject.NULL && move != null) {
                        kind.put("move_path", move)
                    }
                }
                // The first non-empty of unified_diff, content and diff is used; with none of them
                // the diff is "".
                val diff = entry.optString("unified_diff").ifEmpty {
                    entry.optString("content").ifEmpty { entry.optString("diff") }
                }
                out.put(JSONObject().put("path", key).put("kind", kind).put("diff", diff))
            }
            return out.toString()
        }
        return JSONArray().toString()
    }

    /**
     * Keys are tried in order, and the first one present with a non-null value wins.
     */
    private fun ccStr(o: JSONObject, vararg keys: String): String? {
        for (k in keys) {
            if (o.has(k) && !o.isNull(k)) {
                return o.optString(k, null)
            }
        }
        return null
    }

    private fun JSONObject.strOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key, null)
    }

    /**
     * Null gives "", a string is returned as is, and an array is joined with newlines, using each
     * object's "text" or else its JSON form.
     */
    private fun ccContentToText(content: Any?): String {
        if (content == null) return ""
        if (content is String) return content
        if (content is JSONArray) {
            val parts = mutableListOf<String>()
            for (i in 0 until content.length()) {
                val item = content.opt(i)
                if (item is JSONObject) {
                    parts.add(item.optString("text", item.toString()))
                } else {
                    parts.add(item.toString())
                }
            }
            return parts.joinToString("\n")
        }
        if (content is JSONObject) return content.optString("text", content.toString())
        return content.toString()
    }

    suspend fun activateDevice(
        activationKey: String,
        bleDeviceId: String? = null
    ): JSONObject {
        val obj = JSONObject()
        obj.put("activationKey", activationKey)
        // A null device id is left out of the body rather than sent as null.
        if (bleDeviceId != null) obj.put("bleDeviceId", bleDeviceId)
        // The cast throws if the reply is not a JSON object.
        return post("/api/v1/devices/activate", obj) as JSONObject
    }

    suspend fun createBindingIntent(
        hardwareId: String,
        pairingNonce: String,
        account: SubscriptionAccount? = null
    ): JSONObject {
        val obj = JSONObject()
        obj.put("hardwareId", hardwareId)
        obj.put("pairingNonce", pairingNonce)
        return post("/api/v1/devices/bind-intents", obj, account = account) as JSONObject
    }

    suspend fun bindDevice(
        hardwareId: String,
        deviceName: String? = null,
        intentId: String,
        pairingNonce: String,
        account: SubscriptionAccount? = null
    ): JSONObject {
        val obj = JSONObject()
        obj.put("hardwareId", hardwareId)
        obj.put("intentId", intentId)
        obj.put("pairingNonce", pairingNonce)
        if (deviceName != null) obj.put("deviceName", deviceName)
        return post("/api/v1/devices/bind", obj, account = account) as JSONObject
    }

    suspend fun deleteDevice(deviceId: String) {
        delete("/api/v1/devices/$deviceId")
    }

    suspend fun getAccessoryMetadata(): List<AccessoryMetadata> {
        val obj = get("/api/v1/device-accessories") as JSONObject
        val arr = obj.optJSONArray("accessories") ?: JSONArray()
        val result = mutableListOf<AccessoryMetadata>()
        for (i in 0 until arr.length()) {
            val j = arr.optJSONObject(i) ?: continue
            val instanceKey = j.optString("instanceKey")
            val deviceId = j.optString("deviceId")
            // optString gives "" for a missing key, so entries without both ids are skipped.
            if (instanceKey.isBlank() || deviceId.isBlank()) continue
            result.add(
                AccessoryMetadata(
                    instanceKey = instanceKey,
                    deviceId = deviceId,
                    customName = ccStr(j, "customName", "custom_name"),
                    userNumber = ccStr(j, "userNumber", "user_number"),
                    note = ccStr(j, "note"),
                    shareSessionLabels = j.optBoolean("shareSessionLabels"),
                )
            )
        }
        return result
    }

    suspend fun saveAccessoryMetadata(
        instanceKey: String,
        deviceId: String,
        customName: String?,
        userNumber: String?,
        note: String?,
        shareSessionLabels: Boolean,
        collisionPolicy: String,
    ): AccessoryMetadata {
        // The key is encoded because it forms a path segment, so characters such as "/" cannot
        // split the path.
        val encoded = URLEncoder.encode(instanceKey, Charsets.UTF_8.name())
        val body = JSONObject().apply {
            put("deviceId", deviceId)
            // org.json drops a key when given a Kotlin null, so JSONObject.NULL keeps these keys
            // present as explicit nulls.
            put("customName", customName ?: JSONObject.NULL)
            put("userNumber", userNumber ?: JSONObject.NULL)
            put("note", note ?: JSONObject.NULL)
            put("shareSessionLabels", shareSessionLabels)
            put("collisionPolicy", collisionPolicy)
        }
        val raw = put("/api/v1/device-accessories/$encoded", body) as JSONObject
        // The reply may wrap the record in "accessory" or be the record itself.
        val j = raw.optJSONObject("accessory") ?: raw
        // Ids and the share flag fall back to the values sent; the text fields become null when
        // the reply omits them.
        return AccessoryMetadata(
            instanceKey = j.optString("instanceKey", instanceKey),
            deviceId = j.optString("deviceId", deviceId),
            customName = ccStr(j, "customName", "custom_name"),
            userNumber = ccStr(j, "userNumber", "user_number"),
            note = ccStr(j, "note"),
            shareSessionLabels = j.optBoolean("shareSessionLabels", shareSessionLabels),
        )
    }

    suspend fun removeAccessoryMetadata(instanceKey: String) {
        delete("/api/v1/device-accessories/${URLEncoder.encode(instanceKey, Charsets.UTF_8.name())}")
    }

    suspend fun ringPreorderStatus(): Boolean {
        val obj = get("/api/v1/ring/preorder/status") as JSONObject
        // A missing flag reads as not registered.
        return obj.optBoolean("registered", false)
    }
}
