/*
 * Builds inline LaTeX images for an AnnotatedString. tryAppend renders the formula with
 * MathRenderer, stores a sized placeholder in inlineContent under an id, and appends a reference
 * to that id. The map must be passed with the built string to the text composable so that the ids
 * resolve.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.Density

class InlineMathContext(
    private val density: Density,
    private val textSizePx: Float,
    private val color: Int
) {
    val inlineContent = mutableMapOf<String, InlineTextContent>()

    /**
     * 尝试将 latex 渲染为位图并作为内联内容添加到 builder。
     * 渲染失败返回 false。
     */
    fun tryAppend(builder: AnnotatedString.Builder, latex: String): Boolean {
        val bmp = MathRenderer.render(latex, textSizePx, color) ?: return false
        // The id comes from the LaTeX source, so a formula repeated in the same text shares one
        // entry, such as "math:x^2".
        val id = "math:$latex"
        inlineContent[id] = InlineTextContent(
            Placeholder(
                width = with(density) { bmp.width.toSp() },
                height = with(density) { bmp.height.toSp() },
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
            )
        ) {
            Image(bitmap = bmp, contentDescription = latex, modifier = Modifier.fillMaxSize())
        }
        // The LaTeX source becomes the alternate text of this placeholder.
        builder.appendInlineContent(id, latex)
        return true
    }
}
