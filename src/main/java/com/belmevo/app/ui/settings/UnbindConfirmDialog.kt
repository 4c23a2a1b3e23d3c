/*
 * Shows a modal bottom sheet asking the user to confirm an unbind, laid out as a timeline of what
 * happens immediately, during a grace period and, if any, what is retained. UnbindConfirmDialog
 * turns the manifest into UnbindConsequenceStep values and hands each to ConsequenceRow, which
 * pairs a TimelineRail dot and connector with the step's header, optional subtitle and items. The
 * caller owns busy, error and both callbacks, and the sheet only reports confirm and dismiss. The
 * caller must therefore set busy while the unbind runs, and afterwards either clear it or stop
 * showing the sheet.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.theme.QuanemexDimens
import com.belmevo.app.util.L10n

/**
 * Unbind confirmation sheet: a consequence timeline built from the manifest, the manifest's
 * caveat, an optional [error], and a destructive confirm.
 *
 * While [busy], dismissing the sheet and both buttons are disabled.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnbindConfirmDialog(
    manifest: UnbindManifest,
    instanceLabel: String? = null,
    busy: Boolean = false,
    error: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    L10n.languageFlow.collectAsState()
    // Example: displayName "Mail" with label "work" gives "Mail (work)", and a null label gives
    // just "Mail".
    val title = instanceLabel?.let { "${manifest.displayName} ($it)" } ?: manifest.displayName

    // The sheet opens fully expanded, with no half-height resting state.
    // While busy, the sheet refuses to move to hidden.
    val currentBusy = rememberUpdatedState(busy)
    // confirmValueChange is captured once by the remembered sheet state, so it reads busy through
    // rememberUpdatedState to see the latest value instead of the value from the first
    // composition.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || !currentBusy.value },
    )
    // Steps always come in the order immediate, grace, retained. Immediate and grace are added
    // even when their item lists are empty, while retained is added only when it has items.
    val steps = buildList {
        add(UnbindConsequenceStep(L10n.unbindSectionImmediate, L10n.unbindSectionImmediateSub,
            manifest.immediate, QuanemexColors.error, hollow = false))
        add(UnbindConsequenceStep(L10n.unbindSectionGrace, L10n.unbindSectionGraceSub,
            manifest.grace, QuanemexColors.textTertiary, hollow = false))
        if (manifest.retained.isNotEmpty()) {
            // Retained data is marked with a hollow dot.
            add(UnbindConsequenceStep(L10n.unbindSectionRetained, null,
                manifest.retained, QuanemexColors.textTertiary, hollow = true))
        }
    }

    // The busy check here covers dismissal by scrim tap or back, and confirmValueChange covers
    // swiping down. Together they keep the sheet open while busy.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = sheetState,
        containerColor = QuanemexColors.surfaceLight,
    ) {
        // verticalScroll keeps the buttons reachable when a long manifest makes the content taller
        // than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = QuanemexDimens.spacingLG)
                .padding(bottom = QuanemexDimens.spacingXL),
            verticalArrangement = Arrangement.spacedBy(QuanemexDimens.spacingLG),
        ) {
            Text(
                text = L10n.unbindSheetTitle(title),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                color = QuanemexColors.textPrimary,
            )

            // Consequence timeline.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(QuanemexDimens.radiusLG))
                    .background(QuanemexColors.background)
                    .padding(QuanemexDimens.spacingLG),
            ) {
                // isLast comes from the index, so only the final row drops its connector line and
                // bottom padding. Example: with three steps, only i == 2 is last.
                steps.forEachIndexed { i, step -> ConsequenceRow(step, isLast = i == steps.lastIndex) }
            }

            // Manifest caveat, when present.
            manifest.caveat?.let {
                Text(it, fontSize = 12.sp, color = QuanemexColors.textTertiary)
            }

            // A null error shows nothing. Otherwise the message appears below the caveat in the
            // same error colour as the immediate step.
            error?.let {
                Text(it, fontSize = 12.sp, color = QuanemexColors.error)
            }

            // Destructive confirm.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(QuanemexDimens.radiusMD))
                    .background(QuanemexColors.error)
                    .clickable(enabled = !busy, onClick = onConfirm)
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While busy, the spinner replaces the label, and the disabled clickable above
                // keeps onConfirm from firing again.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else {
                    Text(
                        text = L10n.unbindConfirm,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color.White,
                    )
                }
            }

            // Cancel calls onDismiss directly without animating the sheet state to hidden, so the
            // sheet closes only when the caller stops composing it.
            Text(
                text = L10n.cancel,
                fontSize = 15.sp,
                color = QuanemexColors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !busy, onClick = onDismiss)
                    .padding(vertical = 10.dp),
            )
        }
    }
}

@Composable
private fun ConsequenceRow(step: UnbindConsequenceStep, isLast: Boolean) {
    // IntrinsicSize.Min gives the row a definite height taken from its tallest child. Without it,
    // the rail's fillMaxHeight and the connector's weight would have no bound to stretch to.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The rail takes only the colour, the hollow flag and isLast; the text side is laid out
        // independently in the weighted column.
        TimelineRail(step.dot, step.hollow, isLast)
        // Bottom spacing between steps, none after the last.
        Column(
            modifier = Modifier.weight(1f).padding(bottom = if (isLast) 0.dp else QuanemexDimens.spacingLG),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(step.header, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = QuanemexColors.textPrimary)
            // A null subtitle, as retained steps always have, adds no line and no extra 4dp gap.
            step.sub?.let { Text(it, fontSize = 12.sp, color = QuanemexColors.textTertiary) }
            // Each item becomes its own line, and an empty list leaves just the header and
            // subtitle.
            step.items.forEach { item -> Text(item, fontSize = 13.sp, color = QuanemexColors.textSecondary) }
        }
    }
}

/** The step's dot, with a line down to the next step unless this is the last one. */
@Composable
private fun TimelineRail(dot: Color, hollow: Boolean, isLast: Boolean) {
    // The 8dp width matches the dot size, and fillMaxHeight lets the connector below use the
    // height the intrinsic-sized row provides.
    Column(
        modifier = Modifier.width(8.dp).fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Inset the dot from the top.
        Spacer(Modifier.height(5.dp))
        val dotBase = Modifier.size(8.dp)
        // drawCircle defaults to a radius of half the 8dp box, so the 1.5dp ring stroke sits
        // centred on the box edge rather than fully inside it.
        val dotShape = if (hollow) {
            // Ring stroked in the step colour.
            Modifier.drawBehind {
                drawCircle(dot, style = Stroke(width = 1.5.dp.toPx()))
            }
        } else {
            // Clipping before background turns the filled square into a circle of the step colour.
            Modifier.clip(CircleShape).background(dot)
        }
        Box(dotBase.then(dotShape))
        // The connector's weight(1f) takes whatever rail height remains after the 5dp inset, the
        // 8dp dot and its 2dp gap. It therefore reaches the row's bottom, which includes the text
        // column's bottom padding.
        if (!isLast) {
            Box(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .width(1.dp)
                    .weight(1f)
                    .background(QuanemexColors.divider),
            )
        }
    }
}
