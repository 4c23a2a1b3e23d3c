/*
 * Guards a WebView that shows one SVG. Only data-scheme requests load, every navigation is
 * cancelled, and a renderer crash sets failed for the caller to show an error state.
 */
package com.belmevo.app.ui.codex

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import java.io.ByteArrayInputStream

/** Lets only the embedded SVG data render and marks the preview failed when the renderer dies. */
internal class SvgImageWebViewClient(
    private val failed: MutableState<Boolean>,
) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Any other scheme, or a missing request, gets an empty text response, so the SVG cannot
        // fetch outside resources.
        return if (request?.url?.scheme == "data") {
            null
        } else {
            WebResourceResponse(
                "text/plain",
                "UTF-8",
                ByteArrayInputStream("".toByteArray(Charsets.UTF_8)),
            )
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        failed.value = true
        // Reporting the crash as handled keeps the app alive while failed tells the UI the view is
        // dead.
        return true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean = true
}
