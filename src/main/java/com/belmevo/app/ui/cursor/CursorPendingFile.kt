/*
 * Holds one attachment's id, filename and MIME type for a pending send, and converts it to and
 * from a JSON object with matching keys. fromJson throws JSONException when any of the three keys
 * is missing.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONException
import org.json.JSONObject

data class CursorPendingFile(
    val id: String,
    val filename: String,
    val mimeType: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("filename", filename)
        .put("mimeType", mimeType)

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): CursorPendingFile = CursorPendingFile(
            id = json.getString("id"),
            filename = json.getString("filename"),
            mimeType = json.getString("mimeType"),
        )
    }
}
