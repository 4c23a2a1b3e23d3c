/*
 * Shows an HTML string in a locked-down WebView, with a toggle to view the raw text instead, and
 * falls back to that text view when the page fails. One WebView is built per source value and
 * remembered together with its state flags. It loads markup from sandboxedHTML, which nests the
 * page in a sandboxed srcdoc iframe. Its client cancels navigation, empties requests that are not
 * local, and sets failed on main-frame errors or a renderer crash. The destroyed flag stops the
 * crash handler and the dispose block from both destroying the view.
 */
package com.belmevo.app.ui.codex

import android.content.Intent
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.viewinterop.AndroidView
import com.belmevo.app.util.L10n
import java.io.ByteArrayInputStream

@Composable
internal fun CodexSafeHTMLPreview(source: String) {
    val context = LocalContext.current
    var showSource by remember(source) { mutableStateOf(false) }
    var failed by remember(source) { mutableStateOf(false) }
    // destroyed is kept as a State holder, not a delegated var, so the client callback and the
    // dispose block read and write the same object. Like the other flags, it resets whenever
    // source changes.
    val destroyed = remember(source) { mutableStateOf(false) }
    val webView = remember(source) {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.blockNetworkLoads = true
            settings.domStorageEnabled = false
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    // A null base URL makes the top page about:blank, and the iframe loads as
                    // about:srcdoc, so both loads must proceed. Returning true cancels every other
                    // navigation.
                    if (url == "about:blank" || url == "about:srcdoc") return false
                    // Only user-initiated http or https links are passed to another app through
                    // ACTION_VIEW. runCatching discards failures such as no activity being found.
                    if (request.hasGesture() && request.url.scheme in setOf("http", "https")) {
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    }
                    return true
                }
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    // A request with any scheme other than data, blob or about gets an empty
                    // text/plain body instead of a network load. Returning null lets the WebView
                    // handle the local schemes.
                    if (request.url.scheme !in setOf("data", "blob", "about")) {
                        return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
                    }
                    return null
                }
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    if (request.isForMainFrame) failed = true
                }
                // Returning true tells the system the app handled the renderer loss, so the app
                // process is not killed. The dead view is destroyed here and flagged so that
                // onDispose skips a second destroy.
                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    failed = true
                    view.destroy()
                    destroyed.value = true
                    return true
                }
            }
            // The asset is read synchronously during the first composition. sandboxedHTML injects
            // it only into fragments, not into full documents.
            val runtime = context.assets.open("html-preview-runtime.html")
                .use { it.bufferedReader().readText() }
            loadDataWithBaseURL(null, sandboxedHTML(source, runtime), "text/html", "UTF-8", null)
        }
    }
    DisposableEffect(webView) {
        onDispose { if (!destroyed.value) { webView.stopLoading(); webView.destroy() } }
    }
    Column(Modifier.fillMaxSize()) {
        Text(
            if (L10n.isZh()) "\u5f53\u524d\u6587\u4ef6\u9884\u89c8 \u00b7 \u5916\u90e8\u8d44\u6e90\u4e0d\u53ef\u7528"
            else "Current file preview \u00b7 external resources unavailable"
        )
        // The toggle is disabled after a failure because the source is then shown anyway.
        TextButton(onClick = { showSource = !showSource }, enabled = !failed) {
            Text(
                if (showSource) (if (L10n.isZh()) "\u9884\u89c8" else "Preview")
                else (if (L10n.isZh()) "\u6e90\u7801" else "Source")
            )
        }
        if (showSource || failed) {
            if (failed) {
                Text(
                    if (L10n.isZh()) "\u9875\u9762\u8fd0\u884c\u4e2d\u65ad\uff0c\u5df2\u663e\u793a\u6e90\u7801"
                    else "Page stopped; showing source"
                )
            }
            SelectionContainer {
                // The text is capped at 120,000 characters and split into 1,000-character rows for
                // the lazy list. For example, a 250,000-character source gives 120 rows and then
                // an ellipsis row.
                val lines = remember(source) { source.take(120_000).chunked(1_000) }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(lines.size) { Text(lines[it], fontFamily = FontFamily.Monospace) }
                    if (source.length > 120_000) item { Text("\u2026") }
                }
            }
        } else AndroidView({ webView }, Modifier.fillMaxSize())
    }
}

// Wraps the page in a sandboxed iframe (srcdoc) under a strict CSP; WebRTC constructors are disabled inside the frame.
fun sandboxedHTML(source: String, runtime: String): String {
    // Source counts as a full document when "<!doctype" or "<html" is followed by whitespace or
    // ">", ignoring case. Anything else is wrapped as a body fragment.
    val isDocument = Regex("<(?:!doctype|html)(?:\\s|>)", RegexOption.IGNORE_CASE).containsMatchIn(source)
    val withViewport =
        if (isDocument && !Regex("name\\s*=\\s*[\"']?viewport", RegexOption.IGNORE_CASE).containsMatchIn(source)) {
            // If there is no head tag, replaceFirst leaves the text unchanged, and the fallback
            // below supplies a viewport instead.
            Regex("<head(?:\\s[^>]*)?>", RegexOption.IGNORE_CASE)
                .replaceFirst(source, "\$0<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
        } else {
            source
        }
    // guard adds a frame CSP that forbids nested frames. Its script then defines both RTC names as
    // undefined, non-writable and non-configurable, so page scripts cannot restore them.
    val guard = "<meta http-equiv=\"Content-Security-Policy\" content=\"frame-src 'none'\"><script>for(const n of ['RTCPeerConnection','webkitRTCPeerConnection'])Object.defineProperty(globalThis,n,{value:undefined,writable:false,configurable:false});</script>"
    val headTag = Regex("<head(?:\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    val document = if (isDocument) {
        // guard is inserted right after the first head tag, before the rest of the head's content.
        // When no head tag exists, a synthetic head carrying guard and a viewport is prepended.
        headTag.find(withViewport)?.let { withViewport.replaceRange(it.range, it.value + guard) }
            ?: ("<!doctype html><head>" + guard +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>" + withViewport)
    } else {
        "<!doctype html><html><head>" + guard + runtime + "</head><body>" + source + "</body></html>"
    }
    // The ampersand is replaced first so the entities made by the later replacements are not
    // escaped again. Escaping double quotes keeps the whole document inside the srcdoc attribute
    // value.
    val escaped = document
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
    // The sandbox grants allow-scripts without allow-same-origin, so the frame runs in an opaque
    // origin. The outer CSP's frame-src about: lets the srcdoc frame load.
    return """<!doctype html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline' data:; img-src data: blob:; font-src data:; media-src data: blob:; connect-src 'none'; worker-src 'none'; object-src 'none'; frame-src about:; base-uri 'none'; form-action 'none'">
        <style>html,body{margin:0;width:100%;height:100%;overflow:hidden}iframe{border:0;width:100%;height:100%}</style>
        </head><body><iframe sandbox="allow-scripts" referrerpolicy="no-referrer" srcdoc="$escaped"></iframe></body></html>""".trimIndent()
}
