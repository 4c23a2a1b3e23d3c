package com.belmevo.app.data.remote.generated

/** User input content blocks: text or file reference. */
sealed interface UserInputContent {
    companion object {
        fun decode(json: String): UserInputContent = FastClawNamedCodec.decodeNamed("UserInputContent", json, UserInputContent::class.java)
    }

    data class Text(
        val value: UserInputContentText,
    ) : UserInputContent

    data class FileRef(
        val value: UserInputContentFileRef,
    ) : UserInputContent
}
