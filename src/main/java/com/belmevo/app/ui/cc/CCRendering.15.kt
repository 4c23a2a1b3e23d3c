package com.belmevo.app.ui.cc

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.components.MathRenderer
import kotlinx.coroutines.delay

private val Mono = FontFamily.Monospace
private val BodySize = 13.sp   // conversation base size
private val CodeSize = 12.5.sp // code a touch smaller

/**
 * The single working-status line shown while the assistant is busy:
 *   ✱ Germinating… (4m 12s · ↓ 36.8k tokens)
 *
 * A rotating asterisk glyph, a verb, an optional activity and tip, and the
 * parenthesised elapsed time / token count.
 */
@Composable
fun CCWorkingRow(
    sinceMs: Long,
    tokens: Int,
    activity: String? = null,
    officialVerb: String? = null,
    officialTip: String? = null,
) {
    // Remember when the token count last changed: ↓ for a change within 3s, ↑ otherwise.
    val tokensChangedAt = remember(tokens) { System.currentTimeMillis() }

    // 90ms tick — drives the asterisk rotation and the live elapsed-seconds readout.
    val frame by produceState(0L, sinceMs) { while (true) { delay(90); value += 1 } }
    val glyph   = CCSpinner.asterisk[(frame % CCSpinner.asterisk.size).toInt()]
    // Clamped so a sinceMs later than the clock never shows negative time.
    val elapsed = ((System.currentTimeMillis() - sinceMs) / 1000).coerceAtLeast(0)
    // The verb advances one entry every 20s of elapsed time, starting at an offset from the start
    // second; sinceMs 125000 at 45s elapsed gives index (125 + 2) mod size.
    val verb    = officialVerb?.takeIf { it.isNotBlank() }
        ?: CCSpinner.claude[(((sinceMs / 1000).coerceAtLeast(0) + (elapsed / 20)) % CCSpinner.claude.size).toInt()]

    // Assemble the metadata pieces inside parentheses, separated by " · ".
    val parts = mutableListOf<String>()
    // Under one second no time is shown; with zero tokens too, the parentheses are dropped
    // entirely.
    if (elapsed >= 1) {
        parts += CCOfficialTuiStatusPolicy.formatElapsedSeconds(elapsed.toInt())
    }
    if (tokens > 0) {
        // tokensChangedAt resets only when tokens changes, but the 90ms tick recomposes, so the
        // arrow flips back once 3s pass without a new count.
        val recent = System.currentTimeMillis() - tokensChangedAt < 3_000
        val arrow = if (recent) "↓" else "↑"
        parts += when {
            // 36800 shows as "36.8k"; the separator follows the default locale.
            tokens >= 1000 -> "$arrow ${"%.1f".format(tokens / 1000.0)}k tokens"
            else           -> "$arrow $tokens tokens"
        }
    }

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReadingText(glyph, color = CCTerm.tan, fontSize = BodySize,
            fontWeight = FontWeight.Bold, fontFamily = Mono)
        // verb + parenthesised metadata in one flowing line
        val lbl = buildAnnotatedString {
            withStyle(SpanStyle(color = CCTerm.tan)) { append("$verb…") }
            activity?.let { act ->
                withStyle(SpanStyle(color = CCTerm.dim)) { append(" · $act") }
            }
            // The tip starts a new line, so the parenthesised metadata ends up after the tip text.
            officialTip?.takeIf { it.isNotBlank() }?.let { tip ->
                withStyle(SpanStyle(color = CCTerm.dim)) { append("\nTip: $tip") }
            }
            if (parts.isNotEmpty()) {
                withStyle(SpanStyle(color = CCTerm.dim)) { append(" (" + parts.joinToString(" · ") + ")") }
            }
        }
        ReadingText(lbl, Modifier.padding(start = 8.dp), fontSize = 12.sp, fontFamily = Mono)
    }
}

/**
 * The ✻ decorative mark — pulses (opacity 0.35↔1, 650ms) while [animate] is true.
 */
@Composable
private fun PulsingAsterisk(animate: Boolean, color: Color, size: TextUnit = CodeSize) {
    // Toggling animate adds or removes the transition from composition, so re-enabling restarts
    // the pulse from 0.35.
    val alpha = if (animate) {
        val tr = rememberInfiniteTransition(label = "asterisk")
        tr.animateFloat(
            initialValue = 0.35f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
            label = "asteriskAlpha",
        ).value
    } else 1f
    ReadingText("✻", Modifier.alpha(alpha), color = color, fontSize = size,
        fontWeight = FontWeight.Bold, fontFamily = Mono)
}

// ── Markdown-ish segmentation ────────────────────────────────────────────────

private fun splitCodeBlocks(text: String): List<MdSegment> {
    // Only letters form the language tag, and the lazy body stops at the next fence; an unclosed
    // fence stays prose. "a```kt\nx```b" gives Prose("a"), Code("x", "kt"), Prose("b").
    val regex = Regex("```([a-zA-Z]*)\\n?([\\s\\S]*?)```")
    val out = mutableListOf<MdSegment>()
    var last = 0
    regex.findAll(text).forEach { mr ->
        if (mr.range.first > last) {
            val pre = text.substring(last, mr.range.first)
            if (pre.isNotEmpty()) out += MdSegment.Prose(pre)
        }
        out += MdSegment.Code(mr.groupValues[2], mr.groupValues[1].ifEmpty { null })
        // range.last is inclusive, hence the +1.
        last = mr.range.last + 1
    }
    if (last < text.length) {
        val rest = text.substring(last)
        if (rest.isNotEmpty()) out += MdSegment.Prose(rest)
    }
    // Empty input still yields one Prose segment, never an empty list.
    if (out.isEmpty()) out += MdSegment.Prose(text)
    return out
}

// ── Block parser: display $$ math split out, the rest parsed line by line ────

private fun parseBlocks(text: String): List<Block> {
    val blocks = mutableListOf<Block>()
    // Display math is split out first so its lines never reach the line parser; block order
    // follows the text.
    for (span in MathRenderer.splitDisplayMath(text)) {
        when (span) {
            is MathRenderer.Span.Display -> blocks += Block.Math(span.latex)
            is MathRenderer.Span.Text    -> parseBlockLines(span.text, blocks)
        }
    }
    return blocks
}
