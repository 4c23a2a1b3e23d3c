package com.belmevo.app.ui.cc

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.components.MathRenderer

private val Mono = FontFamily.Monospace
private val BodySize = 13.sp
private val CodeSize = 12.5.sp

// Shows a display formula as a rendered image; while streaming, or when rendering
// fails, the trimmed source is shown in monospace instead.
@Composable
private fun CCDisplayMath(
    latex: String,
    isStreaming: Boolean,
) {
    val density = LocalDensity.current
    // Text size in pixels at the current density, e.g. 13sp at density 2 and font scale 1 gives
    // 26px.
    val sizePx = with(density) { BodySize.toPx() }
    val bitmap: ImageBitmap? =
        if (isStreaming) {
            // No render is tried until streaming ends.
            null
        } else {
            // Keyed on source and pixel size, so a font-scale or density change re-renders, while
            // recompositions with the same text reuse the bitmap.
            remember(latex, sizePx) {
                MathRenderer.render(latex, sizePx, CCTerm.fgBright.toArgb())
            }
        }
    if (bitmap == null) {
        ReadingText(
            latex.trim(),
            modifier = Modifier.padding(vertical = 2.dp),
            color = CCTerm.dim,
            size = CodeSize,
            fontFamily = Mono,
        )
    } else {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = bitmap,
                contentDescription = latex,
                modifier = Modifier.size(with(density) { bitmap.width.toDp() }, with(density) { bitmap.height.toDp() }),
            )
        }
    }
}

private fun cursorSpan(): AnnotatedString =
    buildAnnotatedString {
        withStyle(SpanStyle(color = CCTerm.tan)) { append(" ▌") }
    }
