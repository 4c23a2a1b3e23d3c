/*
 * Models message content as a sealed set of three wrapper variants, each holding one payload type,
 * so a when over it can cover every case.
 */
package com.belmevo.app.data.remote.generated

/** Message content blocks: text, tool summary or file reference. */
sealed interface MessageContent {
    companion object {
        /**
         * Asks for the sealed interface itself; which variant comes back is left to
         * FastClawNamedCodec.
         */
        fun decode(json: String): MessageContent = FastClawNamedCodec.decodeNamed(schema = "MessageContent", json = json, type = MessageContent::class.java)
    }

    data class Text(
        val value: MessageContentText,
    ) : MessageContent

    data class ToolSummary(
        val value: MessageContentToolSummary,
    ) : MessageContent

    data class FileRef(
        val value: MessageContentFileRef,
    ) : MessageContent
}
