/*
 * Recovers the non-text blocks of a pending send from the JSON array in its first attachment file.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.data.crypto.E2EPendingSendStore

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

internal fun KimiStore.restoreJournalBlocks(
    record: E2EPendingSendStore.Record,
): List<JSONObject> =
    runCatching {
        // No path, or any read or parse failure, gives an empty list.
        record.attachmentPaths.firstOrNull()?.let { path ->
            objects(JSONArray(File(path).readText())).filterNot { block ->
                block.optString("type") == "text"
            }
        }
    }.getOrNull().orEmpty()
