/*
 * Keeps an HTML preview WebView offline, and switches it to source view when the page cannot show.
 * Failures write a localized message into failure and set showSource, which the hosting UI reads.
 * User-tapped web links are handed to the system URI handler.
 */
package com.belmevo.app.ui.codex

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.belmevo.app.util.L10n
import java.io.ByteArrayInputStream

/** Denies subresource loads and swaps to source view when the document cannot load. */
internal class SafeHtmlWebViewClient(
    private val failure: MutableState<String?>,
    private val showSource: MutableState<Boolean>,
    private val uriHandler: UriHandler,
) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // A missing request or URL gives an empty scheme, which falls to the blocked branch.
        val scheme = request?.url?.scheme.orEmpty()
        // Inline data, blob and about URLs load normally; anything else, such as an https image,
        // gets the empty body below.
        return if (scheme in setOf("data", "blob", "about")) {
            null
        } else {
            WebResourceResponse(
                "text/plain",
                "UTF-8",
                ByteArrayInputStream("".toByteArray(Charsets.UTF_8)),
            )
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Only main-frame errors switch views; a failed image or iframe leaves the page showing.
        if (request?.isForMainFrame == true) {
            failure.value = if (L10n.isZh()) {
                "页面加载失败，已显示源码"
            } else {
                "Page failed to load; showing source"
            }
            showSource.value = true
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        failure.value = if (L10n.isZh()) {
            "页面运行中断，已显示源码"
        } else {
            "Page stopped; showing source"
        }
        showSource.value = true
        // Returning true marks the crash as handled, so WebView does not take the app process down
        // with it.
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val url = request?.url ?: return true
        // The fragment is dropped, so about:blank#top still loads inside the view.
        if (url.toString().substringBefore("#") in setOf("about:blank", "about:srcdoc")) {
            return false
        }
        // Only tapped http(s) links leave the app; script-driven or other-scheme navigations are
        // just cancelled.
        if (
            request.hasGesture() &&
            url.scheme in setOf("http", "https")
        ) {
            // Opening the link may fail; the failure is ignored.
            runCatching { uriHandler.openUri(url.toString()) }
        }
        return true
    }
}
