package com.belmevo.app.ui.codex

import java.util.Locale

internal object CodexAttachmentImagePolicy {
  const val BRIDGE_MAX_IMAGE_BYTES = 5 * 1024 * 1024L

  /**
   * Whether an attachment should be re-encoded as JPEG: every image except GIFs that already fit
   * the Bridge limit.
   */
  fun shouldConvert(mimeType: String, size: Long): Boolean {
    val isImage = mimeType.lowercase(Locale.ROOT).startsWith("image/")
    // A GIF up to 5 MiB passes unchanged; larger GIFs and every other image are converted.
    return isImage && (!mimeType.equals("image/gif", ignoreCase = true) || size > BRIDGE_MAX_IMAGE_BYTES)
  }

  /**
   * photo.png becomes photo.jpg; a name without a dot is kept whole; ".png" becomes image.jpg.
   */
  fun convertedFilename(filename: String): String =
    "${filename.substringBeforeLast('.', filename).ifBlank { "image" }}.jpg"

  fun originalFits(mimeType: String, size: Long): Boolean =
    !mimeType.lowercase(Locale.ROOT).startsWith("image/") || size <= BRIDGE_MAX_IMAGE_BYTES
}
