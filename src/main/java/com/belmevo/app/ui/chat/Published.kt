/*
 * Holds an optional sticky prompt together with a flag named unknown.
 */
package com.belmevo.app.ui.chat

internal data class Published(
    val prompt: QuanemexStickyPrompt?,
    val unknown: Boolean,
)
