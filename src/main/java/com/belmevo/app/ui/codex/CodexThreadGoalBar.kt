/*
 * Draws a status bar, an objective editor dialog and a completion footnote for a thread goal, all
 * fed by CodexThreadGoalController. The bar collects controller.state, hides itself when there is
 * no goal or it is "complete", and refreshes a clock once per second while the state is ticking so
 * elapsed time advances. Its clear and pause/resume buttons call controller.perform, while edit
 * calls beginEdit and hands any draft to onEdit. The caller then shows CodexGoalEditDialog, which
 * saves through perform("edit", ...) with the draft's expectedUpdatedAt and closes itself if the
 * goal disappears.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * A bar showing the thread goal with action buttons.
 *
 * [onEdit] receives a goal draft when the "edit" button is tapped. The
 * caller can present [CodexGoalEditDialog] with it.
 */
@Composable
fun CodexThreadGoalBar(
    controller: CodexThreadGoalController,
    onEdit: (CodexGoalEditDraft) -> Unit
) {
    val state by controller.state.collectAsState()
    // With no goal the composable returns before emitting anything, so the bar takes no space.
    val goal = state.goal ?: return
    // A completed goal also renders nothing here; CodexGoalAchievedFootnote takes a goal and
    // reports how long it took.
    if (goal.status == "complete") return

    // Held across recompositions and seeded with wall-clock time so the first frame already has a
    // usable value.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Drive the elapsed display off a 1Hz tick only while the goal is
    // ticking.
    LaunchedEffect(state.ticking, goal.updatedAt) {
        // Refreshing at once on every restart keeps the display from showing a stale time after
        // updatedAt or ticking changes.
        now = System.currentTimeMillis()
        // When ticking turns false the key change cancels this coroutine and relaunches it, and
        // the loop then exits after one refresh.
        while (state.ticking) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }

    // A null elapsed value shows as zero; e.g. 65400 ms becomes 65 seconds in formatDuration,
    // since integer division drops the 400 ms.
    val elapsedMs = state.elapsedMs(now) ?: 0L

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(CodexTUITheme.rowBg)
            .border(1.dp, CodexTUITheme.cardBorder, RoundedCornerShape(14.dp))
            .heightIn(min = 40.dp)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = LucideIcons.focus,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = CodexTUITheme.fg
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The non-filling weight lets the status label shrink and ellipsize first, keeping the
        // duration and token texts whole.
        Text(
            text = CodexGoalPolicy.statusLabel(goal.status),
            color = CodexTUITheme.fg,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        Text(
            text = " · ${CodexGoalPolicy.formatDuration(elapsedMs / 1000)}",
            color = CodexTUITheme.dim,
            fontSize = 13.sp,
            maxLines = 1
        )
        // The token segment and its separator appear only when tokensLabel yields a value.
        CodexGoalPolicy.tokensLabel(goal)?.let {
            Text(
                text = " · $it",
                color = CodexTUITheme.dim,
                fontSize = 13.sp,
                maxLines = 1
            )
        }
        // Takes the remaining width so the buttons sit at the end of the row.
        Spacer(modifier = Modifier.weight(1f))

        GoalButton(
            icon = LucideIcons.trash2,
            label = L10n.codexGoalClear,
            action = "clear",
            state = state,
            onClick = { controller.perform("clear") }
        )
        // No toggle button when toggleAction returns null; any action other than "pause" gets the
        // play icon and resume label.
        CodexGoalPolicy.toggleAction(goal.status)?.let { toggle ->
            GoalButton(
                icon = if (toggle == "pause") LucideIcons.pause else LucideIcons.play,
                label = if (toggle == "pause") L10n.codexGoalPause else L10n.codexGoalResume,
                action = toggle,
                state = state,
                onClick = { controller.perform(toggle) }
            )
        }
        // If beginEdit returns null the tap does nothing and no dialog opens.
        GoalButton(
            icon = LucideIcons.maximize,
            label = L10n.codexGoalEdit,
            action = "edit",
            state = state,
            onClick = {
                val draft = controller.beginEdit()
                if (draft != null) onEdit(draft)
            }
        )
    }
}

@Composable
private fun GoalButton(
    icon: ImageVector,
    label: String,
    action: String,
    state: CodexGoalUiState,
    onClick: () -> Unit
) {
    // Only the button whose action matches the pending one shows a spinner.
    val busy = state.pending == action
    // Any pending action disables every button, so a second action cannot start until the first
    // settles.
    val enabled = state.pending == null
    // The button is dimmed to 0.4 while something is pending or the state is not actionable.
    val alpha = if (enabled && state.actionable) 1f else 0.4f
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(
                enabled = enabled,
                onClickLabel = label,
                onClick = onClick
            )
            .alpha(alpha),
        contentAlignment = Alignment.Center
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = CodexTUITheme.dim,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(18.dp),
                tint = CodexTUITheme.fg
            )
        }
    }
}

/**
 * Dialog for editing the goal objective. Dismisses immediately on
 * Save, and whenever the goal disappears.
 */
@Composable
fun CodexGoalEditDialog(
    controller: CodexThreadGoalController,
    draft: CodexGoalEditDraft,
    onDismiss: () -> Unit
) {
    val initial = draft.objective
    // Remembered without a key, so the typed text survives recomposition and a later draft does
    // not reset it.
    var text by remember { mutableStateOf(initial) }

    // Dismiss if the goal is gone.
    val goalGone by remember(controller) {
        // Remembered per controller so the flow is not rebuilt on recomposition, and
        // distinctUntilChanged emits only when goal presence flips; the initial false assumes a
        // goal exists.
        controller.state.map { it.goal == null }.distinctUntilChanged()
    }.collectAsState(initial = false)

    LaunchedEffect(goalGone) {
        // Closes the dialog as soon as the goal is removed, e.g. by a clear.
        if (goalGone) onDismiss()
    }

    val trimmedText = text.trim()
    // Valid means non-blank after trimming and at most 4000 characters; "   " trims to empty and
    // is rejected.
    val isValid = trimmedText.isNotEmpty() && trimmedText.length <= 4000
    // Compared after trimming, so adding only a trailing space is no change: Save stays disabled,
    // yet isDirty turns true and Revert appears.
    val hasChanges = trimmedText != initial.trim()
    val isDirty = text != initial

    // Save closes the dialog before calling perform, sending the trimmed text and the draft's
    // expectedUpdatedAt.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsCodexThreadGoalBar.goalEditTitle,
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 10,
                minLines = 3
            )
        },
        confirmButton = {
            TextButton(
                enabled = isValid && hasChanges,
                onClick = {
                    onDismiss()
                    controller.perform("edit", objective = trimmedText, expectedUpdatedAt = draft.expectedUpdatedAt)
                },
                content = ComposableSingletonsCodexThreadGoalBar.saveLabel,
            )
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Revert appears only when the raw text differs from the draft objective, and
                // restores it exactly.
                if (isDirty) {
                    TextButton(onClick = { text = initial }, content = ComposableSingletonsCodexThreadGoalBar.revertLabel)
                }
                TextButton(
                    onClick = onDismiss,
                    content = ComposableSingletonsCodexThreadGoalBar.cancelLabel,
                )
            }
        }
    )
}

/**
 * Inline footnote shown once a goal completes, stating how long it took.
 */
@Composable
fun CodexGoalAchievedFootnote(goal: CodexThreadGoal) {
    // timeUsedSeconds is converted to Long because formatDuration is also fed whole seconds as
    // Long by the bar.
    val duration = CodexGoalPolicy.formatDuration(goal.timeUsedSeconds.toLong())
    Text(
        text = L10n.codexGoalAchievedIn(duration),
        color = CodexTUITheme.dim,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 0.dp, end = 0.dp, top = 2.dp, bottom = 6.dp)
    )
}
