/*
 * A WebView chrome client that refuses each permission a loaded page requests.
 */
package com.belmevo.app.ui.codex

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/** Denies every web permission request. */
internal class PermissionDenyingChromeClient : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }
}
