/*
 * Outcome of a clipboard read: content, empty, unsupported type, or too large.
 */
package com.belmevo.app.ui.remote

sealed interface RemoteClipboardRead {
    class Content(val content: RemoteClipboardContent) : RemoteClipboardRead
    data object Empty : RemoteClipboardRead
    data object Unsupported : RemoteClipboardRead
    data object TooLarge : RemoteClipboardRead
}
