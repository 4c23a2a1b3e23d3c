package com.belmevo.app.ui.cc

/**
 * Pure payload composition for an outbox send.
 *
 * The payload markdown is the text and each attachment's markdown joined by
 * `"\n\n"`, with the `<!-- quanemex-send:<id> -->` marker appended as a final
 * block.
 */
object CCOutboxPayload {

    /** Marker text identifying one send. */
    fun marker(sendId: String): String = "quanemex-send:$sendId"

    /**
     * Compose the message body.
     * @param text user-typed text (trimmed; omitted when blank)
     * @param uploaded uploaded attachments, each contributing its markdown block
     * @param sendId send identifier; no marker block is appended when null or empty
     */
    fun compose(text: String, uploaded: List<CCOutboxUploaded>, sendId: String?): String = buildList {
        text.trim().takeIf(String::isNotEmpty)?.let(::add)
        uploaded.forEach { attachment ->
            val label = attachment.filename.replace("]", "\\]")
            val prefix = when {
                // Image media types get "![" so markdown renders them inline; anything else is a
                // plain link.
                attachment.mediaType.startsWith("image/") -> "!["
                else -> "["
            }
            add("$prefix$label](${attachment.url})")
        }
        // The marker is always the last block. For example, text "hi", one file and id "7" give
        // three blocks.
        if (!sendId.isNullOrEmpty()) add("<!-- quanemex-send:$sendId -->")
    }.joinToString("\n\n")

    /**
     * Locally displayed copy of what was sent: text plus the original
     * filenames.
     */
    fun display(text: String, filenames: List<String>): String = buildList {
        text.trim().takeIf(String::isNotEmpty)?.let(::add)
        addAll(filenames)
    }.joinToString("\n\n")
}
