/*
 * Forwards the attachment name, bytes, MIME type and session id to the view model and returns its
 * nullable string.
 */
package com.belmevo.app.ui.grok

suspend fun uploadAttachment(
    viewModel: GrokChatViewModel,
    name: String,
    bytes: ByteArray,
    mime: String,
    sessionId: String,
): String? = viewModel.uploadAttachment(name, bytes, mime, sessionId)
