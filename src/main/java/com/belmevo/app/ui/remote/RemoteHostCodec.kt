/*
 * Decodes one raw JSON text from the remote host into a RemoteHostMessage. It picks the variant by
 * the "type" field. Each branch reads its fields through RemoteWireJson and passes range and
 * length checks to requireWire before building the result. The nested cursor, privacy and agent
 * objects go to private decoders, and each of those ends by calling the built value's validate.
 * The raw size check runs before parse, and a type the codec does not know goes to json.invalid().
 */
package com.belmevo.app.ui.remote

import com.google.gson.JsonObject

object RemoteHostCodec {
    fun decode(raw: String): RemoteHostMessage {
        val json = RemoteWireJson
        // The UTF-8 byte length of the whole text goes to bounded before parse runs, so the
        // 16384-byte limit is applied to the raw input, not to the parsed tree.
        json.bounded(json.bytes(raw) <= 16384)
        val value = json.parse(raw)
        // The "type" value picks the branch; any string not matched below falls through to
        // json.invalid().
        return when (json.text(value, "type")) {
            "controlReady" -> RemoteHostMessage.ControlReady(validEpoch(json, value))
            "controlUnavailable" -> {
                val epoch = validEpoch(json, value)
                val reason = json.text(value, "reason")
                // The reason must be non-empty and at most 64 bytes, not 64 characters, so
                // multibyte text reaches the limit sooner.
                json.requireWire(reason.isNotEmpty() && json.bytes(reason) <= 64)
                RemoteHostMessage.ControlUnavailable(epoch, reason)
            }
            "displayList" -> {
                // activeId is checked here, and the later check at the end of this branch makes
                // sure it names one of the listed displays.
                val activeId = validDisplayId(json, json.text(value, "activeId"))
                val displays = json.array(value, "displays").map { element ->
                    json.requireWire(element.isJsonObject)
                    val object2 = element.asJsonObject
                    val width = json.number(object2, "pixelWidth")
                    val height = json.number(object2, "pixelHeight")
                    // Pixel sizes arrive as Long and must be in 1..16384 before toInt, so the
                    // conversion cannot overflow.
                    json.requireWire(width in 1..16384L && height in 1..16384L)
                    // Frame width and height must be strictly positive, while frameX and frameY
                    // may take any decimal, including negative values.
                    RemoteDisplayInfo(
                        id = validDisplayId(json, json.text(object2, "id")),
                        frameX = json.decimal(object2, "frameX"),
                        frameY = json.decimal(object2, "frameY"),
                        frameWidth = json.decimal(object2, "frameWidth"),
                        frameHeight = json.decimal(object2, "frameHeight"),
                        pixelWidth = width.toInt(),
                        pixelHeight = height.toInt(),
                        isMain = json.boolean(object2, "isMain"),
                    ).also { display -> json.requireWire(display.frameWidth > 0.0 && display.frameHeight > 0.0) }
                }
                // The list needs 1 to 16 entries and must contain activeId; for example, activeId
                // "B" with only display "A" fails.
                json.requireWire(displays.size in 1..16 && displays.any { it.id == activeId })
                RemoteHostMessage.DisplayList(displays, activeId)
            }
            "displayActive" -> {
                val displayId = validDisplayId(json, json.text(value, "displayId"))
                val marker = json.optionalNumber(value, "frameMarkerToken")
                // When present, the marker must fit an unsigned 32-bit value, 0..4294967295; when
                // absent it stays null.
                if (marker != null) json.requireWire(marker in 0..0xffff_ffffL)
                RemoteHostMessage.DisplayActive(displayId, marker)
            }
            "agentContext" -> {
                // An absent or null context is allowed; anything else must be an object.
                val context = value.get("context")?.takeUnless { it.isJsonNull }?.let { element ->
                    json.requireWire(element.isJsonObject)
                    decodeAgent(element.asJsonObject)
                }
                RemoteHostMessage.AgentContext(context)
            }
            "cursor" -> RemoteHostMessage.Cursor(decodeCursor(json.obj(value, "cursor")))
            "privacyState" -> RemoteHostMessage.PrivacyState(decodePrivacy(json.obj(value, "privacy")))
            else -> json.invalid()
        }
    }

    /**
     * This is the shared display id rule: non-empty and at most 64 bytes. The cursor's displayId
     * does not go through it.
     */
    private fun validDisplayId(json: RemoteWireJson, value: String): String {
        json.requireWire(value.isNotEmpty() && json.bytes(value) <= 64)
        return value
    }

    private fun validEpoch(json: RemoteWireJson, value: JsonObject): Long {
        val epoch = json.number(value, "inputEpoch")
        // The upper bound is 2^53−1, the largest integer a JSON double holds exactly.
        json.requireWire(epoch in 0..9_007_199_254_740_991L)
        return epoch
    }

    private fun decodeCursor(value: JsonObject): RemoteCursorState {
        val json = RemoteWireJson
        // The receipt is optional, and its sequence and epoch get no range check here.
        val receipt = value.get("inputReceipt")?.takeUnless { it.isJsonNull }?.let { element ->
            json.requireWire(element.isJsonObject)
            RemoteInputReceipt(
                sequence = json.number(element.asJsonObject, "sequence"),
                epoch = json.number(element.asJsonObject, "epoch"),
            )
        }
        // An absent or empty kind becomes "arrow" before validate runs on the built state.
        return RemoteCursorState(
            sequence = json.number(value, "sequence"),
            displayId = json.text(value, "displayId"),
            normalizedX = json.decimal(value, "normalizedX"),
            normalizedY = json.decimal(value, "normalizedY"),
            logicalWidth = json.decimal(value, "logicalWidth"),
            logicalHeight = json.decimal(value, "logicalHeight"),
            isVisible = json.boolean(value, "isVisible"),
            kind = json.optionalText(value, "kind")?.takeIf(String::isNotEmpty) ?: "arrow",
            inputReceipt = receipt,
        ).also(RemoteCursorState::validate)
    }

    private fun decodePrivacy(value: JsonObject): RemotePrivacyState {
        val json = RemoteWireJson
        val settings = RemotePrivacySettings.from(json.obj(value, "settings"))
        val screen = json.text(value, "screen")
        val covered = json.number(value, "coveredDisplays")
        // The limit of 16 covered displays matches the limit on list length in displayList.
        json.requireWire(covered in 0..16L)
        return RemotePrivacyState(
            settings = settings,
            screen = screen,
            coveredDisplays = covered.toInt(),
            muted = json.boolean(value, "muted"),
            reason = json.optionalText(value, "reason"),
            requestId = json.optionalNumber(value, "requestId"),
        ).also(RemotePrivacyState::validate)
    }

    private fun decodeAgent(value: JsonObject): RemoteAgentContext {
        val json = RemoteWireJson
        return RemoteAgentContext(
            engine = json.text(value, "engine"),
            sourceDeviceId = json.text(value, "sourceDeviceId"),
            displayId = json.text(value, "displayId"),
            surfaceId = json.text(value, "surfaceId"),
            sessionId = json.optionalText(value, "sessionId"),
            observationSequence = json.optionalNumber(value, "observationSequence"),
            resolutionId = json.optionalText(value, "resolutionId"),
            candidateEngines = value.get("candidateEngines")?.takeUnless { it.isJsonNull }?.let { element ->
                json.requireWire(element.isJsonArray)
                // Each array element is read through json::string, so a non-string entry is
                // handled there.
                element.asJsonArray.map(json::string)
            },
            canBindSession = json.optionalBoolean(value, "canBindSession"),
            resolutionFailure = json.optionalText(value, "resolutionFailure"),
        ).also(RemoteAgentContext::validate)
    }
}
