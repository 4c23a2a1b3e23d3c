/*
 * Reads the "prompt" object from the first attachment file of a pending-send record; no path, a
 * file over 6 MiB or bad JSON gives null.
 */
package com.belmevo.app.ui.pi

import com.belmevo.app.data.crypto.E2EPendingSendStore
import java.io.File
import org.json.JSONObject

internal fun promptFromRow(row: E2EPendingSendStore.Record): JSONObject? {
    val file = File(row.attachmentPaths.firstOrNull() ?: return null)
    if (file.length() > 6L * 1024L * 1024L) return null
    return runCatching {
        JSONObject(file.readText()).optJSONObject("prompt")
    }.getOrNull()
}
