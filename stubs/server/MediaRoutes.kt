// Stand-in server (not the real service): media and voice storage. Uploads (chat media, bridge
// media, voice clips) are kept in memory and served back from the media-host paths the app
// trusts; dictation polish is a plain deterministic clean-up of the text it gets.
package com.belmevo.stubs.server

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Part(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** The parts of a multipart/form-data body. */
fun Call.parts(): Map<String, Part> {
    val boundary = header("content-type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
        ?: throw HttpError(400, "multipart_required")
    val raw = String(body, Charsets.ISO_8859_1)
    return raw.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
        val head = chunk.substringBefore("\r\n\r\n").trim()
        val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: return@mapNotNull null
        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
        Part(name, Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
            head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim(),
            content.toByteArray(Charsets.ISO_8859_1))
    }.associateBy { it.name }
}

class StoredMedia(val id: String, val owner: String, val filename: String, val mimeType: String, val bytes: ByteArray, val kind: String) {
    val createdAt = nowIso()
    /** The object key on the media host (see the app's MediaUrlKind). */
    val key: String = if (kind == "voice") "voice/$owner/$id/$id.${filename.substringAfterLast('.', "m4a")}"
        else "media/${UUID.nameUUIDFromBytes(owner.toByteArray())}/$id.${filename.substringAfterLast('.', "bin")}"
    /** A signed address good for an hour, in the form the app reads (`exp`, `sig`). */
    val url: String get() = (nowMs() / 1000 + 3600).let { "https://${MediaStore.HOST}/$key?exp=$it&sig=${MediaStore.sign(key, it)}" }
}

class MediaStore {
    private val items = ConcurrentHashMap<String, StoredMedia>()
    fun add(owner: Account, part: Part, kind: String, id: String = UUID.randomUUID().toString()): StoredMedia =
        StoredMedia(id, owner.id, part.filename ?: "file", part.contentType ?: "application/octet-stream", part.bytes, kind).also { items[it.id] = it }
    fun of(owner: Account) = items.values.filter { it.owner == owner.id }
    fun get(owner: Account, id: String) = items[id]?.takeIf { it.owner == owner.id }
    fun byKey(key: String) = items.values.firstOrNull { it.key == key }
    fun remove(item: StoredMedia) = items.remove(item.id)

    companion object {
        const val HOST = "media-a.example"
        const val LIMIT = 1L shl 30
        private val secret = UUID.randomUUID().toString()
        fun sign(key: String, exp: Long): String = java.security.MessageDigest.getInstance("SHA-256")
            .digest("$key|$exp|$secret".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
    }
}

/** Free accounts' dictation allowance, used up by their voice clips. */
const val FREE_DICTATION_SECONDS = 600L

/** Dictation polish: trimmed, spaces collapsed, hot words in their own spelling, a capital and a full stop. */
fun polish(text: String, hotwords: List<String>): String {
    var out = text.trim().replace(Regex("\\s+"), " ")
    for (word in hotwords) out = out.replace(Regex("\\b${Regex.escape(word)}\\b", RegexOption.IGNORE_CASE), word)
    if (out.isEmpty()) return out
    out = out.replaceFirstChar { it.uppercaseChar() }
    return if (out.last() in ".!?。！？") out else "$out."
}

fun mediaRoutes(server: StandInServer) = Routes().apply {
    fun Call.user(): UserCloud = server.user(this)
    val store = server.media

    fun StoredMedia.json() = obj("id" to id, "url" to url, "filename" to filename, "mimeType" to mimeType, "mediaType" to mimeType,
        "size" to bytes.size, "sizeBytes" to bytes.size, "instanceType" to kind, "createdAt" to createdAt,
        "expiresAt" to java.time.Instant.now().plusSeconds(30L * 86400).toString())

    fun upload(call: Call, kind: String): Reply {
        val user = call.user()
        val part = call.parts()["file"] ?: throw HttpError(400, "file_required")
        return reply(store.add(user.account, part, kind).json())
    }
    post("/api/media/upload") { call -> upload(call, "chat") }
    post("/api/v1/{engine}/media/upload") { call -> upload(call, call.params[0]) }
    get("/api/media/list") { call -> ok("files" to store.of(call.user().account).filter { it.kind != "voice" }.map { it.json() }) }
    get("/api/media/quota") { call ->
        val files = store.of(call.user().account).filter { it.kind != "voice" }
        ok("usedBytes" to files.sumOf { it.bytes.size.toLong() }, "limitBytes" to MediaStore.LIMIT, "fileCount" to files.size, "degraded" to false)
    }
    delete("/api/media") { call -> store.of(call.user().account).filter { it.kind != "voice" }.forEach { store.remove(it) }; ok() }
    delete("/api/media/{id}") { call ->
        store.remove(store.get(call.user().account, call.params[0]) ?: throw HttpError(404, "not_found"))
        ok()
    }
    // The address of a stored object: a redirect to its media-host URL.
    get("/api/media/{id}") { call ->
        Reply.Redirect((store.get(call.user().account, call.params[0]) ?: throw HttpError(404, "not_found")).url)
    }
    post("/api/media/sign") { call ->
        val user = call.user()
        ok("urls" to call.json.arrOrEmpty("urls").map { raw ->
            val key = raw.asString.substringAfter("://").substringAfter('/').substringBefore('?')
            store.byKey(key)?.takeIf { it.owner == user.account.id }?.url
        })
    }
    // The media host: the objects themselves.
    for (prefix in listOf("media", "voice")) {
        get("/$prefix/{a}/{b}/{c}") { call -> serve(store, call) }
        get("/$prefix/{a}/{b}") { call -> serve(store, call) }
    }

    // ---- voice clips ----
    fun voiceClip(user: UserCloud, parts: Map<String, Part>, audio: Part?): JsonObject {
        val id = parts["id"]?.text ?: newId()
        val stored = audio?.let { store.add(user.account, it, "voice", id) }
        val clip = obj("id" to id, "transcript" to parts["transcript"]?.text.orEmpty(),
            "durationMs" to (parts["durationMs"] ?: parts["duration_ms"])?.text?.toLongOrNull(),
            "recordedAt" to ((parts["recordedAt"] ?: parts["recorded_at"])?.text ?: nowIso()),
            "mode" to parts["mode"]?.text, "source" to parts["source"]?.text, "surface" to parts["surface"]?.text,
            "sessionKey" to (parts["sessionKey"] ?: parts["session_key"])?.text, "url" to stored?.url)
        user.voiceClips[id] = clip
        return clip
    }
    post("/api/v1/voice-clips") { call -> val parts = call.parts(); reply(voiceClip(call.user(), parts, parts["file"])) }
    post("/api/v1/voice/clips") { call -> val parts = call.parts(); reply(voiceClip(call.user(), parts, parts["audio"])) }
    get("/api/v1/voice-clips") { call ->
        val clips = call.user().voiceClips.values.sortedByDescending { it.str("recordedAt") }
        val after = call.query["before"]?.let { b -> clips.indexOfFirst { it.str("id") == b } + 1 } ?: 0
        val limit = call.query["limit"]?.toIntOrNull() ?: 200
        val page = clips.drop(after).take(limit)
        ok("clips" to page.map { c -> c.deepCopy().apply { server.media.get(call.user().account, c.str("id")!!)?.let { addProperty("url", it.url) } } },
            "nextCursor" to if (after + limit < clips.size) page.last().str("id") else null)
    }
    get("/api/v1/voice-clips/{id}") { call ->
        val user = call.user()
        val clip = user.voiceClips[call.params[0]] ?: throw HttpError(404, "not_found")
        reply(clip.deepCopy().apply { addProperty("url", server.media.get(user.account, call.params[0])?.url) })
    }
    patch("/api/v1/voice-clips/{id}") { call ->
        val clip = call.user().voiceClips[call.params[0]] ?: throw HttpError(404, "not_found")
        reply(clip.merge(call.json))
    }
    delete("/api/v1/voice-clips/{id}") { call ->
        val user = call.user()
        user.voiceClips.remove(call.params[0]) ?: throw HttpError(404, "not_found")
        server.media.get(user.account, call.params[0])?.let { server.media.remove(it) }
        ok()
    }
    get("/api/v1/voice-history") { call ->
        ok("entries" to call.user().voiceClips.values.map {
            obj("id" to it.str("id"), "transcript" to it.str("transcript"), "duration" to (it.long("durationMs") ?: 0) / 1000,
                "createdAt" to it.str("recordedAt"))
        })
    }
    post("/api/v1/dictation/polish") { call ->
        call.user()
        val text = call.json.str("text").orEmpty()
        val polished = polish(text, call.json.arrOrEmpty("hotwords").map { it.asString })
        ok("text" to polished, "changed" to (polished != text))
    }
    get("/api/v1/dictation/quota") { call ->
        val user = call.user()
        val used = user.voiceClips.values.sumOf { it.long("durationMs") ?: 0 } / 1000
        ok("plan" to user.account.plan, "unlimited" to Billing.entitled(user.account),
            "remainingSeconds" to if (Billing.entitled(user.account)) null else maxOf(0, FREE_DICTATION_SECONDS - used))
    }
}

private fun serve(store: MediaStore, call: Call): Reply {
    val key = call.path.removePrefix("/")
    val item = store.byKey(key) ?: throw HttpError(404, "not_found")
    // Only a signed, unexpired address opens the object.
    val exp = call.query["exp"]?.toLongOrNull() ?: 0
    if (call.query["sig"] != MediaStore.sign(key, exp) || exp <= nowMs() / 1000) throw HttpError(403, "access_denied")
    return Reply.Bytes(200, item.mimeType, item.bytes)
}
