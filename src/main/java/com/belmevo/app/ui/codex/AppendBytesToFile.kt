/*
 * Appends a byte array to the end of a file.
 */
package com.belmevo.app.ui.codex

import java.io.File
import java.io.FileOutputStream

internal class AppendBytesToFile(
    private val output: File,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke() {
        // Append mode keeps existing content, and use closes the stream even if the write throws.
        FileOutputStream(output, true).use { stream ->
            stream.write(bytes)
        }
    }
}
