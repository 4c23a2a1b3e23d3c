/*
 * Payload for kind "file_ref", chosen only when fileId is present.
 */
package com.belmevo.app.data.remote.generated

data class UserInputContentFileRef(
    val fileId: String,
    val kind: String
)
