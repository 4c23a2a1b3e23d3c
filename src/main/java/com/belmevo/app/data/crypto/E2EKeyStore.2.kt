package com.belmevo.app.data.crypto

import org.json.JSONObject

private const val SESSION_KEY_HYDRATION_BATCH_SIZE = 100

/**
 * Trims the value and maps null, empty or whitespace-only input to null, so callers need only a
 * null check.
 */
internal fun wrappedSessionKeyFromResponse(wrappedCek: String?): String? =
    wrappedCek?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Duplicates are removed before chunking, so each session id is requested once. For example, 250
 * distinct ids give batches of 100, 100 and 50, and an empty list gives no batches.
 */
internal fun sessionKeyHydrationBatches(sessionIds: List<String>): List<List<String>> =
    sessionIds.distinct().chunked(SESSION_KEY_HYDRATION_BATCH_SIZE)

/**
 * Entries with a blank session id or an unusable key are dropped. When a session id repeats, the
 * later entry overwrites the earlier one.
 */
internal fun usableWrappedSessionKeys(entries: List<Pair<String?, String?>>): Map<String, String> =
    buildMap {
        entries.forEach { (sessionId, wrapped) ->
            val normalizedSessionId = sessionId?.trim().orEmpty()
            val normalizedWrapped = wrappedSessionKeyFromResponse(wrapped)
            if (normalizedSessionId.isNotEmpty() && normalizedWrapped != null) {
                put(normalizedSessionId, normalizedWrapped)
            }
        }
    }

internal fun wrappedSessionKeysFromBatchResponse(json: JSONObject): Map<String, String> {
    val keys = json.optJSONArray("keys") ?: return emptyMap()
    return usableWrappedSessionKeys(buildList {
        for (index in 0 until keys.length()) {
            val item = keys.optJSONObject(index) ?: continue
            add(item.optString("sessionId") to item.optString("wrappedCek"))
        }
    })
}

/**
 * Unlike the map form, this keeps duplicate session ids. Items with a missing or non-positive
 * keyRevision are skipped.
 */
internal fun wrappedSessionKeyEpochsFromBatchResponse(json: JSONObject): List<WrappedSessionKeyEpoch> {
    val keys = json.optJSONArray("keys") ?: return emptyList()
    return buildList {
        for (index in 0 until keys.length()) {
            val item = keys.optJSONObject(index) ?: continue
            val sessionId = item.optString("sessionId").trim()
            val revision = item.optInt("keyRevision", 0)
            val wrappedCek = wrappedSessionKeyFromResponse(item.optString("wrappedCek"))
            if (sessionId.isNotEmpty() && revision > 0 && wrappedCek != null) {
                add(WrappedSessionKeyEpoch(sessionId, revision, wrappedCek))
            }
        }
    }
}
