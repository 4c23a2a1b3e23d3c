/*
 * Turns observer messages in JSON into the opened-observation, snapshot and delta models,
 * returning null when a required part is missing or blank. Each public entry point validates the
 * scope through one shared helper, then checks its own required fields. Entities, placements and
 * requests are read by helpers that snapshot and delta share, through one generic array mapper.
 * Optional strings become null when blank, while missing numbers fall back to zero and missing
 * booleans to false.
 */
package com.belmevo.app.ui.codex

import org.json.JSONArray
import org.json.JSONObject

object CodexObserverJSON {
    fun opened(json: JSONObject): ObservationOpened? {
        val scope = scope(json.optJSONObject("scope")) ?: return null
        val window = json.optJSONObject("window") ?: return null
        val lease = json.optJSONObject("lease") ?: return null
        val observationId = json.optString("observationId")
        val projectionEpoch = json.optString("projectionEpoch")
        val streamEpoch = json.optString("streamEpoch")
        val evidence = lease.optString("evidence")
        // optString gives an empty string for an absent key, so these blank checks catch both
        // missing and empty values. windowId is not among them, so a window object without one
        // still parses.
        if (
            observationId.isBlank() ||
            projectionEpoch.isBlank() ||
            streamEpoch.isBlank() ||
            evidence.isBlank()
        ) {
            return null
        }
        // Blank cursors become null, and bridgeConnectionEpoch and ttlMs read as 0 when absent.
        return ObservationOpened(
            observationId = observationId,
            scope = scope,
            window = CodexWindowRef(
                windowId = window.optString("windowId"),
                startCursor = window.optString("startCursor").ifBlank { null },
                endCursor = window.optString("endCursor").ifBlank { null },
            ),
            bridgeConnectionEpoch = json.optLong("bridgeConnectionEpoch"),
            projectionEpoch = projectionEpoch,
            streamEpoch = streamEpoch,
            lease = CodexLease(
                ttlMs = lease.optLong("ttlMs"),
                evidence = evidence,
            ),
        )
    }

    fun snapshot(json: JSONObject): CodexSnapshot? {
        val scope = scope(json.optJSONObject("scope")) ?: return null
        // A snapshot needs a coveredWindow object, though its start and end may each reach the
        // pair as empty strings.
        val covered = json.optJSONObject("coveredWindow") ?: return null
        val windowId = json.optString("windowId")
        val projectionEpoch = json.optString("projectionEpoch")
        if (windowId.isBlank() || projectionEpoch.isBlank()) return null
        // resourceRefs is always empty here, whatever the JSON holds.
        return CodexSnapshot(
            scope = scope,
            windowId = windowId,
            projectionEpoch = projectionEpoch,
            revision = json.optInt("revision"),
            coveredWindow = covered.optString("start") to covered.optString("end"),
            entities = mapObjects(json.optJSONArray("entities"), ::entity),
            placements = mapObjects(json.optJSONArray("placements"), ::placement),
            runtime = runtime(json.optJSONObject("runtime")),
            unresolvedRequests = mapObjects(json.optJSONArray("unresolvedRequests"), ::request),
            resourceRefs = emptyList(),
        )
    }

    fun delta(json: JSONObject): CodexDelta? {
        val scope = scope(json.optJSONObject("scope")) ?: return null
        val windowId = json.optString("windowId")
        val projectionEpoch = json.optString("projectionEpoch")
        if (windowId.isBlank() || projectionEpoch.isBlank()) return null
        // Unlike snapshot, a delta needs no covered window, and baseRevision and revision read as
        // 0 when absent. Removes are read inline because each needs only an id and a version.
        return CodexDelta(
            scope = scope,
            windowId = windowId,
            projectionEpoch = projectionEpoch,
            baseRevision = json.optInt("baseRevision"),
            revision = json.optInt("revision"),
            upserts = mapObjects(json.optJSONArray("upserts"), ::entity),
            removes = mapObjects(json.optJSONArray("removes")) { row ->
                CodexEntityRemove(
                    id = row.optString("id"),
                    version = row.optString("version"),
                )
            },
            placements = mapObjects(json.optJSONArray("placements"), ::placement),
        )
    }

    /**
     * All six identity fields are required, and any blank one rejects the whole message. That is
     * why every public parser returns null on a bad scope.
     */
    private fun scope(json: JSONObject?): CodexScope? {
        json ?: return null
        val fields = listOf(
            json.optString("quanemexAccountId"),
            json.optString("sourceDeviceId"),
            json.optString("engine"),
            json.optString("codexAccountBinding"),
            json.optString("runtimeKind"),
            json.optString("threadId"),
        )
        if (fields.any(String::isBlank)) return null
        // The indices follow the order of the list above, so reordering one means reordering the
        // other.
        return CodexScope(
            quanemexAccountId = fields[0],
            sourceDeviceId = fields[1],
            engine = fields[2],
            codexAccountBinding = fields[3],
            runtimeKind = fields[4],
            threadId = fields[5],
        )
    }

    internal fun entity(json: JSONObject): CodexEntity {
        val publicFields = json.optJSONObject("publicFields")
        val fields = linkedMapOf<String, Any?>()
        // publicFields values are copied as raw JSON values without conversion, and a missing
        // object yields an empty map.
        publicFields?.keys()?.forEach { key -> fields[key] = publicFields.opt(key) }
        return CodexEntity(
            id = json.optString("id"),
            kind = json.optString("kind"),
            version = json.optString("version"),
            turnId = json.optString("turnId").ifBlank { null },
            placement = json.optString("placement"),
            publicFields = fields,
            parentId = json.optString("parentId").ifBlank { null },
            childId = json.optString("childId").ifBlank { null },
        )
    }

    internal fun placement(json: JSONObject): CodexPlacement = CodexPlacement(
        entityId = json.optString("entityId"),
        orderKey = json.optString("orderKey"),
        placement = json.optString("placement"),
    )

    /**
     * Returns null, rather than a partial runtime, when any of the four identifying fields is
     * blank; the snapshot then carries no runtime.
     */
    private fun runtime(json: JSONObject?): CodexRuntime? {
        json ?: return null
        val threadId = json.optString("threadId")
        val generation = json.optString("ownerGeneration")
        val status = json.optString("status")
        val evidence = json.optString("evidence")
        if (threadId.isBlank() || generation.isBlank() || status.isBlank() || evidence.isBlank()) {
            return null
        }
        val flags = json.optJSONArray("activeFlags")
        return CodexRuntime(
            threadId = threadId,
            turnId = json.optString("turnId").ifBlank { null },
            ownerId = json.optString("ownerId").ifBlank { null },
            ownerGeneration = generation,
            status = status,
            evidence = evidence,
            leaseExpiresAtMs = json.optLong("leaseExpiresAtMs"),
            activeFlags = buildList {
                // The !! holds because the range is empty when flags is null, so the loop body
                // never runs then; a missing array gives an empty list.
                for (index in 0 until (flags?.length() ?: 0)) add(flags!!.optString(index))
            },
        )
    }

    /**
     * questionIndex is null only when the key is absent; a present key whose value is not a number
     * reads as 0.
     */
    internal fun request(json: JSONObject): CodexRequest {
        val questions = json.optJSONArray("questions")
        val decisions = json.optJSONArray("availableDecisions")
        // questions and availableDecisions stay null when the array is absent and become a
        // possibly empty list when it is present, so callers can tell the two cases apart.
        return CodexRequest(
            requestId = json.optString("requestId"),
            namespace = json.optString("namespace"),
            ownerEntityId = json.optString("ownerEntityId").ifBlank { null },
            blocking = json.optBoolean("blocking"),
            questions = questions?.let { array -> (0 until array.length()).map(array::opt) },
            availableDecisions = decisions?.let { array -> (0 until array.length()).map(array::opt) },
            resolved = json.optJSONObject("resolved")?.let {
                // return@let leaves only the let lambda, so a resolved object with blank evidence
                // is treated as unresolved (null).
                CodexRequestResolved(it.optString("evidence").ifBlank { null } ?: return@let null)
            },
            sourceItemId = json.optString("sourceItemId").ifBlank { null },
            questionIndex = if (json.has("questionIndex")) json.optInt("questionIndex") else null,
        )
    }

    private fun <T> mapObjects(
        array: JSONArray?,
        transform: (JSONObject) -> T,
    ): List<T> {
        if (array == null) return emptyList()
        return buildList {
            // getJSONObject throws JSONException for an element that is not an object, so such
            // input leaves the parser as an exception instead of a null result.
            for (index in 0 until array.length()) add(transform(array.getJSONObject(index)))
        }
    }
}
