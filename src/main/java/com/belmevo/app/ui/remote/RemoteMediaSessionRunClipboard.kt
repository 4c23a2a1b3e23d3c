/*
 * Starts the clipboard reader when the session has a clipboard session.
 */
package com.belmevo.app.ui.remote

suspend fun RemoteMediaSession.runClipboard() {
    clipboard?.let { readClipboard(it) }
}
