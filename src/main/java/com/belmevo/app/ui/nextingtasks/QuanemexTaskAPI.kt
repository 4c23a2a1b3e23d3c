package com.belmevo.app.ui.nextingtasks

import org.json.JSONObject

/** Pure path/decode helpers for the task routes. */
object QuanemexTaskAPI {
    const val LIST_PATH: String = "/api/v1/quanemex-ai/tasks"

    /** One task-item path, percent-escaped to URL-path-segment bytes. Bytes
     *  outside [ALLOWED] (control or non-ASCII UTF-8) become uppercase
     *  percent-escapes. */
    fun itemPath(id: String): String = "$LIST_PATH/${encodePathSegment(id)}"

    private const val ALLOWED: String =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~" +
            "!$&'()*+,;=:@" // RFC 3986 pchar

    private fun encodePathSegment(raw: String): String {
        val out = StringBuilder()
        for (b in raw.toByteArray(Charsets.UTF_8)) {
            // Byte is signed; masking turns 0xC3 (-61) into 195, so it formats as %C3 rather than
            // FFFFFFC3.
            val u = b.toInt() and 0xff
            // '/' is not in ALLOWED, so an id containing it stays one path segment as %2F.
            if (u < 128 && u.toChar() in ALLOWED) out.append(u.toChar())
            else out.append('%').append("%02X".format(u)) // uppercase hex
        }
        return out.toString()
    }

    /** Decode `{"tasks":[...]}`. Any malformed row rejects the whole set. */
    fun decodeList(body: String): List<QuanemexTask> {
        // Throws JSONException when `tasks` is missing or not an array; there is no empty-list
        // fallback.
        val arr = JSONObject(body).getJSONArray("tasks")
        return (0 until arr.length()).map { i ->
            val o = arr.opt(i) as? JSONObject
                ?: throw IllegalStateException("task row $i")
            QuanemexTask.fromJson(o) ?: throw IllegalStateException("task row $i")
        }
    }

    /** Decode `{"task":{...}}`; null if absent or malformed. */
    fun decodeItem(body: String): QuanemexTask? = runCatching {
        (JSONObject(body).opt("task") as? JSONObject)?.let(QuanemexTask::fromJson)
    }.getOrNull()
}
