/*
 * Decoded frame: a JSON header and raw payload, whose toString returns a fixed redacted text.
 */
package com.belmevo.app.ui.remote.terminal

import com.google.gson.JsonObject

data class TerminalFrame(val header: JsonObject, val payload: ByteArray) {
    val type: String get() = header["type"].asString
    override fun toString(): String = "TerminalFrame(redacted)"
    override fun hashCode(): Int = 31 * header.hashCode() + payload.contentHashCode()
}
