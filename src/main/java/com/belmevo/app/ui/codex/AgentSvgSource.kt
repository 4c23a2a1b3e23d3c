/*
 * Reads an SVG file as unwrapped Base64 text, returned inside a Result.
 */
package com.belmevo.app.ui.codex

import android.util.Base64
import java.io.File

internal fun readSvgSourceBase64(path: String): Result<String> = runCatching {
    val file = File(path)
    val size = file.length()
    // Empty or over-cap files fail here, before any bytes are read.
    require(size in 1..AgentFilePreviewPolicy.MAX_SVG_BYTES)
    Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}
