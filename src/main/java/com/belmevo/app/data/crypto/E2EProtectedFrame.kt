/*
 * Seals and opens JSON protocol frames in which chosen fields are replaced by encrypted envelopes,
 * and binds every envelope and a whole-frame proof to one canonical manifest of the frame. seal
 * copies an outgoing frame, stamps the e2e header fields from the E2EKeyStore, builds the
 * manifest, encrypts each listed top-level field with field-specific associated data, then adds a
 * proof envelope over the manifest. openInbound chooses rules by type and kind, checks the header
 * and bridge epoch, verifies one proof per session involved, and decrypts every matched path in a
 * copy. It records the peer revision and epoch only after all of that succeeds. The manifest puts
 * markers where protected values sit, so sender and receiver get the same string whether those
 * values hold plaintext or envelopes.
 */
package com.belmevo.app.data.crypto

import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Whole-frame protection for protocol v2. Selected semantic fields are encrypted but never omitted. */
object E2EProtectedFrame {
    /**
     * Wildcard token in rule paths that expandPaths turns into every index of a JSON array, so
     * ["sessions", AnyIndex, "cwd"] over two sessions becomes ["sessions",0,"cwd"] and
     * ["sessions",1,"cwd"].
     */
    private object AnyIndex

    /**
     * TEXT fields must already be strings and are stored as they are, while JSON fields are
     * canonicalized on seal and parsed again on open; the lowercase name also goes into manifest
     * markers, so renaming a constant changes every manifest.
     */
    enum class Encoding { TEXT, JSON }

    /**
     * Returns a new frame and leaves the caller's object untouched, and it throws unless the key,
     * key revision, a non-negative peerRevision and a non-blank bridgeEpoch are all available.
     * Only top-level keys of protectedFields that are present and non-null are encrypted; other
     * keys pass through and stay out of the manifest.
     */
    fun seal(
        original: JSONObject,
        protectedFields: Map<String, Encoding>,
        sessionId: String,
        engine: String,
        peerRevision: Int,
        bridgeEpoch: String,
        keyStore: E2EKeyStore,
    ): JSONObject {
        // These checks run before nextOutboundSequence, so a frame that cannot be sealed does not
        // use up a sequence number.
        val cek = keyStore.cekOrNull(engine, sessionId) ?: throw E2EProtectedFrameException("Protected session key is not ready.")
        val keyRevision = keyStore.keyRevision(engine, sessionId) ?: throw E2EProtectedFrameException("Protected key revision is not ready.")
        if (keyRevision <= 0 || peerRevision < 0 || bridgeEpoch.isBlank()) {
            throw E2EProtectedFrameException("Protected delivery context is not ready.")
        }
        // Parsing the serialized text gives a deep copy, so the header stamps and field
        // replacements never reach the caller's object.
        val frame = JSONObject(original.toString())
        frame.put("e2eKeyRevision", keyRevision)
        frame.put("e2ePeerRevision", peerRevision)
        frame.put("e2eAadVersion", 2)
        // Locale.ROOT keeps the lowercasing the same on every device locale.
        frame.put("e2eFrameId", UUID.randomUUID().toString().lowercase(Locale.ROOT))
        frame.put("e2eSenderDeviceId", keyStore.deviceId())
        // Each successful seal takes a fresh sequence value, and openInbound rejects any sequence
        // that is not positive.
        frame.put("e2eSequence", keyStore.nextOutboundSequence())
        frame.put("e2eBridgeEpoch", bridgeEpoch)
        // Each key becomes a one-token path, the same path shape that inboundRules expand to, so
        // frameManifest and fieldAad treat both directions alike.
        val paths = protectedFields
            .filter { (key, _) -> frame.has(key) && !frame.isNull(key) }
            .map { (key, encoding) -> listOf<Any>(key) to encoding }
        // The manifest is built after every header field is stamped and before any field is
        // encrypted, so it covers the header values; editing a header after this point would give
        // the receiver a different manifest and fail the proof.
        val manifest = frameManifest(frame, paths)
        paths.forEach { (path, encoding) ->
            val value = read(frame, path) ?: return@forEach
            val plaintext = when (encoding) {
                // A TEXT field holding a non-string, such as the number 5, is rejected instead of
                // converted.
                Encoding.TEXT -> value as? String ?: throw E2EProtectedFrameException("Protected text is malformed.")
                // canonicalJson rejects fractional numbers, so a JSON field containing 1.5 makes
                // seal throw, while 2.0 is written as 2.
                Encoding.JSON -> canonicalJson(value)
            }
            // The associated data includes the concrete path, so an envelope copied into another
            // field fails to open.
            val aad = fieldAad(frame, path, sessionId, keyRevision, manifest)
            replace(frame, path, E2ECrypto.sealEnvelope(plaintext, cek, aad))
        }
        // The proof binds a label, version 2, the session id, the key revision and the manifest;
        // the fixed PROOF_PLAINTEXT is what openInbound expects to get back.
        val proofAad = JSONArray().put("quanemex-e2e-frame-proof").put(2)
            .put(sessionId).put(keyRevision).put(manifest)
        // Stored as a single string, which is the form frameProof reads for every type except
        // cc_snapshot.
        frame.put("e2eFrameProof", E2ECrypto.sealEnvelope(PROOF_PLAINTEXT, cek, canonicalJson(proofAad)))
        return frame
    }

    /**
     * Returns the original object unchanged when no rule or mandatory kind applies, or when an
     * unversioned frame is allowed because requireProtected is false. Otherwise it returns a
     * decrypted copy or throws, and keyStore state changes only on full success.
     */
    fun openInbound(original: JSONObject, engine: String, keyStore: E2EKeyStore, requireProtected: Boolean): JSONObject {
        // A rule whose kind is null matches every kind of its type.
        val rules = inboundRules.filter { it.type == original.optString("type") && (it.kind == null || it.kind == original.optString("kind")) }
        // These cc_event kinds must be authenticated even though only two of them have field
        // rules, so frames of the other kinds are checked by their proof alone.
        val mandatoryCodexKind = original.optString("type") == "cc_event" &&
            original.optString("kind") in setOf(
                "codex_observation", "codex_subagent_activity", "interrupt_receipt",
                "codex_observation_opened", "codex_observation_reset",
                "codex_runtime", "codex_capabilities", "codex_operation",
            )
        if (rules.isEmpty() && !mandatoryCodexKind) return original
        // Any version other than 2 counts as unprotected, including a missing field, which reads
        // as 0.
        if (original.optInt("e2eAadVersion", 0) != 2) {
            if (requireProtected) throw E2EProtectedFrameException("Unable to authenticate the protected frame.")
            return original
        }
        val frameId = original.optString("e2eFrameId")
        val senderDeviceId = original.optString("e2eSenderDeviceId")
        val sequence = original.optLong("e2eSequence", 0)
        val bridgeEpoch = original.optString("e2eBridgeEpoch")
        // A missing peer revision reads as -1, and any value below the key store's minimum is
        // rejected, so with a minimum of 3 a frame claiming 2 fails.
        val peerRevision = original.optInt("e2ePeerRevision", -1)
        if (frameId.isBlank() || senderDeviceId.isBlank() || sequence <= 0 || bridgeEpoch.isBlank() ||
            peerRevision < keyStore.minimumPeerRevision(engine)
        ) {
            throw E2EProtectedFrameException("Unable to authenticate the protected frame.")
        }
        // A null current epoch means none has been recorded yet, so any epoch is accepted here and
        // then stored at the end.
        val currentBridgeEpoch = keyStore.bridgeEpoch(engine)
        if (currentBridgeEpoch != null && currentBridgeEpoch != bridgeEpoch) {
            throw E2EProtectedFrameException("Protected bridge connection changed.")
        }
        // Wildcards expand against the received frame, so an empty entries or sessions array gives
        // no paths for that rule.
        val paths = rules.flatMap { rule -> expandPaths(original, rule.path).map { it to rule.encoding } }
        // The set removes repeats: three protected paths inside one snapshot session give one
        // session id and one proof check.
        val sessionIds = paths
            .mapNotNull { (path, _) -> sessionIdForPath(original, path) }
            .toMutableSet()
        // Falls back to the top-level sessionId when no protected path resolved, for example a
        // cc_transcript_result with an empty entries array.
        if (sessionIds.isEmpty() && (mandatoryCodexKind || original.optString("type") == "cc_transcript_result")) {
            original.optString("sessionId").takeIf { it.isNotBlank() }?.let(sessionIds::add)
        }
        // An empty snapshot has no session to prove against. It is accepted after the header
        // checks, but its unproven revision and epoch are not recorded.
        if (original.optString("type") in setOf("cc_snapshot", "cursor_snapshot") &&
            original.optJSONArray("sessions")?.length() == 0
        ) {
            return original
        }
        // Every other frame must name at least one session, because the proof key is looked up per
        // session.
        if (sessionIds.isEmpty()) throw E2EProtectedFrameException("Unable to authenticate the protected frame.")
        // Computed from the received frame; markers overwrite the envelopes and e2eFrameProof is
        // removed, so this matches the sender's manifest when nothing else changed in transit.
        val manifest = frameManifest(original, paths)
        sessionIds.forEach { sessionId ->
            val keyRevision = keyRevision(original, sessionId)
            val cek = keyStore.cekOrNull(engine, sessionId)
            val activeRevision = keyStore.keyRevision(engine, sessionId)
            val proof = frameProof(original, sessionId)
            // A frame sealed under any revision other than the active one is rejected, not opened
            // with an older key.
            if (keyRevision <= 0 || activeRevision == null || keyRevision != activeRevision || cek == null || proof == null) {
                throw E2EProtectedFrameException("Protected session key is not ready.")
            }
            val aad = JSONArray().put("quanemex-e2e-frame-proof").put(2)
                .put(sessionId).put(keyRevision).put(manifest)
            val opened = E2ECrypto.openEnvelope(proof, cek, canonicalJson(aad))
            // Authentication succeeds only when the decrypted proof equals the fixed proof text.
            if (opened != PROOF_PLAINTEXT) throw E2EProtectedFrameException("Unable to authenticate the protected frame.")
        }
        // All proofs are checked before any field is decrypted, and decryption writes into a copy,
        // so a failure partway leaves the caller's frame as received.
        val mutable = JSONObject(original.toString())
        paths.forEach { (path, encoding) ->
            val envelope = read(mutable, path) as? String ?: throw E2EProtectedFrameException("Protected field is malformed.")
            // Session and revision lookups read the original frame, whose sessions array and
            // top-level sessionId are not changed by decryption.
            val sessionId = sessionIdForPath(original, path) ?: throw E2EProtectedFrameException("Protected session is missing.")
            val keyRevision = keyRevision(original, sessionId)
            val cek = keyStore.cekOrNull(engine, sessionId) ?: throw E2EProtectedFrameException("Protected session key is not ready.")
            // fieldAad reads only header fields, type, kind and identity strings, none of which
            // any inbound rule protects, so the envelope-bearing original gives the same data the
            // sender used.
            val aad = fieldAad(original, path, sessionId, keyRevision, manifest)
            val plaintext = E2ECrypto.openEnvelope(envelope, cek, aad)
            replace(mutable, path, when (encoding) {
                Encoding.TEXT -> plaintext
                // The plaintext is parsed back into an object, array, number, boolean or string
                // and wrapped for storage in the JSON tree.
                Encoding.JSON -> JSONObject.wrap(JSONTokener(plaintext).nextValue())
            })
        }
        // Reached only after every proof and field opened; the early returns above record nothing.
        keyStore.notePeerRevision(engine, peerRevision)
        keyStore.noteBridgeEpoch(engine, bridgeEpoch)
        return mutable
    }

    /**
     * Builds the manifest for seal-style top-level fields, with the same filter seal applies.
     */
    fun semanticManifestForTesting(frame: JSONObject, protectedFields: Map<String, Encoding>): String {
        val paths = protectedFields
            .filter { (key, _) -> frame.has(key) && !frame.isNull(key) }
            .map { (key, encoding) -> listOf<Any>(key) to encoding }
        return frameManifest(frame, paths)
    }

    /**
     * Builds the manifest for the paths openInbound would derive from inboundRules for this frame.
     */
    fun inboundSemanticManifestForTesting(frame: JSONObject): String {
        val paths = inboundRules
            .filter { it.type == frame.optString("type") && (it.kind == null || it.kind == frame.optString("kind")) }
            .flatMap { rule -> expandPaths(frame, rule.path).map { it to rule.encoding } }
        return frameManifest(frame, paths)
    }

    /**
     * Copies the frame, removes the proof, puts an object keyed by PROTECTED_MARKER holding the
     * encoding and path at each protected path, and canonicalizes the result. A pi_event payload
     * becomes a marker with encoding "json" and path ["payload"], so the manifest never carries
     * field contents.
     */
    private fun frameManifest(original: JSONObject, protectedPaths: List<Pair<List<Any>, Encoding>>): String {
        val template = JSONObject(original.toString())
        template.remove("e2eFrameProof")
        protectedPaths.forEach { (path, encoding) ->
            replace(template, path, JSONObject().put(PROTECTED_MARKER, JSONObject()
                .put("encoding", encoding.name.lowercase(Locale.ROOT))
                .put("path", JSONArray(path))))
        }
        return canonicalJson(template)
    }

    /**
     * Builds a fixed-order array: label, version, frame id, sender device, sequence, session, key
     * revision, peer revision, type, kind (null when absent), path, identity pairs and manifest.
     * JSONObject.get throws JSONException if any required header is missing.
     */
    private fun fieldAad(
        frame: JSONObject,
        path: List<Any>,
        sessionId: String,
        keyRevision: Int,
        manifest: String,
    ): String {
        val identities = JSONArray()
        identityFields.forEach { field ->
            if (frame.opt(field) is String) identities.put(JSONArray().put(field).put(frame.getString(field)))
        }
        // canonicalJson prints Int and Long alike, so a sequence of 7 stored as a Long by seal and
        // parsed back as an Int gives the same text.
        return canonicalJson(JSONArray()
            .put("quanemex-e2e-aad")
            .put(2)
            .put(frame.get("e2eFrameId"))
            .put(frame.get("e2eSenderDeviceId"))
            .put(frame.get("e2eSequence"))
            .put(sessionId)
            .put(keyRevision)
            .put(frame.get("e2ePeerRevision"))
            .put(frame.get("type"))
            .put(if (frame.has("kind")) frame.get("kind") else JSONObject.NULL)
            .put(JSONArray(path))
            .put(identities)
            .put(manifest))
    }

    /**
     * For cc_snapshot the first entry whose sessionId matches supplies the revision; no sessions
     * array or no match gives 0, which openInbound rejects.
     */
    private fun keyRevision(frame: JSONObject, sessionId: String): Int {
        if (frame.optString("type") != "cc_snapshot") return frame.optInt("e2eKeyRevision", 0)
        val sessions = frame.optJSONArray("sessions") ?: return 0
        for (index in 0 until sessions.length()) {
            val item = sessions.optJSONObject(index) ?: continue
            if (item.optString("sessionId") == sessionId) return item.optInt("e2eKeyRevision", 0)
        }
        return 0
    }

    /**
     * A cc_snapshot carries an object mapping each session id to its own proof string, while other
     * types carry one string; a blank or missing proof gives null.
     */
    private fun frameProof(frame: JSONObject, sessionId: String): String? {
        if (frame.optString("type") != "cc_snapshot") {
            return frame.optString("e2eFrameProof").takeIf { it.isNotBlank() }
        }
        return frame.optJSONObject("e2eFrameProof")
            ?.optString(sessionId)
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * For cc_snapshot, ["sessions",2,"title"] resolves to sessions[2].sessionId; every other type,
     * cursor_snapshot included, uses the top-level sessionId.
     */
    private fun sessionIdForPath(frame: JSONObject, path: List<Any>): String? {
        if (frame.optString("type") == "cc_snapshot" && path.size >= 2 && path[0] == "sessions" && path[1] is Int) {
            return frame.optJSONArray("sessions")?.optJSONObject(path[1] as Int)?.optString("sessionId")?.takeIf { it.isNotBlank() }
        }
        return frame.optString("sessionId").takeIf { it.isNotBlank() }
    }

    /**
     * Depth-first walk that appends concrete keys and indexes; a String token must name a present,
     * non-null member, and a wrong container type or any other token type drops that branch.
     */
    private fun expandPaths(root: Any?, template: List<Any>): List<List<Any>> {
        fun walk(value: Any?, rest: List<Any>, concrete: List<Any>): List<List<Any>> {
            if (rest.isEmpty()) return listOf(concrete)
            return when (val token = rest.first()) {
                AnyIndex -> {
                    val array = value as? JSONArray ?: return emptyList()
                    (0 until array.length()).flatMap { index -> walk(array.opt(index), rest.drop(1), concrete + index) }
                }
                is String -> {
                    val obj = value as? JSONObject ?: return emptyList()
                    if (!obj.has(token) || obj.isNull(token)) return emptyList()
                    walk(obj.opt(token), rest.drop(1), concrete + token)
                }
                else -> emptyList()
            }
        }
        return walk(root, template, emptyList())
    }

    /**
     * Returns null as soon as a token does not fit its container, for example an Int token applied
     * to an object.
     */
    private fun read(root: Any?, path: List<Any>): Any? = path.fold(root) { current, token ->
        when {
            token is String && current is JSONObject -> current.opt(token)
            token is Int && current is JSONArray -> current.opt(token)
            else -> return null
        }
    }

    /**
     * Walks to the parent with get, which throws JSONException for a missing member, then writes
     * the last key. An object gains or overwrites that key, and an Int key sets that array index.
     */
    private fun replace(root: Any?, path: List<Any>, value: Any?) {
        val parent = path.dropLast(1).fold(root) { current, token ->
            when {
                token is String && current is JSONObject -> current.get(token)
                token is Int && current is JSONArray -> current.get(token)
                else -> throw E2EProtectedFrameException("Protected path is malformed.")
            }
        }
        val key = path.lastOrNull() ?: throw E2EProtectedFrameException("Protected path is empty.")
        val done = when {
            key is String && parent is JSONObject -> parent.put(key, value)
            key is Int && parent is JSONArray -> parent.put(key, value)
            else -> null
        }
        // done is null only when the last key's type does not fit the parent.
        if (done == null) throw E2EProtectedFrameException("Protected path is malformed.")
    }

    /**
     * Sorts object keys, adds no whitespace and allows only whole numbers, so
     * {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}; any value type not listed throws.
     */
    fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is String -> canonicalString(value)
        is Boolean -> if (value) "true" else "false"
        is Byte, is Short, is Int, is Long -> value.toString()
        is Float, is Double -> {
            val number = (value as Number).toDouble()
            // Rejects NaN, infinities and fractions, so 3.0 is written as 3 and 3.5 throws.
            if (!number.isFinite() || number % 1.0 != 0.0) throw E2EProtectedFrameException("Non-integral JSON number.")
            number.toLong().toString()
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            "${canonicalString(key)}:${canonicalJson(value.opt(key))}"
        }
        else -> throw E2EProtectedFrameException("Unsupported JSON value.")
    }

    fun canonicalString(value: String): String = buildString {
        append('"')
        var index = 0
        while (index < value.length) {
            when (val character = value[index]) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> when {
                    character.code < 0x20 -> { append("\\u00").append(HEX[character.code shr 4]).append(HEX[character.code and 0x0f]) }
                    Character.isHighSurrogate(character) -> {
                        val next = value.getOrNull(index + 1)
                        // A high surrogate must be followed by a low surrogate; a lone one throws
                        // instead of producing text the other side might encode differently.
                        if (next == null || !Character.isLowSurrogate(next)) {
                            throw E2EProtectedFrameException("Canonical string is malformed.")
                        }
                        append(character).append(next)
                        // Skips the low surrogate already appended; the shared increment below
                        // then moves past the pair.
                        index++
                    }
                    Character.isLowSurrogate(character) -> throw E2EProtectedFrameException("Canonical string is malformed.")
                    else -> append(character)
                }
            }
            index++
        }
        append('"')
    }

    /**
     * Added to fieldAad in this order and only when the value is a string, so a numeric requestId
     * is left out.
     */
    private val identityFields = listOf("termId", "requestId", "controlRequestId", "promptId", "itemId")
    /**
     * openInbound compares the decrypted proof with this text.
     */
    private const val PROOF_PLAINTEXT = "quanemex-e2e-frame-proof:v2"
    /**
     * The backslash keeps the dollar sign literal instead of starting a Kotlin string template.
     */
    private const val PROTECTED_MARKER = "\$quanemexE2EProtected"
    private const val HEX = "0123456789abcdef"

    /**
     * type must equal the frame type, a null kind matches every kind, and path holds String keys
     * or AnyIndex.
     */
    private data class Rule(
        val type: String,
        val kind: String?,
        val path: List<Any>,
        val encoding: Encoding,
    )

    /**
     * Rules accumulate, so one type can protect several paths, and a rule whose path matches
     * nothing adds no path. A frame type missing here passes through openInbound unchanged unless
     * its kind is mandatory.
     */
    private val inboundRules = listOf(
        Rule("opencode_result", null, listOf("payload"), Encoding.JSON),
        Rule("antigravity_result", null, listOf("payload"), Encoding.JSON),
        Rule("dsh_result", null, listOf("payload"), Encoding.JSON),
        Rule("dsh_event", null, listOf("payload"), Encoding.JSON),
        Rule("pi_result", null, listOf("payload"), Encoding.JSON),
        Rule("pi_event", null, listOf("payload"), Encoding.JSON),
        Rule("kimi_result", null, listOf("payload"), Encoding.JSON),
        Rule("opencode_event", null, listOf("payload"), Encoding.JSON),
        Rule("antigravity_event", null, listOf("payload"), Encoding.JSON),
        Rule("kimi_event", null, listOf("payload"), Encoding.JSON),
        Rule("cc_file_result", null, listOf("path"), Encoding.TEXT),
        Rule("cc_file_result", null, listOf("resolvedPath"), Encoding.TEXT),
        Rule("cc_file_result", null, listOf("name"), Encoding.TEXT),
        Rule("cc_file_result", null, listOf("sourceFingerprint"), Encoding.TEXT),
        Rule("cc_file_result", null, listOf("entries"), Encoding.JSON),
        Rule("cc_file_stream_begin", null, listOf("name"), Encoding.TEXT),
        Rule("cc_file_stream_chunk", null, listOf("contentBase64"), Encoding.TEXT),
        Rule("cursor_snapshot", null, listOf("sessions", AnyIndex, "cwd"), Encoding.TEXT),
        Rule("cursor_snapshot", null, listOf("sessions", AnyIndex, "title"), Encoding.TEXT),
        Rule("cursor_snapshot", null, listOf("sessions", AnyIndex, "summary"), Encoding.TEXT),
        Rule("cursor_event", null, listOf("payload"), Encoding.JSON),
        Rule("cursor_file_result", null, listOf("preview"), Encoding.JSON),
        Rule("cursor_file_stream_chunk", null, listOf("contentBase64"), Encoding.TEXT),
        Rule("cursor_file_stream_begin", null, listOf("name"), Encoding.TEXT),
        Rule("cursor_file_stream_error", null, listOf("error"), Encoding.TEXT),
        Rule("cursor_scm_result", null, listOf("result"), Encoding.JSON),
        Rule("cursor_config_result", null, listOf("result"), Encoding.JSON),
        Rule("cursor_close_result", null, listOf("result"), Encoding.JSON),
        Rule("cc_snapshot", null, listOf("sessions", AnyIndex, "projectPath"), Encoding.TEXT),
        Rule("cc_snapshot", null, listOf("sessions", AnyIndex, "projectId"), Encoding.TEXT),
        Rule("cc_snapshot", null, listOf("sessions", AnyIndex, "projectRoot"), Encoding.TEXT),
        Rule("cc_snapshot", null, listOf("sessions", AnyIndex, "cwd"), Encoding.TEXT),
        Rule("cc_snapshot", null, listOf("sessions", AnyIndex, "title"), Encoding.TEXT),
        Rule("cc_snapshot", null, listOf("sessions", AnyIndex, "summary"), Encoding.TEXT),
        Rule("cc_snapshot", null, listOf("sessions", AnyIndex, "recentMessages", AnyIndex, "text"), Encoding.TEXT),
        Rule("cc_transcript_result", null, listOf("entries", AnyIndex, "text"), Encoding.TEXT),
        Rule("cc_transcript_result", null, listOf("entries", AnyIndex, "name"), Encoding.TEXT),
        Rule("cc_transcript_result", null, listOf("entries", AnyIndex, "inputJson"), Encoding.TEXT),
        Rule("cc_transcript_result", null, listOf("entries", AnyIndex, "commandActions"), Encoding.JSON),
        Rule("cc_transcript_result", null, listOf("entries", AnyIndex, "fileChanges"), Encoding.JSON),
        Rule("cc_transcript_result", null, listOf("entries", AnyIndex, "media"), Encoding.JSON),
        Rule("cc_transcript_result", null, listOf("entries", AnyIndex, "codexSubagent"), Encoding.JSON),
        Rule("cc_transcript_result", null, listOf("entries", AnyIndex, "questionReplies"), Encoding.JSON),
        Rule("cc_event", "codex_question_replies", listOf("payload", "items", AnyIndex, "questionReplies"), Encoding.JSON),
        Rule("cc_event", "transcript_append", listOf("payload", "entries", AnyIndex, "text"), Encoding.TEXT),
        Rule("cc_event", "transcript_append", listOf("payload", "entries", AnyIndex, "name"), Encoding.TEXT),
        Rule("cc_event", "transcript_append", listOf("payload", "entries", AnyIndex, "inputJson"), Encoding.TEXT),
        Rule("cc_event", "transcript_append", listOf("payload", "entries", AnyIndex, "commandActions"), Encoding.JSON),
        Rule("cc_event", "transcript_append", listOf("payload", "entries", AnyIndex, "fileChanges"), Encoding.JSON),
        Rule("cc_event", "transcript_append", listOf("payload", "entries", AnyIndex, "media"), Encoding.JSON),
        Rule("cc_event", "transcript_append", listOf("payload", "entries", AnyIndex, "codexSubagent"), Encoding.JSON),
        Rule("cc_event", "codex_subagent_activity", listOf("payload", "agentPath"), Encoding.TEXT),
        Rule("cc_event", "codex_observation", listOf("payload", "workDisplay"), Encoding.JSON),
        Rule("cc_transcript_result", null, listOf("observation", "workDisplay"), Encoding.JSON),
        Rule("cc_event", "codex_snapshot", listOf("payload", "entities", AnyIndex, "publicFields"), Encoding.JSON),
        Rule("cc_event", "codex_snapshot", listOf("payload", "unresolvedRequests", AnyIndex, "questions"), Encoding.JSON),
        Rule("cc_event", "codex_snapshot", listOf("payload", "resourceRefs", AnyIndex, "path"), Encoding.TEXT),
        Rule("cc_event", "codex_delta", listOf("payload", "upserts", AnyIndex, "publicFields"), Encoding.JSON),
        Rule("cc_event", "codex_request", listOf("payload", "questions"), Encoding.JSON),
        Rule("cc_event", "codex_resource_ref", listOf("payload", "path"), Encoding.TEXT),
        Rule("cc_event", "reasoning_summary", listOf("payload", "text"), Encoding.TEXT),
        Rule("cc_event", "stream_text_delta", listOf("payload", "text"), Encoding.TEXT),
        Rule("cc_event", "stream_text_delta", listOf("payload", "delta"), Encoding.TEXT),
        Rule("cc_event", "stream_thinking_delta", listOf("payload", "text"), Encoding.TEXT),
        Rule("cc_event", "stream_thinking_delta", listOf("payload", "delta"), Encoding.TEXT),
        Rule("cc_event", "assistant", listOf("payload", "text"), Encoding.TEXT),
        Rule("cc_event", "user", listOf("payload", "text"), Encoding.TEXT),
        Rule("cc_event", "tool_use", listOf("payload", "name"), Encoding.TEXT),
        Rule("cc_event", "tool_use", listOf("payload", "input"), Encoding.JSON),
        Rule("cc_event", "tool_use", listOf("payload", "commandActions"), Encoding.JSON),
        Rule("cc_event", "tool_result", listOf("payload", "content"), Encoding.JSON),
        Rule("cc_event", "result_error", listOf("payload", "errors"), Encoding.JSON),
        Rule("cc_event", "file_change", listOf("payload", "changes"), Encoding.JSON),
        Rule("cc_event", "queue_status", listOf("payload", "items", AnyIndex, "text"), Encoding.TEXT),
        Rule("cc_event", "activity_status", listOf("payload", "summary"), Encoding.TEXT),
        Rule("cc_event", "subagent_roster", listOf("payload", "agents"), Encoding.JSON),
        Rule("cc_event", "system_init", listOf("payload", "cwd"), Encoding.TEXT),
        Rule("cc_event", "system_init", listOf("payload", "tools"), Encoding.JSON),
        Rule("cc_event", "system_init", listOf("payload", "slash_commands"), Encoding.JSON),
        Rule("cc_event", "watch_failed", listOf("payload", "error"), Encoding.TEXT),
        Rule("cc_event", "control_receipt", listOf("payload", "error"), Encoding.TEXT),
        Rule("cc_event", "create_turn_receipt", listOf("payload", "error"), Encoding.TEXT),
        Rule("cc_control_request", null, listOf("toolName"), Encoding.TEXT),
        Rule("cc_control_request", null, listOf("input"), Encoding.JSON),
        Rule("cc_term_hello", null, listOf("cwd"), Encoding.TEXT),
        Rule("cc_term_hello", null, listOf("title"), Encoding.TEXT),
        Rule("cc_term_output", null, listOf("data"), Encoding.TEXT),
        Rule("cc_term_prompt", null, listOf("title"), Encoding.TEXT),
        Rule("cc_term_prompt", null, listOf("detail"), Encoding.TEXT),
        Rule("cc_term_prompt", null, listOf("options", AnyIndex, "label"), Encoding.TEXT),
        Rule("cc_term_prompt", null, listOf("options", AnyIndex, "description"), Encoding.TEXT),
        Rule("cc_completion", null, listOf("result"), Encoding.JSON),
        Rule("cc_control_cancel", null, listOf("intent"), Encoding.TEXT),
        Rule("codex_settings_result", null, listOf("result"), Encoding.TEXT),
        Rule("cc_event", "codex_settings", listOf("payload", "settingsJson"), Encoding.TEXT),
        Rule("codex_goal_result", null, listOf("result"), Encoding.TEXT),
        Rule("cc_event", "codex_goal", listOf("payload", "goalJson"), Encoding.TEXT),
        Rule("codex_patch_action_result", null, listOf("paths"), Encoding.JSON),
        Rule("codex_patch_action_result", null, listOf("error"), Encoding.TEXT),
        Rule("cc_event", "e2e_sequence_required", listOf("payload", "minimumNextSequence"), Encoding.JSON),
    )
}
