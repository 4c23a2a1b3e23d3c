/*
 * Immutable question record carrying optional header, a multi-select flag, and AQOption choices.
 */
package com.belmevo.app.ui.cc

internal data class AQQuestion(
    val question: String,
    val header: String?,
    val multiSelect: Boolean,
    val options: List<AQOption>,
)
