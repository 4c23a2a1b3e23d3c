/*
 * Defines one flat record for every remote input message: pointer, keyboard, display, clipboard,
 * privacy and agent kinds. The kind string decides which optional fields matter. validate first
 * checks ranges that apply to any kind, then checks the fields each kind requires, reporting
 * failures through RemoteWireJson helpers.
 */
package com.belmevo.app.ui.remote

import kotlin.math.abs
import kotlin.text.Regex

/**
 * Most fields are nullable because each kind fills only its own subset, and validate decides which
 * combinations are accepted.
 */
data class RemoteInputEvent(
    val kind: String,
    val sequence: Long,
    val generation: String? = null,
    val inputEpoch: Long? = null,
    val deltaX: Double? = null,
    val deltaY: Double? = null,
    val positionX: Double? = null,
    val positionY: Double? = null,
    val motionX: Double? = null,
    val motionY: Double? = null,
    val normalizedX: Double? = null,
    val normalizedY: Double? = null,
    val button: String? = null,
    val isDown: Boolean? = null,
    val pressedKeys: List<String> = emptyList(),
    val pressedButtons: List<String> = emptyList(),
    val keyCode: Int? = null,
    val text: String? = null,
    val modifiers: Int = 0,
    val displayId: String? = null,
    val frameMarkerToken: Long? = null,
    val clipboard: RemoteClipboardMetadata? = null,
    val orderSequence: Long? = null,
    val clickCount: Int? = null,
) {
    /** Returns false for pointer moves, absolute pointer positions and scrolls; true for every other kind. */
    fun isReliable(): Boolean = kind !in setOf("pointer.move", "pointer.absolute", "pointer.scroll")

    /** Rejects events whose fields are out of wire range or don't fit their kind. */
    fun validate() {
        // modifiers and keyCode must fit 0..65535, so a keyCode of 70000 is rejected even for
        // kinds that never read it.
        RemoteWireJson.requireWire(sequence >= 0L && modifiers in 0..65_535 && (keyCode == null || keyCode in 0..65_535))
        // A frame marker token must fit the unsigned 32-bit range, 0 to 4294967295.
        RemoteWireJson.requireWire(frameMarkerToken == null || frameMarkerToken in 0L..UInt.MAX_VALUE.toLong())
        // NaN fails any comparison and infinity exceeds Double.MAX_VALUE, so this rejects every
        // non-finite coordinate.
        RemoteWireJson.requireWire(
            listOfNotNull(deltaX, deltaY, positionX, positionY, motionX, motionY, normalizedX, normalizedY).all { abs(it) <= Double.MAX_VALUE },
        )
        // Motion and normalized values come in pairs: motionX = 1.0 with motionY = null fails.
        RemoteWireJson.requireWire((motionX == null) == (motionY == null) && (normalizedX == null) == (normalizedY == null))
        // The bounds are inclusive, so 0.0 and 1.0 pass and 1.01 fails.
        RemoteWireJson.requireWire((normalizedX == null || normalizedX in 0.0..1.0) && (normalizedY == null || normalizedY in 0.0..1.0))
        RemoteWireJson.requireWire(RemoteWireJson.bytes(generation.orEmpty()) <= 64 && (inputEpoch == null || inputEpoch in 0L..9_007_199_254_740_991L))
        RemoteWireJson.requireWire(pressedKeys.size <= 32 && pressedButtons.size <= 8)
        // && binds tighter than ||, so a null orderSequence always passes, while orderSequence 5
        // needs a non-null inputEpoch; 0 fails.
        RemoteWireJson.requireWire(orderSequence == null || orderSequence in 1L..9_007_199_254_740_991L && inputEpoch != null)
        // A click count of 1 or 2 is allowed only on pointer.button; clickCount 2 on keyboard.key
        // fails.
        RemoteWireJson.requireWire(clickCount == null || clickCount in 1..2 && kind == "pointer.button")
        // Limits displayId to 256 by RemoteWireJson.bytes, tighter than the 65536 bound
        // display.select applies first.
        fun hasDisplay() = !displayId.isNullOrEmpty() && RemoteWireJson.bytes(displayId) <= 256
        // Any kind not listed here falls to invalid(). pointer.button needs both position fields
        // or neither, and normalized values only alongside a position.
        when (kind) {
            "input.releasedState" -> RemoteWireJson.requireWire(!generation.isNullOrEmpty())
            "pointer.move" -> RemoteWireJson.requireWire(deltaX != null && deltaY != null && normalizedX == null)
            "pointer.scroll" -> RemoteWireJson.requireWire(deltaX != null && deltaY != null)
            "pointer.absolute" -> RemoteWireJson.requireWire(positionX != null && positionY != null && motionX == null)
            "pointer.button" -> RemoteWireJson.requireWire(button != null && isDown != null && (positionX == null) == (positionY == null) && (positionX != null || normalizedX == null))
            "keyboard.key" -> RemoteWireJson.requireWire(keyCode != null && isDown != null)
            "keyboard.text" -> {
                RemoteWireJson.requireWire(!text.isNullOrEmpty())
                // Emptiness goes through requireWire but size through bounded, so text over 4096
                // takes a different failure path from empty text.
                RemoteWireJson.bounded(RemoteWireJson.bytes(text!!) <= 4096)
            }
            "display.select" -> {
                // A displayId of 300 passes this bounded check but then fails hasDisplay on the
                // next line.
                RemoteWireJson.bounded(RemoteWireJson.bytes(displayId.orEmpty()) <= 65_536)
                RemoteWireJson.requireWire(hasDisplay())
            }
            "display.presented" -> RemoteWireJson.requireWire(frameMarkerToken != null)
            "clipboard.metadata" -> {
                // A clipboard.metadata event without a clipboard payload goes straight to
                // invalid().
                val metadata = clipboard ?: RemoteWireJson.invalid()
                // changeId needs 1 to 128, uniformType 1 to 256, byteCount 0 to 16777216, and
                // sha256 exactly 64 hex digits in either case.
                RemoteWireJson.requireWire(
                    metadata.changeId.isNotEmpty() && RemoteWireJson.bytes(metadata.changeId) <= 128 &&
                        metadata.uniformType.isNotEmpty() && RemoteWireJson.bytes(metadata.uniformType) <= 256 &&
                        metadata.byteCount in 0L..16_777_216L &&
                        metadata.sha256.matches(Regex("[0-9a-fA-F]{64}")),
                )
            }
            "security.privacy.set" -> RemoteWireJson.requireWire(
                !generation.isNullOrEmpty() && isDown == true && RemotePrivacySettings.decode(text) != null &&
                    modifiers == 0 && pressedKeys.isEmpty() && pressedButtons.isEmpty() &&
                    listOf(deltaX, deltaY, positionX, positionY, motionX, motionY, normalizedX, normalizedY, button, keyCode, displayId, frameMarkerToken, clipboard)
                        .all { it == null },
            )
            "agent.bind" -> RemoteWireJson.requireWire(hasDisplay() && isDown == true && RemoteAgentRequestPolicy.validBind(text))
            "agent.resolve" -> RemoteWireJson.requireWire(hasDisplay() && RemoteAgentRequestPolicy.validResolve(text))
            "agent.observe" -> RemoteWireJson.requireWire(isDown != null)
            else -> RemoteWireJson.invalid()
        }
    }
}
