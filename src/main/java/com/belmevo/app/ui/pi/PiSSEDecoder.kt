/*
 * Decodes a server-sent-events byte stream fed one byte at a time. Bytes collect into a line until
 * LF, a trailing CR is dropped, and the line is strictly UTF-8 decoded. Event and data fields
 * build the pending event, which a blank line emits and then resets. Pending line bytes plus data
 * bytes are capped at maximumBytes, and exceeding the cap throws
 * IllegalStateException("pi_stream_limit"). finish must be called at stream end to reject a
 * partial event.
 */
package com.belmevo.app.ui.pi

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

internal class PiSSEDecoder(private val maximumBytes: Int = 12 * 1024 * 1024 + 4096) {
    data class Event(val name: String, val data: String)

    private var line = ByteArrayOutputStream()
    private var event = "message"
    private var body = StringBuilder()
    private var hasData = false
    private var bodyBytes = 0

    /** Feed one body byte, returning an event once a blank line completes it. */
    @Throws(CharacterCodingException::class)
    fun feed(byte: Int): Event? {
        if (byte != 0x0A) {
            // Checked before writing, so with a maximum of 10 and 8 body bytes, a third line byte
            // throws.
            if (line.size() + bodyBytes >= maximumBytes) error("pi_stream_limit")
            line.write(byte)
            return null
        }
        val bytes = line.toByteArray(); line.reset()
        val end = if (bytes.lastOrNull() == '\r'.code.toByte()) bytes.size - 1 else bytes.size
        // Malformed UTF-8 throws CharacterCodingException instead of being replaced.
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes, 0, end))
            .toString()
        if (text.isEmpty()) {
            val completed = if (hasData) Event(event, body.toString()) else null
            // An event field with no data lines yields null, and the name reverts to message.
            body = StringBuilder(); bodyBytes = 0; hasData = false; event = "message"
            return completed
        }
        if (text.startsWith(":")) return null
        val field = text.substringBefore(":")
        // A line without a colon becomes a field with an empty value.
        var value = text.substringAfter(":", "")
        if (value.startsWith(" ")) value = value.drop(1)
        if (field == "event") event = value
        else if (field == "data") {
            // The joining newline counts as one byte toward the limit.
            if (hasData) { body.append('\n'); bodyBytes++ }
            body.append(value)
            bodyBytes += value.toByteArray(Charsets.UTF_8).size
            hasData = true
            if (bodyBytes > maximumBytes) error("pi_stream_limit")
        }
        return null
    }

    /** Reject a stream that ends in the middle of an event. */
    fun finish() {
        // An unterminated line or data without a closing blank line fails, while a lone event name
        // does not.
        check(line.size() == 0 && !hasData) { "pi_incomplete_event" }
    }
}
