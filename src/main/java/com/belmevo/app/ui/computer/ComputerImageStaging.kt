/*
 * Decides whether an upload must be re-encoded as JPEG, checking the MIME type first and the file
 * extension only when the type is blank or generic. It also renames the file for JPEG and computes
 * downscaled dimensions capped at a maximum side.
 */
package com.belmevo.app.ui.computer

import kotlin.math.max
import kotlin.math.roundToInt

internal object ComputerImageStaging {
    const val MAX_DIMENSION = 1920
    const val JPEG_QUALITY = 70

    private val CONVERTED_TYPES = setOf(
        "image/heic",
        "image/heif",
        "image/heic-sequence",
        "image/heif-sequence",
        "image/avif",
    )
    private val CONVERTED_EXTENSIONS = setOf("heic", "heif", "avif")

    fun needsJpeg(mimeType: String, filename: String): Boolean {
        val lower = mimeType.lowercase()
        if (lower in CONVERTED_TYPES) return true
        // Without a usable MIME type, fall back to the file extension.
        if (
            lower.isBlank() || lower == "application/octet-stream" || lower == "image/*"
        ) {
            return filename.substringAfterLast('.', "").lowercase() in CONVERTED_EXTENSIONS
        }
        return false
    }

    fun jpegName(filename: String): String {
        // A name without a dot keeps its full text, and ".heic" leaves an empty base, so it
        // becomes "photo.jpg".
        val base = filename.substringBeforeLast('.', filename).ifBlank { "photo" }
        return "$base.jpg"
    }

    fun scaledSize(width: Int, height: Int, maxDimension: Int = MAX_DIMENSION): Pair<Int, Int> {
        val largest = max(width, height)
        // Non-positive sizes pass through unchanged; 4000x3000 scales by 0.48 to 1920x1440.
        if (largest <= maxDimension || largest <= 0) return width to height
        val scale = maxDimension.toDouble() / largest.toDouble()
        // The floor of one keeps thin images from collapsing: 4000x1 gives 0.48, which rounds to 0
        // and is raised to 1.
        return max(1, (width * scale).roundToInt()) to max(1, (height * scale).roundToInt())
    }
}
