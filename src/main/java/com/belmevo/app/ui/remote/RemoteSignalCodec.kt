/*
 * Converts signaling messages between JSON text and RemoteSignal values, enforcing the same rules
 * in both directions. Decoding first caps the raw size, then parses it and checks an optional
 * protocol version. It then builds a signal from the "type" field, runs validate, and finally
 * applies a size limit chosen for that signal's type. Encoding runs validate first, writes a fixed
 * version 1.0 header and the type's fields, then applies the same per-type size limit to the
 * canonical text. Unknown types decode to Ignored, but Ignored cannot be encoded.
 */
package com.belmevo.app.ui.remote

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Canonical signal codec. Decoding returns a signal only after all
 * cross-field validation; any malformed input throws a wire error.
 */
object RemoteSignalCodec {
    /**
     * Size cap for every message type other than descriptions and candidates, as chosen by
     * wireLimit.
     */
    const val MAXIMUM_CONTROL_BYTES = 64 * 1024
    /**
     * Largest allowed candidate string; wireLimit adds 512 bytes on top of it for the surrounding
     * JSON.
     */
    const val MAXIMUM_CANDIDATE_BYTES = 16 * 1024
    /**
     * Largest allowed SDP body; the raw pre-parse cap and the description wire limit are both
     * derived from it.
     */
    const val MAXIMUM_DESCRIPTION_BYTES = 1024 * 1024
    /**
     * 2^53 - 1 = 9007199254740991, the largest integer a double holds exactly; inputEpoch must
     * stay within 0..this so it survives JSON number handling.
     */
    const val MAXIMUM_SAFE_INTEGER = (1L shl 53) - 1

    /**
     * Returns a signal only if parsing, validation and the per-type size check all pass; any
     * failure raises rather than returning a partial value.
     */
    fun decode(raw: String): RemoteSignal {
        // A coarse cap applied before parsing, so oversized text is never parsed: 1048576 + 1024 =
        // 1049600 bytes. It is looser than every per-type limit, and the exact limit is applied at
        // the end once the type is known.
        RemoteWireJson.bounded(RemoteWireJson.bytes(raw) <= MAXIMUM_DESCRIPTION_BYTES + 1024)
        val root = RemoteWireJson.parse(raw)
        // The version block is optional: absent or JSON null is accepted as-is.
        val protocolVersion = root.get("protocolVersion")
        if (protocolVersion != null && !protocolVersion.isJsonNull) {
            // When the version is present it must be an object whose major is exactly 1.
            RemoteWireJson.requireWire(protocolVersion.isJsonObject)
            if (RemoteWireJson.number(protocolVersion.asJsonObject, "major") != 1L) {
                throw RemoteWireException("unsupported_protocol_major")
            }
            // The minor value is read only so that a missing or non-numeric minor fails decoding;
            // its value is otherwise ignored.
            RemoteWireJson.number(protocolVersion.asJsonObject, "minor")
        }

        // Any unrecognised type yields Ignored instead of failing. Ignored passes validate and is
        // held to the 64 KiB control limit.
        val signal = when (RemoteWireJson.text(root, "type")) {
            "description" -> RemoteSignal.Description(
                descriptionType = RemoteWireJson.text(root, "descriptionType"),
                sdp = RemoteWireJson.text(root, "sdp")
            )
            "candidate" -> RemoteSignal.Candidate(
                candidate = RemoteWireJson.text(root, "candidate"),
                sdpMid = RemoteWireJson.optionalText(root, "sdpMid"),
                sdpMLineIndex = RemoteWireJson.optionalNumber(root, "sdpMLineIndex")?.let {
                    // The range is checked on the Long before toInt, so a value such as 4294967296
                    // is rejected instead of wrapping to a small Int.
                    RemoteWireJson.requireWire(it in 0..65535)
                    it.toInt()
                }
            )
            "iceServers" -> RemoteSignal.IceServers(
                RemoteWireJson.array(root, "iceServers").map { item ->
                    RemoteWireJson.requireWire(item.isJsonObject)
                    // Each array element must be an object; a bare string or number in iceServers
                    // fails decoding.
                    val server = item.asJsonObject
                    // Each entry in urls must be a string. URL schemes, counts and credential
                    // sizes are checked later, in validate.
                    RemoteIceServer(
                        urls = RemoteWireJson.array(server, "urls").map { RemoteWireJson.string(it) },
                        username = RemoteWireJson.optionalText(server, "username"),
                        credential = RemoteWireJson.optionalText(server, "credential")
                    )
                }
            )
            "path" -> RemoteSignal.Path(
                path = RemoteWireJson.text(root, "path"),
                region = RemoteWireJson.optionalText(root, "region")
            )
            "controlReady" -> RemoteSignal.ControlReady(
                inputEpoch = RemoteWireJson.optionalNumber(root, "inputEpoch") ?: 0
            )
            "close" -> RemoteSignal.Close(RemoteWireJson.text(root, "reason"))
            "restartRequest" -> RemoteSignal.RestartRequest(RemoteWireJson.optionalText(root, "reason"))
            "controlReadyRequest" -> RemoteSignal.ControlReadyRequest
            "roomReady" -> RemoteSignal.RoomReady
            "join" -> RemoteSignal.Join(
                sessionId = RemoteWireJson.text(root, "sessionId"),
                generation = RemoteWireJson.text(root, "generation"),
                hostId = RemoteWireJson.optionalText(root, "hostId")
            )
            "leave" -> RemoteSignal.Leave(RemoteWireJson.text(root, "sessionId"))
            "session_offered" -> RemoteSignal.SessionOffered(
                sessionId = RemoteWireJson.text(root, "sessionId"),
                hostId = RemoteWireJson.text(root, "hostId")
            )
            "natPunch" -> RemoteSignal.NatPunch(decodeNat(RemoteWireJson.obj(root, "natPunch")))
            else -> RemoteSignal.Ignored
        }
        // The same validate used by encode, so any signal decode returns could also be encoded.
        validate(signal)
        // The per-type limit is applied after decoding because the type is unknown before parsing.
        // For example, a candidate message may total at most 16384 + 512 = 16896 bytes.
        RemoteWireJson.bounded(RemoteWireJson.bytes(raw) <= wireLimit(signal))
        return signal
    }

    /**
     * The signal is validated before any JSON is built, so invalid values fail early instead of
     * producing text.
     */
    fun encode(signal: RemoteSignal): String {
        validate(signal)
        val root = JsonObject()
        // Outgoing messages always carry version 1.0, which matches the major == 1 check in
        // decode.
        val version = JsonObject().apply {
            addProperty("major", 1)
            addProperty("minor", 0)
        }
        root.add("protocolVersion", version)
        when (signal) {
            is RemoteSignal.Description -> {
                root.addProperty("type", "description")
                root.addProperty("descriptionType", signal.descriptionType)
                root.addProperty("sdp", signal.sdp)
            }
            is RemoteSignal.Candidate -> {
                root.addProperty("type", "candidate")
                root.addProperty("candidate", signal.candidate)
                encodeOptional(root, "sdpMid", signal.sdpMid)
                // sdpMLineIndex is omitted when null, and decode's optionalNumber reads that back
                // as null.
                signal.sdpMLineIndex?.let { root.addProperty("sdpMLineIndex", it) }
            }
            is RemoteSignal.IceServers -> {
                root.addProperty("type", "iceServers")
                root.add("iceServers", JsonArray().apply {
                    signal.servers.forEach { server ->
                        add(JsonObject().apply {
                            // URLs are written in list order; validate has already confirmed there
                            // are 1 to 8 of them.
                            add("urls", JsonArray().apply { server.urls.forEach { add(it) } })
                            server.username?.let { addProperty("username", it) }
                            server.credential?.let { addProperty("credential", it) }
                        })
                    }
                })
            }
            is RemoteSignal.Path -> {
                root.addProperty("type", "path")
                root.addProperty("path", signal.path)
                encodeOptional(root, "region", signal.region)
            }
            is RemoteSignal.ControlReady -> {
                root.addProperty("type", "controlReady")
                root.addProperty("inputEpoch", signal.inputEpoch)
            }
            is RemoteSignal.Close -> {
                root.addProperty("type", "close")
                root.addProperty("reason", signal.reason)
            }
            is RemoteSignal.RestartRequest -> {
                root.addProperty("type", "restartRequest")
                encodeOptional(root, "reason", signal.reason)
            }
            RemoteSignal.ControlReadyRequest -> root.addProperty("type", "controlReadyRequest")
            RemoteSignal.RoomReady -> root.addProperty("type", "roomReady")
            is RemoteSignal.Join -> {
                root.addProperty("type", "join")
                root.addProperty("sessionId", signal.sessionId)
                root.addProperty("generation", signal.generation)
                encodeOptional(root, "hostId", signal.hostId)
            }
            is RemoteSignal.Leave -> {
                root.addProperty("type", "leave")
                root.addProperty("sessionId", signal.sessionId)
            }
            is RemoteSignal.SessionOffered -> {
                root.addProperty("type", "session_offered")
                root.addProperty("sessionId", signal.sessionId)
                root.addProperty("hostId", signal.hostId)
            }
            is RemoteSignal.NatPunch -> {
                root.addProperty("type", "natPunch")
                root.add("natPunch", encodeNat(signal.payload))
            }
            // Ignored has no wire form, so encoding it is refused through invalid().
            RemoteSignal.Ignored -> RemoteWireJson.invalid()
        }
        // The size limit is measured on the canonical text that is actually returned, using the
        // same limit decode applies.
        return RemoteWireJson.canonical(root).toString().also {
            RemoteWireJson.bounded(RemoteWireJson.bytes(it) <= wireLimit(signal))
        }
    }

    /**
     * Descriptions and candidates get 512 bytes of headroom over their payload caps for the JSON
     * envelope; every other type shares the 64 KiB control limit.
     */
    private fun wireLimit(signal: RemoteSignal): Int = when (signal) {
        is RemoteSignal.Description -> MAXIMUM_DESCRIPTION_BYTES + 512
        is RemoteSignal.Candidate -> MAXIMUM_CANDIDATE_BYTES + 512
        else -> MAXIMUM_CONTROL_BYTES
    }

    /**
     * Holds all cross-field rules, and both decode and encode call it. Each failed rule is raised
     * through bounded or requireWire.
     */
    private fun validate(signal: RemoteSignal) {
        when (signal) {
            is RemoteSignal.Description -> {
                RemoteWireJson.bounded(RemoteWireJson.bytes(signal.sdp) <= MAXIMUM_DESCRIPTION_BYTES)
                // The SDP must be non-empty and the description type exactly "offer" or "answer";
                // the comparison is case-sensitive.
                RemoteWireJson.requireWire(
                    signal.descriptionType in listOf("offer", "answer") && signal.sdp.isNotEmpty()
                )
            }
            is RemoteSignal.Candidate -> {
                RemoteWireJson.bounded(RemoteWireJson.bytes(signal.candidate) <= MAXIMUM_CANDIDATE_BYTES)
                // sdpMid may be absent, but if present it must fit in 256 bytes; an empty sdpMid
                // is accepted here.
                RemoteWireJson.requireWire(
                    signal.candidate.isNotEmpty() &&
                        RemoteWireJson.bytes(signal.sdpMid.orEmpty()) <= 256 &&
                        (signal.sdpMLineIndex == null || signal.sdpMLineIndex in 0..65535)
                )
            }
            is RemoteSignal.IceServers -> RemoteWireJson.requireWire(
                signal.servers.size in 1..16 && signal.servers.all { server ->
                    server.urls.size in 1..8 && server.urls.all { url ->
                        listOf("stun:", "stuns:", "turn:", "turns:").any { url.startsWith(it) }
                    } && RemoteWireJson.bytes(server.username.orEmpty()) <= 512 &&
                        RemoteWireJson.bytes(server.credential.orEmpty()) <= 1024
                }
            )
            is RemoteSignal.Path -> RemoteWireJson.requireWire(
                signal.path in listOf("lan", "p2p", "relay", "tcpFallback") &&
                    RemoteWireJson.bytes(signal.region.orEmpty()) <= 64
            )
            is RemoteSignal.ControlReady -> RemoteWireJson.requireWire(
                signal.inputEpoch in 0..MAXIMUM_SAFE_INTEGER
            )
            is RemoteSignal.Close -> RemoteWireJson.requireWire(validateText(signal.reason, 64))
            is RemoteSignal.RestartRequest -> RemoteWireJson.requireWire(
                signal.reason == null || validateText(signal.reason, 64)
            )
            // These variants carry no fields, so there is nothing to check.
            RemoteSignal.ControlReadyRequest,
            RemoteSignal.RoomReady,
            RemoteSignal.Ignored -> Unit
            is RemoteSignal.Join -> RemoteWireJson.requireWire(
                validateText(signal.sessionId, 128) &&
                    validateText(signal.generation, 64) &&
                    (signal.hostId == null || validateText(signal.hostId, 128))
            )
            is RemoteSignal.Leave -> RemoteWireJson.requireWire(validateText(signal.sessionId, 128))
            is RemoteSignal.SessionOffered -> RemoteWireJson.requireWire(
                validateText(signal.sessionId, 128) && validateText(signal.hostId, 128)
            )
            is RemoteSignal.NatPunch -> validateNat(signal.payload)
        }
    }

    /**
     * Checks the NAT punch payload; profile.step is not range-checked here.
     */
    private fun validateNat(value: RemoteNatPunch) {
        val profile = value.profile
        // Ports must be 1..65535. There are at most 8 mapped ports and 16 extra ports, and the
        // token must be exactly 32 hex characters.
        RemoteWireJson.requireWire(
            validateText(value.generation, 128) &&
                RemoteWireJson.bytes(profile.mappedAddress) <= 64 &&
                profile.kind in listOf("cone", "linearSymmetric", "randomSymmetric", "unknown") &&
                profile.mappedPorts.size <= 8 &&
                profile.mappedPorts.all { it in 1..65535 } &&
                profile.localPort in 1..65535 &&
                value.extraMappedPorts.size <= 16 &&
                value.extraMappedPorts.all { it in 1..65535 } &&
                value.token.matches(Regex("[0-9a-fA-F]{32}"))
        )
        // Observed host and port must be present together or absent together.
        RemoteWireJson.requireWire(
            (value.observedHost == null && value.observedPort == null) ||
                (value.observedHost != null && validateText(value.observedHost, 64) &&
                    value.observedPort != null && value.observedPort in 1..65535)
        )
    }

    /**
     * Rejects empty strings and anything whose byte count from RemoteWireJson.bytes exceeds the
     * limit. For example, "" fails even with a limit of 64.
     */
    private fun validateText(value: String, maximumBytes: Int): Boolean =
        value.isNotEmpty() && RemoteWireJson.bytes(value) <= maximumBytes

    /**
     * Reads the nested "natPunch" object. kind, mappedAddress, localPort, token and generation are
     * required, and their ranges are checked afterwards by validateNat.
     */
    private fun decodeNat(root: JsonObject): RemoteNatPunch {
        // The profile object is required; a missing profile fails decoding.
        val profile = RemoteWireJson.obj(root, "profile")
        return RemoteNatPunch(
            generation = RemoteWireJson.text(root, "generation"),
            profile = RemoteNatProfile(
                kind = RemoteWireJson.text(profile, "kind"),
                mappedAddress = RemoteWireJson.text(profile, "mappedAddress"),
                mappedPorts = RemoteWireJson.array(profile, "mappedPorts").map { decodePort(it) },
                localPort = decodePort(profile.get("localPort") ?: RemoteWireJson.invalid()),
                step = RemoteWireJson.optionalNumber(profile, "step")
            ),
            extraMappedPorts = RemoteWireJson.array(root, "extraMappedPorts").map { decodePort(it) },
            token = RemoteWireJson.text(root, "token"),
            observedHost = RemoteWireJson.optionalText(root, "observedHost"),
            observedPort = root.get("observedPort")?.takeIf { !it.isJsonNull }?.let(::decodePort)
        )
    }

    /**
     * Every port field goes through this helper. A value of 0 or 65536 is rejected, and the range
     * is checked before the conversion to Int.
     */
    private fun decodePort(value: JsonElement): Int {
        val port = RemoteWireJson.integer(value)
        RemoteWireJson.requireWire(port in 1..65535)
        return port.toInt()
    }

    /**
     * Mirrors decodeNat. Null optional fields are omitted rather than written as JSON null, so a
     * decode of the output sees them as absent.
     */
    private fun encodeNat(value: RemoteNatPunch): JsonObject = JsonObject().apply {
        addProperty("generation", value.generation)
        addProperty("token", value.token)
        add("extraMappedPorts", JsonArray().apply { value.extraMappedPorts.forEach { add(it) } })
        value.observedHost?.let { addProperty("observedHost", it) }
        value.observedPort?.let { addProperty("observedPort", it) }
        add("profile", JsonObject().apply {
            addProperty("kind", value.profile.kind)
            addProperty("mappedAddress", value.profile.mappedAddress)
            addProperty("localPort", value.profile.localPort)
            value.profile.step?.let { addProperty("step", it) }
            add("mappedPorts", JsonArray().apply { value.profile.mappedPorts.forEach { add(it) } })
        })
    }

    /**
     * Omits the property entirely when the value is null; decode's optional readers treat absence
     * and null alike.
     */
    private fun encodeOptional(root: JsonObject, name: String, value: String?) {
        value?.let { root.addProperty(name, it) }
    }
}
