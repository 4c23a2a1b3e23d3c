package com.belmevo.app.ui.cc

import com.belmevo.app.ui.chat.PendingAttachment

// 用附件自身的 bytes/filename/mediaType 调用上传函数。
internal suspend fun uploadAttachment(
    attachment: PendingAttachment,
    up: suspend (bytes: ByteArray, filename: String, mediaType: String) -> String,
): String = up(attachment.bytes, attachment.filename, attachment.mediaType)
