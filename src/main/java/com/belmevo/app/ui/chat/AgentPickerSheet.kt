/*
 * Shows a modal bottom sheet that lists agents for picking, deleting or creating one, and guards
 * each delete behind a confirmation dialog. Row taps, the trailing create row and a confirmed
 * delete go out through the caller's callbacks. The only state held here is the agent awaiting
 * delete confirmation, which the trash icon sets and the dialog clears.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.chat.ChatViewModel.PickerOption
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Selecting an agent only calls onSelect and does not close the sheet; the sheet closes only when
 * the caller reacts to onDismiss, which fires from the sheet's own dismiss request.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentPickerSheet(
    agents: List<PickerOption>,
    currentAgentId: String,
    onSelect: (String) -> Unit,
    onCreateTapped: () -> Unit,
    onDeleteTapped: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height, with no
    // half-open step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A non-null value shows the confirmation dialog below; it is remembered here, so it lasts
    // across recompositions but resets when this composable leaves composition.
    var agentToDelete by remember { mutableStateOf<PickerOption?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = QuanemexColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            Text(
                L10n.chatAgentTitle,
                color = QuanemexColors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )

            // Capping the height at 420dp keeps a long agent list scrolling inside the sheet
            // rather than growing it.
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // Lazy keys must be unique, so two agents sharing an id would make the list throw;
                // they also keep row state tied to the agent when the list changes.
                items(agents, key = { it.id }) { agent ->
                    val isSelected = agent.id == currentAgentId
                    // The default is whatever agent is first in the list, not a fixed id; for
                    // agents [a, b, c], a gets no trash icon while b and c do, and reordering the
                    // list moves that protection.
                    val isDefault = agents.firstOrNull()?.id == agent.id
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(agent.id) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted column takes the leftover width, pushing the check and
                        // trash icons to the row's end.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                agent.label,
                                color = QuanemexColors.textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                agent.id,
                                color = QuanemexColors.textTertiary,
                                fontSize = 12.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        // A row that is both selected and not the default shows the check, a 12dp
                        // gap, then the trash icon.
                        if (isSelected) {
                            Icon(
                                LucideIcons.check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = QuanemexColors.brand,
                            )
                        }
                        // Destructive action for every agent except the default (first) one
                        if (!isDefault) {
                            Spacer(Modifier.width(12.dp))
                            // This clickable takes the tap for the icon, so pressing it opens the
                            // confirmation dialog instead of selecting the row.
                            Icon(
                                LucideIcons.trash2,
                                contentDescription = L10n.chatAgentDelete,
                                modifier = Modifier
                                    .size(18.dp)
                                    .clickable { agentToDelete = agent },
                                tint = QuanemexColors.error,
                            )
                        }
                    }
                }
                // This fixed key must not equal any agent id, or it would clash with the keys
                // given to the agent rows.
                item(key = "__new_agent__") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onCreateTapped() }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            LucideIcons.circlePlus,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = QuanemexColors.brand,
                        )
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                L10n.chatAgentNewTitle,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                color = QuanemexColors.brand,
                            )
                            Text(
                                L10n.chatAgentNewSubtitle,
                                fontSize = 12.sp,
                                color = QuanemexColors.textTertiary,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the sheet so it layers above it. Confirming calls onDeleteTapped
    // with the captured agent's id before clearing the state, while dismissing or cancelling
    // clears it without deleting. The body text picks its language from L10n.isZh.
    agentToDelete?.let { agent ->
        AlertDialog(
            onDismissRequest = { agentToDelete = null },
            title = { Text(L10n.chatAgentDeleteTitle) },
            text = {
                Text(
                    if (L10n.isZh)
                        "这将永久删除「${agent.label}」及其所有对话历史。"
                    else
                        "This will permanently delete \"${agent.label}\" and all its conversation history.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteTapped(agent.id)
                    agentToDelete = null
                }) {
                    // The error color marks the confirm button as the destructive choice.
                    Text(L10n.chatAgentDeleteConfirm, color = QuanemexColors.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { agentToDelete = null }) {
                    // Cancel only clears the pending agent and makes no callback.
                    Text(L10n.cancel)
                }
            },
        )
    }
}
