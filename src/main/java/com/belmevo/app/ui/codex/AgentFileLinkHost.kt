/*
 * Routes link taps inside the composed content. File-like links open a preview sheet for the
 * current session, and other links go to the enclosing handler. agentFileTarget decides which
 * links count as files and supplies the path given to CodexFilePreviewSheet.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler

import java.net.URI
import java.util.Locale

fun agentFileTarget(raw: String): String? {
    val value = raw.trim()
    if (value.isEmpty()) return null
    // A string that URI cannot parse yields a null scheme, so it goes on to the path and extension
    // checks.
    val scheme = runCatching { URI(value).scheme?.lowercase(Locale.ROOT) }.getOrNull()
    if (scheme in setOf("http", "https", "belmevo-copy")) return null
    if (scheme == "file") return runCatching { URI(value).path?.takeIf(String::isNotBlank) }.getOrNull()
    if (value.startsWith('/')) return value
    // The fragment and a trailing :digits suffix are removed before taking the extension. For
    // example, "src/Main.kt:42" gives "kt" and is returned whole, suffix included.
    val extension = value.substringBefore('#')
        .replace(Regex(":\\d+$"), "")
        .substringAfterLast('.', "")
        .lowercase(Locale.ROOT)
    return value.takeIf { extension in setOf(
        "pdf", "doc", "docx", "rtf", "pages", "key", "numbers", "ppt", "pptx", "xls", "xlsx", "csv", "epub",
        "txt", "md", "markdown", "mdx", "html", "htm", "css", "json", "xml", "yaml", "yml", "toml", "log",
        "swift", "ts", "tsx", "js", "jsx", "py", "rb", "go", "rs", "kt", "java", "c", "cc", "cpp", "h", "hpp",
        "m", "mm", "sql", "sh", "png", "jpg", "jpeg", "gif", "heic", "webp", "tif", "tiff", "bmp", "svg", "mp3",
        "m4a", "aac", "wav", "aiff", "caf", "flac", "mp4", "m4v", "mov", "zip", "usdz"
    ) }
}

@Composable
fun AgentFileLinkHost(
    engine: String,
    sessionId: String,
    cwd: String?,
    content: @Composable () -> Unit
) {
    val browser = LocalUriHandler.current
    // Keyed on engine, sessionId and cwd, so an open sheet closes when any of them changes.
    var selected by remember(engine, sessionId, cwd) { mutableStateOf<String?>(null) }
    val handler = remember(browser, engine, sessionId, cwd) {
        object : UriHandler {
            override fun openUri(uri: String) {
                val target = agentFileTarget(uri)
                // A file target in a blank or "new" session is dropped: it neither opens the sheet
                // nor reaches the outer handler.
                if (target != null && sessionId.isNotBlank() && sessionId != "new") selected = target
                else if (target == null) browser.openUri(uri)
            }
        }
    }
    CompositionLocalProvider(LocalUriHandler provides handler, content = content)
    selected?.let { path ->
        CodexFilePreviewSheet(path, cwd, { selected = null }, engine, sessionId)
    }
}
