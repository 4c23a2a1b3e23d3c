package com.belmevo.app.ui.chat

import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

// Dropdown menu content of the computer picker in ComputerMonitor.
@Composable
private fun ColumnScope.computerMonitorMenuContent(
    onClear: (() -> Unit)?,
    onSelectDefault: () -> Unit,
    showSecondaryItem: Boolean,
    onSelectSecondary: () -> Unit,
    showTaskItems: Boolean,
    computers: List<Pair<String, String>>,
    onPickTask: (String) -> Unit,
    onPickAlso: (String) -> Unit,
    onOpenComputer: (String) -> Unit,
    selectedExtras: List<String>,
    menuOpen: MutableState<Boolean>,
    phase: AgentRailComputerPhase?,
) {
    // The unselect row is offered only when a clear callback is given.
    if (onClear != null) {
        DropdownMenuItem(
            text = { Text(unselectComputerLabel()) },
            onClick = {
                menuOpen.value = false
                onClear()
            },
        )
    }
    DropdownMenuItem(
        text = { Text(defaultComputerLabel()) },
        onClick = {
            menuOpen.value = false
            onSelectDefault()
        },
    )
    if (showSecondaryItem) {
        DropdownMenuItem(
            text = { Text(secondaryComputerLabel()) },
            onClick = {
                menuOpen.value = false
                onSelectSecondary()
            },
        )
    }
    if (showTaskItems) {
        computers.forEach { (id, name) ->
            val chosenId = (phase as? AgentRailComputerPhase.Chosen)?.id
            DropdownMenuItem(
                text = {
                    val checkTask = if (id == chosenId) "✓ " else ""
                    val taskLabel = if (L10n.isZh()) {
                        "任务使用：$name"
                    } else {
                        "Use for tasks: $name"
                    }
                    Text("$checkTask$taskLabel")
                },
                onClick = {
                    menuOpen.value = false
                    onPickTask(id)
                },
            )
            // "Also use" rows appear only after a task computer is chosen, and never for that
            // chosen computer itself.
            if (chosenId != null && id != chosenId) {
                val alsoSelected = id in selectedExtras
                // The task computer counts toward the cap of 8, so at most 7 extras can be picked.
                // Once 7 are selected, unchecked rows are disabled, but checked rows stay enabled
                // so they can still be removed.
                val maxComputers = 8
                // Toggling an extra computer keeps the menu open.
                DropdownMenuItem(
                    text = {
                        val alsoCheck = if (alsoSelected) "✓ " else ""
                        val alsoLabel = if (L10n.isZh()) {
                            "同时使用：$name"
                        } else {
                            "Also use: $name"
                        }
                        Text("$alsoCheck$alsoLabel")
                    },
                    onClick = {
                        onPickAlso(id)
                    },
                    enabled = alsoSelected || selectedExtras.size < maxComputers - 1,
                )
            }
        }
    }
    // Open rows are listed for every computer even when task rows are hidden.
    computers.forEach { (id, name) ->
        DropdownMenuItem(
            text = {
                val prefix = if (L10n.isZh()) "打开电脑：" else "Open computer: "
                Text(prefix + name)
            },
            onClick = {
                menuOpen.value = false
                onOpenComputer(id)
            },
        )
    }
}

@Composable
private fun MonitorGlyph(
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Icon(
        LucideIcons.Monitor,
        contentDescription = null,
        tint = tint,
        modifier = modifier,
    )
}

// Reduced motion is on when the system animator duration scale is 0.
@Composable
private fun systemReduceMotion(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        // The setting is read once per context and not re-read while composed. If it is missing,
        // it falls back to 1f, so reduced motion stays off.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}
