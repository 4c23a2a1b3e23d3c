/*
 * Payload for kind "text", chosen only when text is present.
 */
package com.belmevo.app.data.remote.generated

data class UserInputContentText(
    val kind: String,
    val text: String
)
