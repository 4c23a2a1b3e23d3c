/*
 * Keeps the clipboard session following the host's clipboard switch, if any.
 */
package com.belmevo.app.ui.remote

suspend fun RemoteMediaSession.runFollowClipboard() {
    clipboard?.let { followClipboardToggle(it) }
}
