package com.belmevo.app.ui.codex

/** 上传附件。 */
suspend fun uploadPickedAttachment(
    viewModel: CodexSessionViewModel,
    bytes: ByteArray,
    fileName: String,
    mimeType: String,
): String? = viewModel.uploadAttachment(bytes, fileName, mimeType)
