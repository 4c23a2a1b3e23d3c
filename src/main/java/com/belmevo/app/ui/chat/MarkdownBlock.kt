/*
 * Describes each parsed unit of chat markdown as a closed set of cases: text cases carry
 * AnnotatedString for styled inline runs, while Heading and CodeBlock keep plain strings.
 */
package com.belmevo.app.ui.chat

import androidx.compose.ui.text.AnnotatedString

internal sealed class MarkdownBlock {
    data class Heading(val level: Int, val text: String) : MarkdownBlock()
    data class Paragraph(val annotated: AnnotatedString) : MarkdownBlock()
    data class CodeBlock(val language: String, val code: String) : MarkdownBlock()
    data class BulletItem(val annotated: AnnotatedString) : MarkdownBlock()
    data class NumberedItem(val number: Int, val annotated: AnnotatedString) : MarkdownBlock()
    /**
     * columnCount is stored apart from the lists, so a row's length may differ from it.
     */
    data class Table(
        val header: List<AnnotatedString>,
        val rows: List<List<AnnotatedString>>,
        val columnCount: Int
    ) : MarkdownBlock()
}
