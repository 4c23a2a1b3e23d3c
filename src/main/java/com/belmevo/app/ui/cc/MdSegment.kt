/*
 * Markdown text split into prose runs and code blocks with an optional language.
 */
package com.belmevo.app.ui.cc

internal sealed interface MdSegment {
    data class Prose(val text: String) : MdSegment
    data class Code(val code: String, val language: String?) : MdSegment
}
