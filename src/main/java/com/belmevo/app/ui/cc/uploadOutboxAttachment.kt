/*
 * Uploads one outbox attachment to the bridge and returns its filename, its media type and a
 * reference for sending it.
 */
package com.belmevo.app.ui.cc

internal suspend fun CCSessionViewModel.uploadOutboxAttachment(
    record: CCOutboxRecord,
    bytes: List<ByteArray>,
    index: Int,
    target: String
): CCOutboxUploaded {
    // The bytes list must match record.attachments index for index, otherwise the lookup throws.
    val value = record.attachments[index]
    val upload = api.uploadBridgeMedia(
        engine,
        bytes[index],
        value.filename,
        value.mediaType,
        target
    )
    // Encrypted uploads are referenced through the phone, plain ones by their URL.
    val reference = if (upload.encrypted) {
        api.phoneMediaReference(upload.url, value.filename, value.mediaType)
    } else upload.url
    return CCOutboxUploaded(value.filename, value.mediaType, reference)
}
