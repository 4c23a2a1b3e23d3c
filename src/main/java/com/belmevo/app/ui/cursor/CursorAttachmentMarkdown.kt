/*
 * Builds Markdown attachment links. It uses image syntax only for the listed raster MIME types,
 * after lowercasing and dropping parameters, so "IMAGE/PNG; q=1" counts as an image.
 */
package com.belmevo.app.ui.cursor

/**
 * Pure helpers for Cursor-style Markdown attachment previews.
 */
object CursorAttachmentMarkdown {

    private val RASTER = setOf(
        "image/png",
        "image/jpeg",
        "image/jpg",
        "image/gif",
        "image/webp",
        "image/heic",
        "image/heif"
    )

    fun isRasterImage(mimeType: String): Boolean =
        RASTER.contains(mimeType.lowercase().substringBefore(';').trim())

    fun link(filename: String, mimeType: String, url: String): String {
        // Escaping "]" stops a file name from closing the link label early.
        val label = filename.replace("]", "\\]")
        val open = if (isRasterImage(mimeType)) "![" else "["
        return "$open$label]($url)"
    }
}
