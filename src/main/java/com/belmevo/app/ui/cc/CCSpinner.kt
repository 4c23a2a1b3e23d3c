package com.belmevo.app.ui.cc

/** Frames of the working row's rotating glyph and the verbs it cycles through. */
internal object CCSpinner {
    val asterisk = listOf("·", "✢", "✳", "✶", "✻", "✽", "✻", "✶", "✳", "✢")
    val claude = listOf(
        "Working", "Thinking", "Germinating", "Pondering", "Composing", "Reasoning", "Tinkering", "Weaving",
    )
}
