/*
 * Pins a composer to the bottom of a chat screen, either floating over a "paper" content area or
 * sitting below it. While the keyboard is open it can also draw a fading backdrop behind the
 * composer. FloatingComposerLayout measures the composer first. It then uses the composer's height
 * to size the paper and publishes that height through a composition local, which paper content
 * reads back with paperComposerCover. The backdrop is attached only in overlay mode.
 */
package com.belmevo.app.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 纸面向下方多铺出的 padding（composer 覆盖高度，单位 dp）。 */
@Composable
fun paperComposerCover(): Dp {
    // Outside FloatingComposerLayout, or when overlayPaper is false, the local keeps its default
    // and this returns 0 dp.
    val density = LocalDensity.current
    return with(density) { LocalComposerCoverPixels.current.toDp() }
}

@Composable
fun FloatingComposerLayout(
  modifier: Modifier = Modifier,
  overlayPaper: Boolean = true,
  keyboardBackdrop: Color? = null,
  composer: @Composable ColumnScope.() -> Unit,
  paper: @Composable ColumnScope.() -> Unit,
) {
  // The composer must be subcomposed and measured before the paper, because the paper's height and
  // cover value both depend on composerPlaceable.height.
  SubcomposeLayout(modifier = modifier) { constraints ->
    val effectiveBackdrop = keyboardBackdrop.takeIf { overlayPaper }
    val composerPlaceable =
      subcompose("composer") {
          Column(
            modifier =
              Modifier.fillMaxWidth()
                .then(
                  if (effectiveBackdrop != null) Modifier.keyboardBackdrop(effectiveBackdrop)
                  else Modifier
                ),
          ) {
            composer()
          }
        }
        .single()
        .measure(constraints.copy(minHeight = 0))

    // Example: maxHeight 800 and composer 120 give a paper height of 800 with a cover of 120 when
    // overlaying, or 680 with a cover of 0 otherwise.
    val totalHeight = constraints.maxHeight
    // 直通：纸面让出 composer 区高度，避免「纸面在输入栏下」。
    val paperHeight =
      if (overlayPaper) totalHeight else (totalHeight - composerPlaceable.height).coerceAtLeast(0)
    val paperPlaceable =
      subcompose("paper") {
          CompositionLocalProvider(
            LocalComposerCoverPixels provides if (overlayPaper) composerPlaceable.height else 0,
          ) {
            Column(modifier = Modifier.fillMaxSize()) { paper() }
          }
        }
        .single()
        .measure(
          constraints.copy(minHeight = paperHeight, maxHeight = paperHeight),
        )

    layout(paperPlaceable.width, totalHeight) {
      paperPlaceable.placeRelative(0, 0)
      // The composer's top edge lands at totalHeight minus its height (680 in the example), so it
      // always ends at the layout's bottom.
      composerPlaceable.placeRelative(0, totalHeight - composerPlaceable.height)
    }
  }
}

/** Keyboard surface that reads as an upward extension of the composer (squircle top seam). */
@Composable
private fun Modifier.keyboardBackdrop(color: Color): Modifier {
  val ime = WindowInsets.ime
  val density = LocalDensity.current
  // The target is 1 whenever the IME bottom inset is positive, so the surface fades in or out over
  // 180 ms as the keyboard appears or hides.
  val alpha by
    animateFloatAsState(
      targetValue = if (ime.getBottom(density) > 0) 1f else 0f,
      animationSpec = tween(durationMillis = 180),
      label = "keyboardBackdrop",
    )
  return this.drawBehind {
    if (alpha <= 0f) return@drawBehind
    val insetPx = BackdropInset.toPx()
    // The value is negative, so the shape starts 10 dp above the composer's top and draws outside
    // its bounds.
    val extendPx = -BackdropOutset.toPx()
    val squircleTop = extendPx
    val squircleHeight = size.height - squircleTop
    // Drawing is skipped when the insets leave no width or the shape would have no height.
    if (squircleHeight <= 0f || size.width <= insetPx * 2f) return@drawBehind

    val featherHeight = BackdropFeather.toPx()
    // Example: a 100 px composer at density 1 gives a shape height of 110 px and a stop of 20/110
    // ≈ 0.18.
    val featherStop = (featherHeight / squircleHeight).coerceIn(0f, 1f)
    val radiusPx = BackdropCorner.toPx()
    val left = insetPx
    val top = squircleTop
    val right = size.width - insetPx
    val bottom = size.height
    val squirclePath =
      Path().apply {
        addRoundRect(
          RoundRect(
            left = left,
            top = top,
            right = right,
            bottom = bottom,
            topLeftCornerRadius = CornerRadius(radiusPx),
            topRightCornerRadius = CornerRadius(radiusPx),
            // Bottom seam: square corners butt against the screen edge — read as one sheet.
            bottomLeftCornerRadius = CornerRadius.Zero,
            bottomRightCornerRadius = CornerRadius.Zero,
          ),
        )
      }
    val gradient =
      Brush.verticalGradient(
        colorStops =
          arrayOf(
            0f to Color.Transparent,
            featherStop to color.copy(alpha = 0.95f),
            1f to color,
          ),
        startY = top,
        endY = bottom,
      )
    drawPath(squirclePath, gradient, alpha = alpha)
  }
}

/** Local: pixel height of composer shell (for paper bottom cover). Default 0. */
private val LocalComposerCoverPixels = staticCompositionLocalOf { 0 }

/**
 * Height of the transparent-to-colour fade at the top of the backdrop.
 */
private val BackdropFeather = 20.dp

private val BackdropOutset = 10.dp

/**
 * Horizontal gap between the backdrop and each side of the composer.
 */
private val BackdropInset = 10.dp

private val BackdropCorner = 28.dp
