/*
 * Builds the JSON payloads for remote pointer, keyboard, text and state-release events, and
 * converts RemoteInputEvent values to and from wire strings. The byte builders start from the
 * shared event header, fill it with org.json and return UTF-8 bytes. encode and decode go through
 * Gson and RemoteWireJson instead, validating the event before writing and after reading. Both
 * directions cap the payload at MAXIMUM_BYTES, and decode checks each field's JSON type and range
 * before building the event. decodeControlReady reads the epoch from a host control.ready message.
 */
package com.belmevo.app.ui.remote

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/// Encodes and decodes remote input events and host control messages.
object RemoteInputCodec {
    /**
     * Byte cap on an event string, measured by RemoteWireJson.bytes; encode applies it to the
     * finished string and decode applies it to the raw input.
     */
    const val MAXIMUM_BYTES = 65_536
    /**
     * Position fields are written only when known, while both normalized coordinates are always
     * sent; for example, x = null and y = 120.0 yields positionY alone.
     */
    fun pointerAbsolute(
        sequence: Long,
        generation: String,
        epoch: Long,
        x: Double?,
        y: Double?,
        normalizedX: Double,
        normalizedY: Double,
    ): ByteArray = event("pointer.absolute", sequence, generation, epoch)
        .apply { x?.let { put("positionX", it) }; y?.let { put("positionY", it) } }
        .put("normalizedX", normalizedX)
        .put("normalizedY", normalizedY)
        .toString().toByteArray(Charsets.UTF_8)

    /**
     * Always reports the left button; isDown tells press from release, and the position fields
     * follow the same optional rule as pointerAbsolute.
     */
    fun button(
        sequence: Long,
        generation: String,
        epoch: Long,
        isDown: Boolean,
        x: Double?,
        y: Double?,
        normalizedX: Double,
        normalizedY: Double,
    ): ByteArray = event("pointer.button", sequence, generation, epoch)
        .put("button", "left").put("isDown", isDown)
        .apply { x?.let { put("positionX", it) }; y?.let { put("positionY", it) } }
        .put("normalizedX", normalizedX).put("normalizedY", normalizedY)
        .toString().toByteArray(Charsets.UTF_8)

    fun scroll(sequence: Long, generation: String, epoch: Long, dx: Double, dy: Double): ByteArray =
        event("pointer.scroll", sequence, generation, epoch).put("deltaX", dx).put("deltaY", dy)
            .toString().toByteArray(Charsets.UTF_8)

    fun key(sequence: Long, generation: String, epoch: Long, keyCode: Int, modifiers: Int, isDown: Boolean): ByteArray =
        event("keyboard.key", sequence, generation, epoch)
            .put("keyCode", keyCode).put("modifiers", modifiers).put("isDown", isDown)
            .toString().toByteArray(Charsets.UTF_8)

    fun text(sequence: Long, generation: String, epoch: Long, value: String): ByteArray {
        // The limit counts UTF-8 bytes, not characters: 2,000 characters of three bytes each make
        // 6,000 bytes and fail even though there are fewer than 4,096 characters. require throws
        // IllegalArgumentException on failure.
        require(value.toByteArray(Charsets.UTF_8).size <= 4_096) { "remote text is too large" }
        return event("keyboard.text", sequence, generation, epoch).put("text", value)
            .toString().toByteArray(Charsets.UTF_8)
    }

    fun releasedState(sequence: Long, generation: String, epoch: Long): ByteArray =
        event("input.releasedState", sequence, generation, epoch)
            .toString().toByteArray(Charsets.UTF_8)

    /**
     * Unlike the other builders, this returns a validated RemoteInputEvent rather than bytes, with
     * the settings packed into the text field and isDown fixed to true.
     */
    fun privacySet(sequence: Long, generation: String, epoch: Long, settings: RemotePrivacySettings): RemoteInputEvent =
        RemoteInputEvent(
            kind = "security.privacy.set", sequence = sequence, generation = generation,
            inputEpoch = epoch, isDown = true,
            text = settings.encodedText(),
        ).also { it.validate() }

    /**
     * Any parse error becomes null through runCatching. optLong gives 0 for a missing or
     * non-numeric epoch, so the positive test rejects those too; kind control.ready with
     * inputEpoch 7 yields 7, and any other kind yields null.
     */
    fun decodeControlReady(data: ByteArray): Long? = runCatching {
        JSONObject(String(data, Charsets.UTF_8)).let {
            it.optLong("inputEpoch").takeIf { _ -> it.optString("kind") == "control.ready" && it.optLong("inputEpoch") > 0L }
        }
    }.getOrNull()

    /// Integers stay integers on the wire; only the coordinate and delta fields are written as decimals.
    fun encode(event: RemoteInputEvent): String {
        event.validate()
        val payload = JsonObject()

        // kind, sequence, modifiers and both arrays are always written because decode reads them
        // with non-optional readers; every other field below is omitted when null.
        payload.addProperty("kind", event.kind)
        payload.addProperty("sequence", event.sequence)
        payload.addProperty("modifiers", event.modifiers)

        val keysArray = JsonArray()
        event.pressedKeys.forEach { keysArray.add(it) }
        payload.add("pressedKeys", keysArray)

        val buttonsArray = JsonArray()
        event.pressedButtons.forEach { buttonsArray.add(it) }
        payload.add("pressedButtons", buttonsArray)
        
        // A null string field is skipped rather than written as JSON null.
        mapOf(
            "generation" to event.generation,
            "button" to event.button,
            "text" to event.text,
            "displayId" to event.displayId
        ).forEach { (k, v) -> v?.let { payload.addProperty(k, it) } }
        
        // Decimal fields are written from Double values so that decodeDecimal can read them back.
        mapOf(
            "deltaX" to event.deltaX,
            "deltaY" to event.deltaY,
            "positionX" to event.positionX,
            "positionY" to event.positionY,
            "motionX" to event.motionX,
            "motionY" to event.motionY,
            "normalizedX" to event.normalizedX,
            "normalizedY" to event.normalizedY
        ).forEach { (k, v) -> v?.let { payload.addProperty(k, it) } }
        
        event.inputEpoch?.let { payload.addProperty("inputEpoch", it) }
        event.keyCode?.let { payload.addProperty("keyCode", it) }
        event.frameMarkerToken?.let { payload.addProperty("frameMarkerToken", it) }
        event.isDown?.let { payload.addProperty("isDown", it) }
        event.orderSequence?.let { payload.addProperty("orderSequence", it) }
        event.clickCount?.let { payload.addProperty("clickCount", it) }
        
        // Clipboard metadata nests as its own object with all four fields, which decode requires
        // whenever the object is present.
        event.clipboard?.let {
            val clipDict = JsonObject()
            clipDict.addProperty("changeId", it.changeId)
            clipDict.addProperty("uniformType", it.uniformType)
            clipDict.addProperty("byteCount", it.byteCount)
            clipDict.addProperty("sha256", it.sha256)
            payload.add("clipboard", clipDict)
        }
        
        val rawString = payload.toString()
        // The size is measured on the final serialized string, so it includes the arrays and the
        // clipboard object; the result of the comparison goes to RemoteWireJson.bounded.
        RemoteWireJson.bounded(RemoteWireJson.bytes(rawString) <= MAXIMUM_BYTES)
        return rawString
    }

    fun decode(raw: String): RemoteInputEvent {
        // The size is checked on the raw text, ahead of parsing.
        RemoteWireJson.bounded(RemoteWireJson.bytes(raw) <= MAXIMUM_BYTES)
        val obj = RemoteWireJson.parse(raw)
        // Absent and JSON-null isDown both give null; any other value must be a JSON boolean, so
        // the string "true" fails requireWire.
        val parsedIsDown = obj.get("isDown")?.takeUnless { it.isJsonNull }?.let {
            RemoteWireJson.requireWire(it.isJsonPrimitive && it.asJsonPrimitive.isBoolean)
            it.asBoolean
        }
        val parsedClip = obj.get("clipboard")?.takeUnless { it.isJsonNull }?.let {
            RemoteWireJson.requireWire(it.isJsonObject)
            val clipDict = it.asJsonObject
            RemoteClipboardMetadata(
                changeId = RemoteWireJson.text(clipDict, "changeId"),
                uniformType = RemoteWireJson.text(clipDict, "uniformType"),
                byteCount = RemoteWireJson.number(clipDict, "byteCount"),
                sha256 = RemoteWireJson.text(clipDict, "sha256")
            )
        }
        
        // keyCode and modifiers go through decodeUint16, so 65,536 or -1 fails; modifiers is
        // required, while keyCode may be absent.
        return RemoteInputEvent(
            kind = RemoteWireJson.text(obj, "kind"),
            sequence = RemoteWireJson.number(obj, "sequence"),
            generation = RemoteWireJson.optionalText(obj, "generation"),
            inputEpoch = RemoteWireJson.optionalNumber(obj, "inputEpoch"),
            deltaX = decodeDecimal(obj, "deltaX"),
            deltaY = decodeDecimal(obj, "deltaY"),
            positionX = decodeDecimal(obj, "positionX"),
            positionY = decodeDecimal(obj, "positionY"),
            motionX = decodeDecimal(obj, "motionX"),
            motionY = decodeDecimal(obj, "motionY"),
            normalizedX = decodeDecimal(obj, "normalizedX"),
            normalizedY = decodeDecimal(obj, "normalizedY"),
            button = RemoteWireJson.optionalText(obj, "button"),
            isDown = parsedIsDown,
            pressedKeys = RemoteWireJson.array(obj, "pressedKeys").map { RemoteWireJson.string(it) },
            pressedButtons = RemoteWireJson.array(obj, "pressedButtons").map { RemoteWireJson.string(it) },
            keyCode = RemoteWireJson.optionalNumber(obj, "keyCode")?.let { decodeUint16(it) },
            text = RemoteWireJson.optionalText(obj, "text"),
            modifiers = decodeUint16(RemoteWireJson.number(obj, "modifiers")),
            displayId = RemoteWireJson.optionalText(obj, "displayId"),
            frameMarkerToken = RemoteWireJson.optionalNumber(obj, "frameMarkerToken"),
            clipboard = parsedClip,
            orderSequence = RemoteWireJson.optionalNumber(obj, "orderSequence"),
            clickCount = RemoteWireJson.optionalNumber(obj, "clickCount")?.let {
                // clickCount must be 1 or 2: the range 1 until 3 excludes 3, and 0 fails as well.
                RemoteWireJson.requireWire(it in 1L until 3L)
                it.toInt()
            }
        ).also { it.validate() }
    }

    /**
     * Absent or JSON-null keys give null; a present value must be a finite number. A literal such
     * as 1e400 parses to infinity and fails the abs check, and NaN fails because every comparison
     * with it is false.
     */
    private fun decodeDecimal(obj: JsonObject, key: String): Double? = obj.get(key)?.takeUnless { it.isJsonNull }?.let {
        RemoteWireJson.requireWire(it.isJsonPrimitive && it.asJsonPrimitive.isNumber)
        val value = it.asDouble
        RemoteWireJson.requireWire(abs(value) <= Double.MAX_VALUE)
        value
    }

    /**
     * Accepts 0 through 65,535; for example, 65,535 becomes the Int 65535 and 65,536 is rejected.
     */
    private fun decodeUint16(value: Long): Int {
        RemoteWireJson.requireWire(value in 0L until 65_536L)
        return value.toInt()
    }

    /**
     * Every byte builder starts from this header, which includes empty key and button arrays and
     * modifiers 0 so that decode finds its required fields.
     */
    private fun event(kind: String, sequence: Long, generation: String, epoch: Long): JSONObject = JSONObject()
        .put("kind", kind).put("sequence", sequence).put("generation", generation).put("inputEpoch", epoch)
        .put("pressedKeys", JSONArray()).put("pressedButtons", JSONArray()).put("modifiers", 0)
}
