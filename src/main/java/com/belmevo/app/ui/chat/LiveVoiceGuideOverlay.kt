/*
 * Draws a full-screen guide that dims everything except a pill-shaped cutout around one on-screen
 * element. It also shows a card near the bottom with a title, body text and a confirm button. The
 * caller passes the target's bounds in window coordinates and the overlay host's layout
 * coordinates, and the canvas converts between the two on each draw. Tapping the dimmed area or
 * the button calls the same onDismiss, so the caller decides how the overlay is hidden and whether
 * its dismissal is recorded.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * If either holeInWindow or hostCoordinates is null, the scrim covers the whole area with no
 * cutout, but the card and both dismiss paths still work.
 */
@Composable
internal fun LiveVoiceGuideOverlay(
    holeInWindow: Rect?,
    hostCoordinates: LayoutCoordinates?,
    onDismiss: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Remembered so the same source survives recomposition; together with indication = null,
        // taps on the scrim show no ripple.
        val dismissInteraction = remember { MutableInteractionSource() }
        // Placed before the Column in the Box, so the card is drawn on top of the scrim.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = dismissInteraction,
                    indication = null,
                    onClick = onDismiss
                )
        ) {
            val dimColor = Color.Black.copy(alpha = 0.58f)
            // Dims the whole canvas except a pill-shaped hole around holeInWindow,
            // translated from window coordinates into the host's local space.
            val holePath = Path().apply {
                // With even-odd filling, the area inside both the outer rectangle and the rounded
                // rectangle counts as outside the path, so it stays unpainted and forms the hole.
                fillType = PathFillType.EvenOdd
                // The outer rectangle spans the full canvas size, so without a hole everything is
                // dimmed.
                addRect(androidx.compose.ui.geometry.Rect(Offset.Zero, size))
                val host = hostCoordinates
                if (holeInWindow != null && host != null) {
                    // Read on every draw, so the hole follows the host if it moves. Subtracting
                    // the host offset maps window coordinates into canvas space: with a target top
                    // of 900 and a host at window y 100, the local top is 900 - 100 - 10 = 790.
                    val hostPos = host.positionInWindow()
                    // Grows the target by 10 canvas pixels on each side, so the hole leaves a
                    // margin around the element.
                    val localRect = androidx.compose.ui.geometry.Rect(
                        left = holeInWindow.left - hostPos.x - 10f,
                        top = holeInWindow.top - hostPos.y - 10f,
                        right = holeInWindow.right - hostPos.x + 10f,
                        bottom = holeInWindow.bottom - hostPos.y + 10f
                    )
                    // A corner radius of half the height gives fully rounded ends. For example, a
                    // 48-pixel-tall target becomes 68 pixels tall with a 34-pixel radius.
                    addRoundRect(
                        RoundRect(
                            rect = localRect,
                            cornerRadius = CornerRadius(
                                x = (localRect.bottom - localRect.top) / 2f,
                                y = (localRect.bottom - localRect.top) / 2f
                            )
                        )
                    )
                }
            }
            drawPath(path = holePath, color = dimColor)
        }

        // The first padding comes before the background, so the 20 dp side and 120 dp bottom
        // margins stay transparent; the later 16 dp padding sits inside the white card.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = 20.dp, vertical = 120.dp)
                .widthIn(max = 320.dp)
                .background(Color.White, RoundedCornerShape(18.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = L10n.liveVoiceGuideTitle,
                color = QuanemexColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = L10n.liveVoiceGuideBody,
                color = QuanemexColors.textSecondary,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 10.dp)
            )
            // Acts as the confirm button and keeps the default click indication, unlike the scrim.
            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(QuanemexColors.accent, RoundedCornerShape(14.dp))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = L10n.liveVoiceGuideGotIt,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
