package com.belmevo.app.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ru.noties.jlatexmath.JLatexMathDrawable

/**
 * LaTeX for the markdown views: finds math in text and draws a formula into a bitmap with
 * jlatexmath. Code (fenced blocks and `inline` spans) is never read as math, so a shell's `$$`
 * stays text.
 */
object MathRenderer {
    sealed class Span {
        data class Text(val text: String) : Span()
        data class Display(val latex: String) : Span()
    }

    private val displayDelimiters = listOf("$$" to "$$", "\\[" to "\\]")
    private val inlineDelimiters = displayDelimiters + listOf("\\(" to "\\)", "$" to "$")

    /** The formula drawn at [textSizePx] in [color] (ARGB), or null when it does not parse or draw. */
    fun render(latex: String, textSizePx: Float, color: Int): ImageBitmap? = runCatching {
        val drawable = JLatexMathDrawable.builder(latex).textSize(textSizePx).color(color).build()
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        bitmap.asImageBitmap()
    }.getOrNull()

    /**
     * Math that opens at [start] (`$..$`, `\(..\)`, `$$..$$` or `\[..\]`): its LaTeX and the index
     * just past the closing delimiter, or null. Single `$` math must hug its delimiters and stay on
     * one line, so prices such as "$5 and $6" stay text.
     */
    fun matchInlineMath(text: String, start: Int): Pair<String, Int>? {
        val (open, close) = inlineDelimiters.firstOrNull { text.startsWith(it.first, start) } ?: return null
        val from = start + open.length
        val end = text.indexOf(close, from)
        if (end <= from) return null
        val latex = text.substring(from, end)
        if (latex.isBlank()) return null
        if (open == "$" && (latex.contains('\n') || latex.first().isWhitespace() || latex.last().isWhitespace())) return null
        return latex to end + close.length
    }

    /** Splits [text] into prose and display math (`$$..$$`, `\[..\]`), in order. */
    fun splitDisplayMath(text: String): List<Span> {
        val spans = mutableListOf<Span>()
        var textStart = 0
        var i = 0
        while (i < text.length) {
            if (text.startsWith("```", i)) {
                val end = text.indexOf("```", i + 3)
                i = if (end < 0) text.length else end + 3
                continue
            }
            if (text[i] == '`') {
                val end = text.indexOf('`', i + 1)
                i = if (end < 0) i + 1 else end + 1
                continue
            }
            val delimiter = displayDelimiters.firstOrNull { text.startsWith(it.first, i) }
            val end = delimiter?.let { text.indexOf(it.second, i + it.first.length) } ?: -1
            if (delimiter == null || end < 0) {
                i++
                continue
            }
            if (i > textStart) spans += Span.Text(text.substring(textStart, i))
            spans += Span.Display(text.substring(i + delimiter.first.length, end).trim())
            i = end + delimiter.second.length
            textStart = i
        }
        if (textStart < text.length || spans.isEmpty()) spans += Span.Text(text.substring(textStart))
        return spans
    }
}
