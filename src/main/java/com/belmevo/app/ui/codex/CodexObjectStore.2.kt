/*
 * Helpers for a per-scope observer store that build flat string identities for scopes, requests
 * and coverage windows, copy and merge stored records, and derive runtime waiting and work-slot
 * status. The digest helpers share one path: payloadDigest turns a value into plain maps and lists
 * with toJsonish, writes it as key-sorted JSON with stableJson, then hashes the UTF-8 bytes with
 * SHA-256. Equal content therefore hashes the same whatever its map insertion order. The only
 * shared state is the read-only WAITING_FLAGS set.
 */
package com.belmevo.app.ui.codex

import java.security.MessageDigest

/**
 * Pure, platform-independent helpers for the Codex observer object store: scope and
 * request identities, structured answer encoding, entity merging, runtime status
 * derivation and stable JSON digests.
 */

const val CODEX_OBSERVER_CONTRACT_VERSION = "codex-observer-contract/1"

/** Upper bound on the buffered pending deltas per scope. */
const val MAX_PENDING_DELTAS = 32

/**
 * Both hasWaitingFlags checks use this set: the runtime's own activeFlags and the entity's public
 * activeFlags field.
 */
private val WAITING_FLAGS: Set<String> = setOf("waitingOnApproval", "waitingOnUserInput")

/**
 * Compares the same six fields, in the same order, that scopeKey joins, so scopes equal here
 * always produce equal keys. The two must change together.
 */
fun scopesEqual(a: CodexScope, b: CodexScope): Boolean =
    a.quanemexAccountId == b.quanemexAccountId &&
        a.sourceDeviceId == b.sourceDeviceId &&
        a.engine == b.engine &&
        a.codexAccountBinding == b.codexAccountBinding &&
        a.runtimeKind == b.runtimeKind &&
        a.threadId == b.threadId

/**
 * Stable identity for one question within a request. Uses
 * `sourceItemId + questionIndex` when the request carries both, falling back to the
 * namespace + request id otherwise.
 */
fun requestKey(request: CodexRequest): String {
    // The NUL separator keeps parts from running together, so id "a1" with index 2 cannot collide
    // with id "a" and index 12.
    val sourceItemId = request.sourceItemId
    val questionIndex = request.questionIndex
    return if (!sourceItemId.isNullOrEmpty() && questionIndex != null) {
        "$sourceItemId\u0000$questionIndex"
    } else {
        "${request.namespace}\u0000${request.requestId}"
    }
}

/**
 * Encode a `{questionKey: string | list<string>}` answer map into the
 * `list<string>`-per-question shape.
 */
fun encodeStructuredAnswers(selected: Map<String, Any>): Map<String, List<String>> {
    // LinkedHashMap keeps the questions in their input order.
    val out = LinkedHashMap<String, List<String>>()
    for ((key, value) in selected) {
        // For example, {"q1": "yes", "q2": ["a", 3]} becomes {"q1": ["yes"], "q2": ["a", "3"]}.
        // Each element is turned into text with toString.
        out[key] = when (value) {
            is List<*> -> value.map { it.toString() }
            else -> listOf(value.toString())
        }
    }
    return out
}

/**
 * The actions Android enables out of the wired set: `review` and `undo` always stay
 * disabled (compared case-insensitively).
 */
fun observerEnabledActions(wired: Collection<String> = emptyList()): List<String> =
    wired.filter { action ->
        !action.equals("review", ignoreCase = true) && !action.equals("undo", ignoreCase = true)
    }

/** A stable digest of an arbitrary diagnostic payload. */
fun payloadDigest(payload: Any?): String {
    // SHA-256 runs over the canonical JSON text, so structurally equal payloads always give the
    // same digest.
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(stableJson(toJsonish(payload)).toByteArray(Charsets.UTF_8))
    // Masking with 0xff stops negative bytes from sign-extending, so each byte prints as exactly
    // two lowercase hex digits, 64 characters in all.
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/**
 * Joins the scope fields with NUL into one string that can serve as a map key. The field order
 * matches scopesEqual.
 */
internal fun scopeKey(scope: CodexScope): String =
    listOf(
        scope.quanemexAccountId,
        scope.sourceDeviceId,
        scope.engine,
        scope.codexAccountBinding,
        scope.runtimeKind,
        scope.threadId,
    ).joinToString("\u0000")

/** A stable identity for a complete-window coverage `[orderKey, sequenceId]` witness. */
internal fun coveredWindowKey(window: Pair<String, String>): String =
    "${window.first}\u0000${window.second}"

/**
 * The publicFields map is copied one level deep, so adding or removing keys on the copy leaves the
 * original map alone. Nested values stay shared.
 */
internal fun cloneEntity(entity: CodexEntity): CodexEntity =
    entity.copy(publicFields = LinkedHashMap(entity.publicFields))

internal fun clonePlacement(placement: CodexPlacement): CodexPlacement = placement.copy()

internal fun cloneRuntime(runtime: CodexRuntime): CodexRuntime =
    runtime.copy(activeFlags = runtime.activeFlags.toList())

/**
 * Each map { it } call builds a new list that holds the same element references.
 */
internal fun cloneRequest(request: CodexRequest): CodexRequest =
    request.copy(
        questions = request.questions?.map { it },
        availableDecisions = request.availableDecisions?.map { it },
        resolved = request.resolved?.copy(),
    )

/**
 * Each question's answer list is copied, so changing a cloned draft's lists does not touch the
 * original.
 */
internal fun cloneDraft(draft: CodexRequestDraft): CodexRequestDraft =
    CodexRequestDraft(draft.answers.mapValues { (_, answers) -> answers.toList() })

internal fun cloneOperation(operation: CodexOperation): CodexOperation =
    operation.copy(scope = operation.scope.copy())

/** The entity's `streamMode` field, only when it is `append` or `replace`. */
private fun streamModeOf(entity: CodexEntity): String? {
    // Any other value, or a missing or non-string field, counts as no mode.
    val mode = entity.publicFields["streamMode"] as? String
    return if (mode == "append" || mode == "replace") mode else null
}

private fun entityText(entity: CodexEntity): String =
    entity.publicFields["text"] as? String ?: ""

/**
 * Merge an incoming entity over the existing one: an `append` stream concatenates text,
 * an `append` never overrides a `replace`, and a known `expanded` flag is kept when the
 * incoming entity lacks one.
 */
internal fun mergeEntity(existing: CodexEntity?, incoming: CodexEntity): CodexEntity {
    // With no stored entity, the incoming entity is stored as a copy.
    if (existing == null) {
        return cloneEntity(incoming)
    }
    val incomingMode = streamModeOf(incoming)
    val existingMode = streamModeOf(existing)
    // A stored replace beats a later append. The whole incoming entity is dropped, including its
    // other fields, and the existing entity is returned as a copy.
    if (incomingMode == "append" && existingMode == "replace") {
        return cloneEntity(existing)
    }
    // Incoming fields are the base, so the incoming entity wins every key that is not adjusted
    // below.
    val fields = LinkedHashMap(incoming.publicFields)
    if (incomingMode == "append") {
        // For example, stored text "Hel" plus appended "lo" gives "Hello". A missing or non-string
        // text counts as empty.
        fields["text"] = entityText(existing) + entityText(incoming)
    }
    val expanded = existing.publicFields["expanded"]
    // The stored Boolean is kept only when the incoming entity's expanded value is absent or null.
    // An explicit incoming value wins.
    if (expanded is Boolean && fields["expanded"] == null) {
        fields["expanded"] = expanded
    }
    // Id, version and every other non-field property come from the incoming entity.
    return incoming.copy(publicFields = fields)
}

/**
 * A value that is not a list gives an empty list, and elements that are not strings are dropped.
 */
private fun stringFlags(value: Any?): List<String> =
    (value as? List<*>)?.mapNotNull { it as? String } ?: emptyList()

internal fun isCurrentNativeEvidence(evidence: String?): Boolean =
    evidence == "native-snapshot" || evidence == "native-event"

internal fun sameOwner(a: CodexRuntime, b: CodexRuntime): Boolean =
    a.ownerId == b.ownerId && a.ownerGeneration == b.ownerGeneration

/**
 * This is sameOwner with the turn id added.
 */
internal fun sameLiveTurn(a: CodexRuntime, b: CodexRuntime): Boolean =
    a.turnId == b.turnId && a.ownerId == b.ownerId && a.ownerGeneration == b.ownerGeneration

internal fun isLiveRuntimeStatus(status: String?): Boolean =
    status == "running" || status == "waiting" || status == "unknown"

/**
 * With no runtime, the result is always false, even when the entity itself carries waiting flags.
 */
internal fun hasWaitingFlags(runtime: CodexRuntime?, entity: CodexEntity?): Boolean {
    if (runtime == null) {
        return false
    }
    if (runtime.status == "waiting") {
        return true
    }
    if (runtime.activeFlags.any { it in WAITING_FLAGS }) {
        return true
    }
    if (entity != null && stringFlags(entity.publicFields["activeFlags"]).any { it in WAITING_FLAGS }) {
        return true
    }
    return false
}

/** The entity's non-empty `text`, else its non-empty `summary`, else null. */
internal fun publicSummaryText(entity: CodexEntity): String? {
    // Non-empty text comes first. An empty or non-string text falls through to summary.
    val text = entity.publicFields["text"]
    if (text is String && text.isNotEmpty()) {
        return text
    }
    val summary = entity.publicFields["summary"]
    if (summary is String && summary.isNotEmpty()) {
        return summary
    }
    return null
}

/** Derive the active-work slot status: `idle`, `paused` or `working`. */
internal fun workSlotStatus(runtime: CodexRuntime?, realtime: Boolean, waiting: Boolean): String {
    // Outcomes: running with realtime and not waiting gives working; any other running gives
    // paused; waiting or unknown gives paused; every other status, or no runtime, gives idle.
    if (runtime == null) {
        return "idle"
    }
    if (runtime.status == "running") {
        return if (realtime && !waiting) "working" else "paused"
    }
    if (runtime.status != "waiting" && runtime.status != "unknown") {
        return "idle"
    }
    return "paused"
}

/**
 * Returns the hex digest of the entity's canonical JSON, not raw bytes.
 */
internal fun entityBytes(entity: CodexEntity): String = payloadDigest(entity)

/**
 * Only upserts, removes and placements go into the digest, so other delta properties do not change
 * its identity.
 */
internal fun deltaIdentityBytes(delta: CodexDelta): String =
    payloadDigest(
        mapOf(
            "upserts" to delta.upserts,
            "removes" to delta.removes,
            "placements" to delta.placements,
        ),
    )

/**
 * Entities are keyed by id and placements by entityId. A later duplicate overwrites an earlier
 * one, and since keys are sorted during serialisation, the input order of distinct records does
 * not affect the digest.
 */
internal fun recordsBytes(entities: List<CodexEntity>, placements: List<CodexPlacement>): String {
    val entityMap = LinkedHashMap<String, CodexEntity>()
    for (entity in entities) {
        entityMap[entity.id] = entity
    }
    val placementMap = LinkedHashMap<String, CodexPlacement>()
    for (placement in placements) {
        placementMap[placement.entityId] = placement
    }
    return payloadDigest(mapOf("entities" to entityMap, "placements" to placementMap))
}

/** Convert a value into plain maps, lists, strings, numbers and booleans. */
private fun toJsonish(value: Any?): Any? {
    // Plain values pass through unchanged, and only Number is reformatted later by jsonNumber.
    if (value == null || value is Boolean || value is String || value is Number) {
        return value
    }
    // Known record types map to fixed field sets. Any other unrecognised object becomes its
    // toString text.
    return when (value) {
        is CodexEntity -> entityJson(value)
        is CodexPlacement -> mapOf(
            "entityId" to value.entityId,
            "orderKey" to value.orderKey,
            "placement" to value.placement,
        )
        is CodexEntityRemove -> mapOf(
            "id" to value.id,
            "version" to value.version,
        )
        is Map<*, *> -> {
            val out = LinkedHashMap<String, Any?>()
            for ((key, item) in value) {
                // Entries whose keys are not strings are dropped.
                if (key is String) {
                    out[key] = toJsonish(item)
                }
            }
            out
        }
        is List<*> -> value.map { toJsonish(it) }
        else -> value.toString()
    }
}

/**
 * turnId, parentId and childId are left out when null rather than written as null.
 */
private fun entityJson(entity: CodexEntity): Map<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    out["id"] = entity.id
    out["kind"] = entity.kind
    out["version"] = entity.version
    entity.turnId?.let { out["turnId"] = it }
    out["placement"] = entity.placement
    out["publicFields"] = toJsonish(entity.publicFields)
    entity.parentId?.let { out["parentId"] = it }
    entity.childId?.let { out["childId"] = it }
    return out
}

/** Serialize to JSON with object keys sorted, so equal values always give equal text. */
private fun stableJson(value: Any?): String = when (value) {
    // Map entries with string keys are sorted by key, so maps holding the same entries give
    // identical text. Lists keep their order.
    null -> "null"
    is Boolean -> value.toString()
    is Number -> jsonNumber(value)
    is String -> jsonString(value)
    is Map<*, *> -> "{" + value.entries
        .mapNotNull { (key, item) -> (key as? String)?.let { it to stableJson(item) } }
        .sortedBy { it.first }
        .joinToString(",") { (key, json) -> jsonString(key) + ":" + json } + "}"
    is List<*> -> "[" + value.joinToString(",") { stableJson(it) } + "]"
    else -> jsonString(value.toString())
}

/** Finite whole numbers print without a fraction; everything else uses its own text. */
private fun jsonNumber(value: Number): String {
    // For example, 3.0 prints "3" and 2.5 prints "2.5". NaN is not finite, so it prints as "NaN".
    // 1e20 saturates toLong, fails the round-trip check and prints "1.0E20".
    val doubleValue = value.toDouble()
    if (doubleValue.isFinite()) {
        val longValue = doubleValue.toLong()
        if (doubleValue == longValue.toDouble()) {
            return longValue.toString()
        }
    }
    return value.toString()
}

private fun jsonString(value: String): String {
    val builder = StringBuilder(value.length + 2)
    builder.append('"')
    for (c in value) {
        when (c) {
            '\t' -> builder.append("\\t")
            '\n' -> builder.append("\\n")
            '\r' -> builder.append("\\r")
            '"' -> builder.append("\\\"")
            '\\' -> builder.append("\\\\")
            else -> if (c < ' ') {
                builder.append("\\u%04x".format(c.code))
            } else {
                builder.append(c)
            }
        }
    }
    return builder.append('"').toString()
}

/** The empty starting snapshot for a single scope. */
internal fun emptyCache(): ScopeCache = ScopeCache(
    entities = mutableMapOf(),
    placements = mutableListOf(),
    runtimes = mutableMapOf(),
    capabilities = null,
    requests = CodexRequestMap(),
    pending = mutableListOf(),
)
