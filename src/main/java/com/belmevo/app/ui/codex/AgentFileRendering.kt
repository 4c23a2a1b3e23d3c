/*
 * Maps a file's family, kind, MIME type and filename to a renderer name string. A filename
 * extension found in sourceExtensions decides first, so it overrides any family, kind or MIME
 * hint. After that, the branches are tried in order and the first match wins. Family, MIME and
 * extension are compared case-insensitively, but kind must match exactly.
 */
package com.belmevo.app.ui.codex

internal object AgentFileRendering {
    private val sourceExtensions = setOf(
        "c", "cc", "cpp", "css", "cts", "go", "h", "hpp", "java", "js", "jsx",
        "json", "kt", "log", "m", "markdown", "md", "mdx", "mjs", "mm",
        "mts", "py", "rb", "rs", "sh", "sql", "swift", "toml", "ts", "tsx",
        "txt", "xml", "yaml", "yml",
    )

    fun renderer(family: String?, kind: String, mimeType: String, filename: String): String {
        val familyKey = family?.lowercase()
        val mime = mimeType.lowercase()
        val extension = filename.substringAfterLast('.', "").lowercase()
        return when {
            // For example, "notes.MD" yields "md" and so "markdown", while "main.kt" yields "text"
            // even when mimeType says "application/pdf".
            extension in sourceExtensions -> when (extension) {
                "md", "mdx", "markdown" -> "markdown"
                else -> "text"
            }
            kind == "directory" || familyKey == "directory" -> "directory"
            // Directory and missing checks come before the MIME cases, so a missing file with a
            // CSV MIME type still becomes "unsupported".
            kind == "missing" || familyKey == "missing" -> "unsupported"
            extension == "csv" || mime == "text/csv" -> "table"
            kind == "pdf" || familyKey == "pdf" || mime == "application/pdf" -> "pdf"
            familyKey == "html" || mime == "text/html" -> "html"
            familyKey == "markdown" || mime == "text/markdown" -> "markdown"
            familyKey == "text" || kind == "text" -> "text"
            // A GIF becomes "animatedImage" only when family or kind already marks it as an image.
            familyKey == "image" || kind == "image" ->
                if (extension == "gif" || mime == "image/gif") "animatedImage" else "image"
            familyKey in setOf("audio", "video") ||
                mime.startsWith("audio/") || mime.startsWith("video/") -> "media"
            familyKey == "archive" || mime == "application/zip" -> "archive"
            familyKey in setOf("document", "ebook", "model", "binary") ||
                kind == "binary" -> "document"
            else -> "unsupported"
        }
    }
}
