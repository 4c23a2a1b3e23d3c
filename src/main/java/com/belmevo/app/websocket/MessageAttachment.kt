/*
 * Holds one message attachment and converts lists of them to and from a JSON array string for
 * storage. encodeList writes only the optional fields that are set, decodeList reads them back
 * leniently, and withoutLocalFiles decodes, drops localPath and re-encodes.
 */
package com.belmevo.app.websocket

import org.json.JSONArray
import org.json.JSONObject

/**
 * 消息附件，可编码为 JSON 数组持久化。
 */
data class MessageAttachment(
    val url: String,
    val mediaType: String,
    val filename: String,
    val size: Long = 0L,
    val width: Int? = null,
    val height: Int? = null,
    val localPath: String? = null
) {
    fun isImage() = mediaType.startsWith("image/")
    fun isAudio() = mediaType.startsWith("audio/")
    fun isVideo() = mediaType.startsWith("video/")

    companion object {
        fun encodeList(list: List<MessageAttachment>): String? {
            // An empty list encodes to null rather than to an empty array, and decodeList maps
            // null back to an empty list.
            if (list.isEmpty()) return null
            val arr = JSONArray()
            for (a in list) {
                arr.put(JSONObject().apply {
                    put("url", a.url)
                    put("mediaType", a.mediaType)
                    put("filename", a.filename)
                    // Sizes of zero or below are omitted, and decodeList falls back to 0, so
                    // negative sizes come back as 0.
                    if (a.size > 0) put("size", a.size)
                    a.width?.let { put("width", it) }
                    a.height?.let { put("height", it) }
                    a.localPath?.let { put("localPath", it) }
                })
            }
            return arr.toString()
        }

        /**
         * 去除持久化 JSON 中的本地文件路径；没有 localPath 时原样返回。
         */
        fun withoutLocalFiles(json: String?): String? {
            val list = decodeList(json)
            // The input is returned unchanged when there is nothing to strip. An unparsable string
            // decodes to an empty list, so it is also returned as is.
            if (list.isEmpty() || list.all { it.localPath == null }) return json
            // Every other field is kept, and encodeList leaves out the localPath key because it is
            // now null.
            return encodeList(list.map { it.copy(localPath = null) })
        }

        internal fun positiveInt(o: JSONObject, key: String): Int? {
            // 用 opt + Number 而非 optInt：非数字值视为缺失，且只接受正数。
            val n = (o.opt(key) as? Number)?.toInt()
            return n?.takeIf { it > 0 }
        }

        fun decodeList(json: String?): List<MessageAttachment> {
            if (json.isNullOrEmpty()) return emptyList()
            return try {
                // Elements that are not JSON objects are skipped. Missing strings become empty, a
                // zero or non-numeric width or height becomes null, and an empty localPath becomes
                // null.
                val arr = JSONArray(json)
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { o ->
                        MessageAttachment(
                            url = o.optString("url", ""),
                            mediaType = o.optString("mediaType", ""),
                            filename = o.optString("filename", ""),
                            size = o.optLong("size", 0L),
                            width = positiveInt(o, "width"),
                            height = positiveInt(o, "height"),
                            localPath = o.optString("localPath", "").takeIf { it.isNotEmpty() }
                        )
                    }
                }
            } catch (_: Exception) {
                // Any parse failure yields an empty list instead of throwing, so a malformed
                // stored value loses all of its attachments.
                emptyList()
            }
        }
    }
}
