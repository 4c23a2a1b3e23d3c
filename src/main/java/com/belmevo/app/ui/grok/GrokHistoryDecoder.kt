/*
 * Turns JSON text from a history endpoint into decoded pages, media batch results or live media
 * lists. Malformed pieces are replaced with placeholders instead of throwing. decode parses the
 * text once and routes by historyFormat: 2 goes to the strict decodeV2 path, and anything else,
 * including a missing value, goes to decodeLegacy. Both paths reject a non-array turns field or a
 * mismatched session with a retryable "invalid_response" failure. Otherwise they decode every
 * array slot into a turn, so positions are kept. The private JSONObject readers at the end give
 * the null-on-missing, type-tolerant field access used throughout.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia
import org.json.JSONArray
import org.json.JSONObject

object GrokHistoryDecoder {
    /**
     * Kinds decodeTurn keeps; any other kind is downgraded to "unavailable" and given an
     * unsupported_record issue.
     */
    private val turnKinds = setOf("user", "thought", "text", "tool_call", "plan", "error", "unavailable")
    /**
     * States accepted for media items; decodeMediaBatch and decodeMedia turn any other or missing
     * state into "unavailable".
     */
    private val mediaStates = setOf("pending", "ready", "unavailable")
    /**
     * Reasons decodeMedia always keeps; an unrecognized reason survives only when the item's state
     * itself was valid.
     */
    private val mediaReasons = setOf("source_missing", "unsupported", "transfer_failed", "decode_failed")
    /**
     * Outcomes decodeV2 accepts; legacy pages always carry a null outcome.
     */
    private val outcomes = setOf("ready", "partial", "empty", "unavailable")

    /**
     * Text that is not a JSON object, including a top-level array, becomes a retryable
     * invalid_response failure. A null expectedSessionId skips the session check. Because
     * intOrNull is used, a numeric string "2" or a double 2.9 also selects the V2 path.
     */
    fun decode(raw: String, expectedSessionId: String? = null): GrokHistoryDecodeResult {
        val root = try {
            JSONObject(raw)
        } catch (e: Exception) {
            return GrokHistoryDecodeResult.RequestFailure(GrokHistoryRequestFailure("invalid_response", true, null))
        }
        return if (root.intOrNull("historyFormat") == 2) decodeV2(root, expectedSessionId) else decodeLegacy(root, expectedSessionId)
    }

    /**
     * Returns an empty list when raw is not a JSON object. Items without a non-empty string ref
     * are dropped, so result positions need not match input positions. Unlike decodeMedia, the
     * reason is passed through without checking it against mediaReasons.
     */
    fun decodeMediaBatch(raw: String): List<GrokHistoryMediaItemResult> {
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
        val array = root.optJSONArray("items") ?: JSONArray()
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val ref = item.stringOrNull("ref").orEmpty()
                if (ref.isEmpty()) {
                    continue
                }
                add(GrokHistoryMediaItemResult(
                    ref = ref,
                    state = item.stringOrNull("state").takeIf { it in mediaStates } ?: "unavailable",
                    reason = item.stringOrNull("reason"),
                    retryable = item.boolOrNull("retryable") ?: false,
                    url = item.stringOrNull("url"),
                    thumbUrl = item.stringOrNull("thumbUrl"),
                    filename = item.stringOrNull("filename"),
                    mimeType = item.stringOrNull("mimeType"),
                    mediaId = item.stringOrNull("mediaId"),
                    encrypted = item.boolOrNull("encrypted") ?: false,
                    e2eSessionId = item.stringOrNull("e2eSessionId"),
                ))
            }
        }
    }

    /**
     * Returns null both when the payload or its media array is absent and when no item survives,
     * so callers cannot tell these apart. State "ready" and any unknown state map to "pending".
     * retryable stays null when the key is absent or JSON null.
     */
    fun decodeLiveMedia(payload: JSONObject?): List<CCMedia>? {
        val array = payload?.optJSONArray("media") ?: return null
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val ref = item.optString("ref")
                if (ref.isBlank()) continue
                add(CCMedia(
                    null, null, null,
                    item.optString("mimeType").ifBlank { null },
                    null,
                    ref = ref,
                    state = when (item.optString("state")) {
                        "pending" -> "pending"
                        "unavailable" -> "unavailable"
                        else -> "pending"
                    },
                    reason = item.optString("reason").ifBlank { null },
                    retryable = if (item.has("retryable") && !item.isNull("retryable")) item.optBoolean("retryable") else null,
                ))
            }
        }.ifEmpty { null }
    }

    private fun decodeV2(root: JSONObject, expectedSessionId: String?): GrokHistoryDecodeResult {
        // Rejects a missing or JSON-null turns field; the optJSONArray check below also rejects a
        // turns value that is not an array.
        if (root.isNull("turns") || !root.has("turns")) {
            return GrokHistoryDecodeResult.RequestFailure(GrokHistoryRequestFailure("invalid_response", true, null))
        }
        val turnsArray = root.optJSONArray("turns")
            ?: return GrokHistoryDecodeResult.RequestFailure(GrokHistoryRequestFailure("invalid_response", true, null))
        val sessionId = root.stringOrNull("sessionId")
        // A mismatch is rejected only when both ids are known. Example: expected "a" with a
        // response sessionId of "" or no sessionId is accepted.
        if (expectedSessionId != null && !sessionId.isNullOrEmpty() && sessionId != expectedSessionId) {
            return GrokHistoryDecodeResult.RequestFailure(GrokHistoryRequestFailure("invalid_response", true, null))
        }
        // A missing or unknown outcome makes the whole response invalid.
        val outcome = root.stringOrNull("outcome")
        if (outcome != null && outcome !in outcomes) {
            return GrokHistoryDecodeResult.RequestFailure(GrokHistoryRequestFailure("invalid_response", true, null))
        }
        val safeOutcome = outcome ?: return GrokHistoryDecodeResult.RequestFailure(GrokHistoryRequestFailure("invalid_response", true, null))

        // Capabilities default to all false when the block is missing or not an object. source is
        // all-or-nothing, so sourceKind, sourceEpoch and sourceRevision are either all set or all
        // null.
        val capabilities = capabilities(root.opt("capabilities"))
        val source = sourceOf(root.opt("source"))

        // Set by any turn that decoded as unavailable or carries an issue, including an issue
        // supplied by the server.
        var issuedRecordUnreadable = false
        val turns = buildList(turnsArray.length()) {
            for (i in 0 until turnsArray.length()) {
                val t = decodeTurn(turnsArray.opt(i), i)
                // decodeTurn assigns an issue to any turn lacking string text, so a single
                // textless turn also trips this flag.
                if (t.kind == "unavailable" || t.issueCode != null) issuedRecordUnreadable = true
                add(t)
            }
        }
        // The flag overrides the server's bodyComplete. Example: bodyComplete true with one turn
        // of kind "video" gives unsupported_record, so the page reports false.
        val bodyComplete = (root.boolOrNull("bodyComplete") ?: false) && !issuedRecordUnreadable
        // A failure block does not stop decoding; the page is still returned with its outcome and
        // turns, and failureCode is set alongside them.
        val failure = failureOf(root.opt("failure"))
        return GrokHistoryDecodeResult.Page(
            GrokHistoryDecodedPage(
                historyFormat = 2,
                capabilities = capabilities,
                requestId = root.stringOrNull("requestId"),
                sessionId = sessionId,
                outcome = safeOutcome,
                sourceKind = source?.kind,
                sourceEpoch = source?.epoch,
                sourceRevision = source?.revision,
                turns = turns,
                startIndex = root.intOrNull("startIndex") ?: 0,
                endIndex = root.intOrNull("endIndex"),
                atTail = root.boolOrNull("atTail") ?: false,
                total = root.intOrNull("total"),
                hasOlder = root.boolOrNull("hasOlder"),
                bodyComplete = bodyComplete,
                failureCode = failure?.code,
                failureRetryable = failure?.retryable ?: false,
                isLegacy = false,
            ),
        )
    }

    /**
     * Legacy pages get fixed values: no capabilities, atTail true, bodyComplete false and a null
     * outcome. historyFormat is kept as sent, which may be null or another number.
     */
    private fun decodeLegacy(root: JSONObject, expectedSessionId: String?): GrokHistoryDecodeResult {
        if (!root.has("turns")) return GrokHistoryDecodeResult.RequestFailure(GrokHistoryRequestFailure("invalid_response", true, null))
        val turnsArray = root.optJSONArray("turns")
            ?: return GrokHistoryDecodeResult.RequestFailure(GrokHistoryRequestFailure("invalid_response", true, null))
        val sessionId = root.stringOrNull("sessionId")
        if (expectedSessionId != null && !sessionId.isNullOrEmpty() && sessionId != expectedSessionId) {
            return GrokHistoryDecodeResult.RequestFailure(GrokHistoryRequestFailure("invalid_response", true, null))
        }
        val turns = buildList(turnsArray.length()) {
            // No slot is skipped, so turn positions match array indexes.
            for (i in 0 until turnsArray.length()) add(decodeLegacyTurn(turnsArray.opt(i), i))
        }
        return GrokHistoryDecodeResult.Page(
            GrokHistoryDecodedPage(
                historyFormat = root.intOrNull("historyFormat"),
                capabilities = GrokHistoryCapabilities.none,
                requestId = root.stringOrNull("requestId"),
                sessionId = sessionId,
                outcome = null,
                sourceKind = null,
                sourceEpoch = null,
                sourceRevision = null,
                turns = turns,
                startIndex = root.intOrNull("startIndex") ?: 0,
                endIndex = null,
                atTail = true,
                total = root.intOrNull("total"),
                hasOlder = null,
                bodyComplete = false,
                failureCode = null,
                failureRetryable = false,
                isLegacy = true,
            ),
        )
    }

    /**
     * A non-object slot becomes a placeholder with id "slot:index" and a retryable
     * record_unreadable issue.
     */
    private fun decodeTurn(element: Any?, index: Int): GrokHistoryDecodedTurn {
        val obj = element as? JSONObject ?: return GrokHistoryDecodedTurn(
            id = "slot:$index", kind = "unavailable", text = "", media = emptyList(),
            issueCode = "record_unreadable", issueRetryable = true,
        )
        val kind = obj.stringOrNull("kind")
        val safeKind = kind.takeIf { it != null && it in turnKinds } ?: "unavailable"
        // A missing or empty id falls back to "slot:index"; ids repeated by the server are kept as
        // they are.
        val id = obj.stringOrNull("id")?.takeIf { it.isNotEmpty() } ?: "slot:$index"
        val text = obj.stringOrNull("text")

        // Whatever issue code the server sent is kept by the branches below. issueRetryable,
        // however, is overwritten in both branches. Example: kind "video" with issue {code "x",
        // retryable true} yields issue "x" with retryable false.
        var issue = obj.optJSONObject("issue")?.stringOrNull("code")
        var issueRetryable: Boolean = obj.optJSONObject("issue")?.boolOrNull("retryable") ?: false
        // This separates an unsupported kind from an explicit "unavailable" kind. An explicit
        // "unavailable" turn with null text still falls into the record_unreadable branch.
        if (safeKind == "unavailable" && kind != "unavailable") {
            issue = issue ?: "unsupported_record"; issueRetryable = false
        } else if (text == null) {
            issue = issue ?: "record_unreadable"; issueRetryable = true
        }
        // Media refs default to "id:position", for example the second item of turn "t1" gets
        // "t1:1". Non-object items become unavailable placeholders rather than being dropped.
        val media = obj.optJSONArray("media")?.let { arr ->
            (0 until arr.length()).map { decodeMedia(arr.opt(it), "$id:$it") }
        } ?: emptyList()
        return GrokHistoryDecodedTurn(id, safeKind, text ?: "", media, issue, issueRetryable)
    }

    /**
     * Legacy ids come from the index and the kind, for example "hist-3-text". kind is not checked
     * against turnKinds, and only a non-object slot gets an issue.
     */
    private fun decodeLegacyTurn(element: Any?, index: Int): GrokHistoryDecodedTurn {
        val obj = element as? JSONObject ?: return GrokHistoryDecodedTurn(
            id = "hist-$index-unavailable", kind = "unavailable", text = "", media = emptyList(),
            issueCode = "record_unreadable", issueRetryable = true,
        )
        // A missing kind yields id "hist-N-unavailable", the same id a non-object slot at that
        // index would get.
        val kind = obj.stringOrNull("kind") ?: "unavailable"
        val text = obj.stringOrNull("text") ?: ""
        val media = buildList {
            obj.optJSONArray("media")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val url = item.stringOrNull("url")
                    val thumb = item.stringOrNull("thumbUrl")
                    // Items with neither url nor thumbUrl are dropped, and kept items are forced
                    // to "ready". Refs use the raw array position, so a skipped item leaves a gap:
                    // item 0 of turn 2 is "legacy:2:0" even if item 1 is dropped.
                    if (url != null || thumb != null) {
                        add(GrokHistoryDecodedMedia(
                            ref = "legacy:$index:$i", state = "ready",
                            filename = item.stringOrNull("filename"), mimeType = item.stringOrNull("mimeType"),
                            retryable = false, reason = null,
                            url = url, thumbUrl = thumb, mediaId = item.stringOrNull("mediaId"),
                            encrypted = item.boolOrNull("encrypted") ?: false,
                            e2eSessionId = item.stringOrNull("e2eSessionId"),
                            sizeBytes = item.longOrNull("sizeBytes"),
                            width = item.intOrNull("width"),
                            height = item.intOrNull("height"),
                            expiresAt = item.stringOrNull("expiresAt"),
                        ))
                    }
                }
            }
        }
        return GrokHistoryDecodedTurn("hist-$index-$kind", kind, text, media, null, false)
    }

    /**
     * A non-object element becomes an unavailable, non-retryable placeholder with reason
     * decode_failed.
     */
    private fun decodeMedia(element: Any?, fallbackRef: String): GrokHistoryDecodedMedia {
        val obj = element as? JSONObject ?: return GrokHistoryDecodedMedia(
            ref = fallbackRef, state = "unavailable",
            retryable = false, reason = "decode_failed",
        )
        val rawState = obj.stringOrNull("state")
        val state = rawState?.takeIf { it in mediaStates } ?: "unavailable"
        // A recognized reason is always kept. Otherwise a valid state keeps the raw reason, which
        // may be null or unknown, and a missing or invalid state forces decode_failed. Example:
        // state "weird" with reason "x" gives unavailable/decode_failed, while state "ready" with
        // reason "x" keeps "x".
        val reason = obj.stringOrNull("reason")?.takeIf { it in mediaReasons }
            ?: if (rawState != null && rawState in mediaStates) obj.stringOrNull("reason") else "decode_failed"
        return GrokHistoryDecodedMedia(
            ref = obj.stringOrNull("ref")?.takeIf { it.isNotEmpty() } ?: fallbackRef,
            state = state,
            filename = obj.stringOrNull("filename"), mimeType = obj.stringOrNull("mimeType"),
            retryable = obj.boolOrNull("retryable") ?: false, reason = reason,
            url = obj.stringOrNull("url"), thumbUrl = obj.stringOrNull("thumbUrl"),
            mediaId = obj.stringOrNull("mediaId"),
            encrypted = obj.boolOrNull("encrypted") ?: false,
            e2eSessionId = obj.stringOrNull("e2eSessionId"),
            sizeBytes = obj.longOrNull("sizeBytes"),
            width = obj.intOrNull("width"), height = obj.intOrNull("height"),
            expiresAt = obj.stringOrNull("expiresAt"),
        )
    }

    private data class Source(val kind: String, val epoch: String, val revision: Int)

    private fun capabilities(value: Any?): GrokHistoryCapabilities {
        val obj = value as? JSONObject ?: return GrokHistoryCapabilities.none
        return GrokHistoryCapabilities(
            historyMedia = obj.boolOrNull("historyMedia") ?: false,
            sourceCursor = obj.boolOrNull("sourceCursor") ?: false,
        )
    }

    /**
     * Kind must be "updates" or "chat_history", epoch must be non-empty and revision must read as
     * an int, which may also come from a numeric string. Otherwise the whole source is discarded.
     */
    private fun sourceOf(value: Any?): Source? {
        val obj = value as? JSONObject ?: return null
        val kind = obj.stringOrNull("kind") ?: return null
        if (kind != "updates" && kind != "chat_history") return null
        val epoch = obj.stringOrNull("epoch")?.takeIf { it.isNotEmpty() } ?: return null
        val revision = obj.intOrNull("revision") ?: return null
        return Source(kind, epoch, revision)
    }

    /**
     * A missing or non-object block, or an empty or missing code, yields null. retryable defaults
     * to false.
     */
    private fun failureOf(value: Any?): GrokHistoryRequestFailure? {
        if (value == null) return null
        val obj = value as? JSONObject ?: return null
        return GrokHistoryRequestFailure(
            obj.stringOrNull("code")?.takeIf { it.isNotEmpty() } ?: return null,
            obj.boolOrNull("retryable") ?: false,
            null,
        )
    }

    /**
     * Absent keys and JSON null are treated the same. A non-string value such as a number returns
     * null rather than being converted, unlike optString.
     */
    private fun JSONObject.stringOrNull(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return opt(name) as? String
    }

    /**
     * Numeric strings are accepted, but "3.0" or "12abc" give null. Doubles truncate toward zero,
     * so 3.9 reads as 3.
     */
    private fun JSONObject.intOrNull(name: String): Int? {
        if (!has(name) || isNull(name)) return null
        return when (val v = opt(name)) {
            is Int -> v
            is Long -> v.toInt()
            is Double -> v.toInt()
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }
    }

    /**
     * Same rules as intOrNull, widened to Long; decimal strings give null.
     */
    private fun JSONObject.longOrNull(name: String): Long? {
        if (!has(name) || isNull(name)) return null
        return when (val v = opt(name)) {
            is Long -> v
            is Int -> v.toLong()
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> null
        }
    }

    /**
     * Numbers count as booleans when nonzero after truncation to int, so 0.5 reads as false.
     * Strings such as "true" give null.
     */
    private fun JSONObject.boolOrNull(name: String): Boolean? {
        if (!has(name) || isNull(name)) return null
        return when (val v = opt(name)) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            else -> null
        }
    }
}
