/*
 * Lays out an agent rail that morphs between a collapsed row of small overlapping icons and an
 * expanded row of spaced icons, driven by a progress value clamped to 0..1. The measure policy
 * reads progress during measurement, so a change in its value re-runs measure and placement
 * without recomposition. Children are measured once at full size. Width, height, icon size and gap
 * are then interpolated from progress. Icons are right-anchored and scaled through graphics
 * layers, while the hint and collapse button fade in with progress.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun AgentRailMotionLayout(
  progress: State<Float>,
  showsMonitor: Boolean,
  modifier: Modifier = Modifier,
  hint: @Composable () -> Unit,
  monitor: @Composable () -> Unit,
  agents: @Composable () -> Unit,
  collapse: @Composable () -> Unit,
) {
  // The policy is rebuilt only when the progress holder or the monitor flag changes, and reading
  // progress.value inside measure is what triggers relayout.
  val policy = remember(progress, showsMonitor) {
    object : MeasurePolicy {
      // Children are laid out as: hint, optional monitor, agent items, collapse button.
      override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val rail = PreferredMacAgentRailPolicy
        // The agent count excludes the hint, the collapse button and the monitor when it is shown.
        // For example, six children with a monitor give 3 agents.
        val extraCount = (measurables.size - 2 - if (showsMonitor) 1 else 0).coerceAtLeast(0)
        val largeSize = 44.dp.toPx()
        val smallSize = 22.dp.toPx()
        val gap = 10.dp.toPx()
        val overlap = 10.dp.toPx()
        val collapseSize = 28.dp.roundToPx()
        val logoHeight = 16.dp.roundToPx()
        val expandedWidth = rail.logoRowWidthDp(extraCount, true, showsMonitor).dp.roundToPx()
        val collapsedWidth = rail.logoRowWidthDp(extraCount, false, showsMonitor).dp.roundToPx()
        val hintPlaceable = measurables.first().measure(Constraints.fixed(constraints.constrainWidth(expandedWidth), logoHeight))
        // Every middle child is measured at 44dp and shrunk later by layer scaling, so it is never
        // remeasured while the rail animates.
        val itemPlaceables = measurables.drop(1).dropLast(1).map {
          it.measure(Constraints.fixed(largeSize.roundToInt(), largeSize.roundToInt()))
        }
        val collapsePlaceable = measurables.last().measure(Constraints.fixed(collapseSize, collapseSize))
        val value = progress.value.coerceIn(0f, 1f)
        val width = constraints.constrainWidth((collapsedWidth + (expandedWidth - collapsedWidth) * value).roundToInt())
        val collapsedHeight = rail.logoRowHeightDp(false).dp.toPx()
        val expandedHeight = rail.logoRowHeightDp(true).dp.toPx()
        val height = constraints.constrainHeight((collapsedHeight + (expandedHeight - collapsedHeight) * value).roundToInt())
        // At progress 0 icons are 22dp with a -10dp gap, so they overlap, and at 1 they are 44dp
        // with a 10dp gap. At 0.5 that gives 33dp with no gap.
        val itemSize = smallSize + (largeSize - smallSize) * value
        val itemGap = -overlap + (gap + overlap) * value

        return layout(width, height) {
          hintPlaceable.placeWithLayer(
            x = width - hintPlaceable.width,
            y = (height - itemSize - logoHeight - 4.dp.toPx()).roundToInt(),
          ) { alpha = value }

          // This is the span from the first icon's left edge to the rail's right edge, including
          // room for the collapse button. For example, 2 agents plus a monitor at progress 1 with
          // 1px per dp gives 2*44+10+28+10+44 = 180, so placement starts at width-180.
          val fixedExtent = (if (extraCount > 0) extraCount * itemSize + (extraCount - 1) * itemGap + collapseSize * value else 0f) +
            if (showsMonitor) (if (extraCount > 0) gap else 0f) + itemSize else 0f
          var x = width - fixedExtent
          val y = height - itemSize
          itemPlaceables.forEachIndexed { index, placeable ->
            placeable.placeWithLayer(x.roundToInt(), y.roundToInt()) {
              // Scaling from the top-left corner keeps each icon's placed corner fixed while it
              // shrinks.
              transformOrigin = TransformOrigin(0f, 0f)
              scaleX = itemSize / largeSize
              scaleY = itemSize / largeSize
            }
            // When shown, the monitor is always index 0 and keeps the full gap after it.
            x += itemSize + if (showsMonitor && index == 0) gap else itemGap
          }

          if (extraCount > 0) {
            // At progress 0 this is placed at the right edge, fully transparent, and it slides in
            // as progress grows.
            collapsePlaceable.placeWithLayer(
              x = (width - collapseSize * value).roundToInt(),
              y = (y + (itemSize - collapseSize) / 2f).roundToInt(),
            ) { alpha = value }
          }
        }
      }
    }
  }

  // The child order here must match the index assumptions made in measure.
  Layout(
    modifier = modifier,
    content = {
      hint()
      if (showsMonitor) monitor()
      agents()
      collapse()
    },
    measurePolicy = policy,
  )
}
