/*
 * Queues a send record in the pending store and returns true only when the store answers Stored.
 * Any blocks go along as a temporary JSON file in the cache directory.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.data.crypto.E2EPendingSendStore

import java.io.File

import kotlin.collections.listOfNotNull

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun KimiStore.journal(
    blocks: JSONArray,
    owner: String,
    id: String,
    target: String,
    cwd: String,
    metadata: JSONObject,
): Boolean {
    // An empty block array writes no file, so enqueue gets an empty attachment list.
    val durable = blocks.length() > 0
    // Blocks are handed to the pending store through a temporary file that is removed afterwards.
    val attachments = if (durable) File.createTempFile("kimi-blocks-", ".json", context.cacheDir).apply { writeText(blocks.toString()) } else null
    return try {
        pending.enqueue(owner, engine.wire, E2EPendingSendStore.Record(id, id, target, cwd, metadata.toString(), System.currentTimeMillis(), emptyList(), "unconfirmed", true), listOfNotNull(attachments)) == E2EPendingSendStore.EnqueueResult.Stored
    } finally {
        // The temp file is deleted whether enqueue returns or throws.
        attachments?.delete()
    }
}
