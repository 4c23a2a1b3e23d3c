/*
 * Renders the text of a sent chat message with a small time-and-check stamp pinned to its
 * bottom-right, and defines the bubble shape and fill that go around it. OutgoingMessageText
 * measures the body twice, once as a child Text and once through a TextMeasurer, to find where the
 * last line ends. It then decides whether the stamp shares that line or drops below it.
 * OutgoingMessageStamp draws the optional HH:mm time and a check mark. Both composables emit no
 * receipt when there is no time and no confirmation. outgoingMessageTime turns a wire instant
 * string into epoch milliseconds for sentAt.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.util.L10n

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.math.ceil
import kotlin.math.max

/**
 * Uses start/end corners, so the tighter 6dp bottom-end corner mirrors to the other side in
 * right-to-left layouts.
 */
internal val QuanemexUserBubbleShape = RoundedCornerShape(
    topStart = 20.dp,
    topEnd = 20.dp,
    bottomEnd = 6.dp,
    bottomStart = 20.dp
)
internal val QuanemexUserBubbleFill: Color = Color(0xFFEDEEF1)

/** Parses an exchange timestamp. Malformed or absent wire data yields null rather than a locally fabricated time. */
internal fun outgoingMessageTime(timestamp: String?): Long? =
    timestamp?.let { raw -> runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull() }

/**
 * Pins the time/check stamp to the content's true bottom-right, including for a
 * multi-line body. When the stamp fits beside the last text line it shares that
 * line; otherwise it gets its own line below the text.
 *
 * Missing time and an absent [confirmed] state mean there is no outgoing receipt:
 * the ordinary Text is emitted unchanged instead of faking either fact.
 */
@Composable
internal fun OutgoingMessageText(
    text: AnnotatedString,
    sentAt: Long?,
    confirmed: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    val ambient = LocalTextStyle.current
    // Explicit arguments override the ambient style only where they are given, because Unspecified
    // sizes and null font values leave the ambient ones in place during merge.
    val style = ambient.merge(TextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        lineHeight = lineHeight
    ))
    if (sentAt == null && !confirmed) {
        Text(text = text, modifier = modifier, style = style)
        return
    }
    val measurer = rememberTextMeasurer()
    // The policy captures text and style for its second measurement, so it is rebuilt when they
    // change. Stamp changes need no new policy because the stamp is measured as a child on every
    // pass.
    val measurePolicy = remember(text, measurer, style) {
        MeasurePolicy { measurables, outerConstraints ->
            val exact = outerConstraints.copy(minWidth = 0, minHeight = 0)
            // Indices follow the Layout content order: 0 is the body Text and 1 is the stamp Row.
            val body = measurables[0].measure(exact)
            val stamp = measurables[1].measure(exact)
            // Re-measures the same text, style and max width only to get line geometry such as
            // getLineRight, which the child Text does not expose.
            val laid = measurer.measure(
                text = text,
                style = style,
                constraints = Constraints(maxWidth = exact.maxWidth)
            )
            val last = laid.lineCount - 1
            // Example: the last line ends at 120.4px, which rounds up to 121. Add an 8dp gap (16px
            // at density 2) and a 60px stamp to get 197. With maxWidth 240 the stamp fits beside
            // the last line.
            val compactWidth = (if (last >= 0) ceil(laid.getLineRight(last)).toInt() else 0) +
                8.dp.roundToPx() + stamp.width
            val compact = compactWidth <= exact.maxWidth
            // In the compact case the box widens enough to hold the stamp after the last line.
            // Otherwise it is as wide as the wider of the body and the stamp.
            val width = outerConstraints.constrainWidth(max(
                body.width,
                max(stamp.width, if (compact) compactWidth else 0)
            ))
            // Example: a 40px body with a 16px stamp is 56px tall when stacked, but 40px when
            // compact.
            val height = outerConstraints.constrainHeight(when {
                // When the stamp doesn't fit beside the last line, it gets
                // its own line below the text instead of being compressed.
                !compact && text.isNotEmpty() -> body.height + stamp.height
                else -> max(body.height, stamp.height)
            })
            // The stamp sits at the bottom-right of the final box. In the compact case that lines
            // it up with the last text line.
            layout(width, height) {
                body.placeRelative(0, 0)
                stamp.placeRelative(
                    x = width - stamp.width,
                    y = height - stamp.height
                )
            }
        }
    }
    Layout(
        modifier = modifier,
        content = {
            Text(text = text, style = style)
            OutgoingMessageStamp(sentAt = sentAt, confirmed = confirmed)
        },
        measurePolicy = measurePolicy
    )
}

@Composable
internal fun OutgoingMessageStamp(
    sentAt: Long?,
    confirmed: Boolean,
    modifier: Modifier = Modifier
) {
    // Applies the same empty-receipt rule as OutgoingMessageText, so a direct use with no time and
    // no confirmation draws nothing.
    if (sentAt == null && !confirmed) return
    val dark = isSystemInDarkTheme()
    val stampColor = if (dark) Color(0xFFA9B0BC) else Color(0xFF606A77)
    val checkColor = if (dark) Color(0xFF7FD49B) else Color(0xFF137B35)
    // Formats in the device's default zone and is keyed only on sentAt, so recomposition does not
    // reformat the time.
    val timeText = remember(sentAt) {
        sentAt?.let {
            DateTimeFormatter.ofPattern("HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(it))
        }
    }
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        timeText?.let {
            Text(
                text = it,
                color = stampColor,
                fontSize = 11.sp,
                lineHeight = 13.sp
            )
        }
        if (confirmed) {
            // The accessibility label for the check switches language according to L10n.isZh().
            val description = if (L10n.isZh()) "发送已确认" else "Send confirmed"
            Canvas(
                modifier = Modifier.size(11.dp).semantics {
                    contentDescription = description
                }
            ) {
                // The check is two round-capped strokes that meet at (0.40w, 0.72h). Coordinates
                // are fractions of the 11dp canvas, so the mark scales with density.
                val w = size.width
                val h = size.height
                val stroke = 1.5.dp.toPx()
                drawLine(
                    color = checkColor,
                    start = Offset(w * 0.13f, h * 0.48f),
                    end = Offset(w * 0.40f, h * 0.72f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = checkColor,
                    start = Offset(w * 0.40f, h * 0.72f),
                    end = Offset(w * 0.89f, h * 0.26f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}
