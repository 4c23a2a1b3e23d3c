/*
 * Represents parsed markdown as a closed set of block kinds, each holding its text or payload;
 * list items keep an indent level and fenced code an optional language.
 */
package com.belmevo.app.ui.codex

/** One renderable markdown block (a line or a fenced-code region). */
internal sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Bullet(val text: String, val indent: Int) : MdBlock
    data class Ordered(val number: Int, val text: String, val indent: Int) : MdBlock
    data class Quote(val text: String) : MdBlock
    data class Fence(val code: String, val language: String?) : MdBlock
    data class Math(val latex: String) : MdBlock
    data class Table(val document: CodexTableDocument) : MdBlock
    data class Para(val text: String) : MdBlock
}
