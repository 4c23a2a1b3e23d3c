package com.belmevo.app.ui.codex

import kotlin.math.max

/**
 * Size-safety rules for in-app file previews. A pure policy object (no Android
 * types, no I/O).
 */
object AgentFilePreviewPolicy {
    /** Downloads above this size never reach any preview loader. */
    const val MAX_DOWNLOAD_BYTES = 1024L * 1024L * 1024L

    /** HTML documents above this size are treated as oversized. */
    const val MAX_HTML_BYTES = 8L * 1024L * 1024L

    const val MAX_SVG_BYTES = 8L * 1024L * 1024L

    /**
     * Default longest-edge budget for inSampleSize.
     */
    const val MAX_IMAGE_PIXEL_EDGE = 4_096

    /** Byte budget used only when the image bounds cannot be read. */
    const val MAX_IMAGE_BYTE_FALLBACK = 64L * 1024L * 1024L

    /** Whether the bytes may be read into memory at all. */
    fun isOversized(filename: String, sizeBytes: Long?): Boolean {
        // An unknown size is never treated as oversized.
        val size = sizeBytes ?: return false
        if (size > MAX_DOWNLOAD_BYTES) return true
        return CodexHTMLAttachment.isHTML(filename) && size > MAX_HTML_BYTES
    }

    /** Selects SVG document rendering, a constrained encoded-image bitmap decode,
     *  or the platform (Tiff/HEIF) external path. */
    fun imageStrategy(filename: String, mimeType: String?, sdk: Int): String {
        // A name without a dot yields an empty extension, so the MIME type decides.
        val extension = filename.substringAfterLast('.', "").lowercase()
        val mime = mimeType?.lowercase().orEmpty()
        return when {
            extension == "svg" || mime == "image/svg+xml" -> "svg"
            (extension in setOf("heic", "heif") ||
                mime in setOf("image/heic", "image/heif")) && sdk < 28 -> "external"
            extension in setOf("tif", "tiff") || mime == "image/tiff" -> "external"
            else -> "bitmap"
        }
    }

    /** A power-of-two bitmap sampling factor that keeps the longest edge within
     *  budget. */
    fun inSampleSize(width: Int, height: Int, maxEdge: Int = MAX_IMAGE_PIXEL_EDGE): Int {
        var sample = 1
        // Example: 10000x3000 with edge 4096 gives 10000 > 4096, then 5000 > 4096, then 2500, so
        // 4. Zero or negative dimensions return 1.
        while (max(width, height) / sample > maxEdge) sample *= 2
        return sample
    }
}
