/*
 * Streams a file sent as newline-delimited JSON frames into an OutputStream, validating every
 * frame against the request. Input is read in 64 KiB blocks and split on newline bytes. Each
 * complete line is parsed by consume, which enforces the order begin, chunks numbered from zero,
 * then end, and passes begin and chunk frames through the open callback before using their fields.
 * Running byte counts are checked against expectedBytes at each chunk and at the end, and any
 * violation throws.
 */
package com.belmevo.app.data.remote

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64
import kotlin.text.Charsets
import org.json.JSONObject

internal object AgentFileStream {
    /** Reads newline-delimited JSON frames (begin, chunks, end) and writes the decoded chunk bytes to [output]. */
    fun decode(
        input: InputStream,
        output: OutputStream,
        requestId: String,
        sessionId: String,
        expectedBytes: Long,
        open: (JSONObject) -> JSONObject,
        checkActive: () -> Unit = {},
    ): Long {
        var begun = false
        var ended = false
        // Chunk frames must carry sequence 0, 1, 2 and so on, in order.
        var sequence = 0
        var received = 0L
        var scanned = 0L
        val line = ByteArrayOutputStream()
        fun consume() {
            // A blank line, such as two newlines in a row, is rejected.
            if (line.size() <= 0) error("file_stream_empty_frame")
            val frame = JSONObject(line.toString(Charsets.UTF_8.name())); line.reset()
            if (frame.optString("requestId") != requestId) error("file_stream_wrong_request")
            when (frame.optString("type")) {
                "cc_file_stream_begin" -> {
                    check(!begun && !ended && frame.optString("sessionId") == sessionId)
                    val opened = open(frame)
                    if (opened.getLong("sizeBytes") != expectedBytes) error("file_size_changed")
                    begun = true
                }
                "cc_file_stream_chunk" -> {
                    check(
                        begun && !ended && frame.optString("sessionId") == sessionId &&
                            frame.getInt("sequence") == sequence,
                    )
                    val bytes = Base64.getDecoder().decode(
                        open(frame).getString("contentBase64"),
                    )
                    check(
                        bytes.isNotEmpty() && bytes.size <= 524288 &&
                            received <= expectedBytes - bytes.size,
                    )
                    output.write(bytes)
                    received += bytes.size
                    sequence++
                }
                "cc_file_stream_end" -> {
                    // The sender's bytesSent total must equal the number of bytes actually
                    // decoded.
                    check(begun && !ended && frame.getLong("bytesSent") == received)
                    ended = true
                }
                else -> error("file_stream_invalid_frame")
            }
        }
        val buffer = ByteArray(64 * 1024)
        while (true) {
            checkActive()
            val count = input.read(buffer); if (count < 0) break
            scanned += count
            // Caps the total raw bytes read, frame text included, whatever the number of lines.
            if (scanned > 1_627_389_952L) error("file_stream_too_large")
            for (i in 0 until count) {
                if (buffer[i] == '\n'.code.toByte()) consume() else {
                    if (line.size() >= 2 * 1024 * 1024) error("file_stream_line_too_large")
                    line.write(buffer[i].toInt())
                }
            }
        }
        // Parses a final frame that ends without a newline.
        if (line.size() > 0) consume()
        if (!begun || !ended || received != expectedBytes) error("file_stream_incomplete")
        return received
    }
}
