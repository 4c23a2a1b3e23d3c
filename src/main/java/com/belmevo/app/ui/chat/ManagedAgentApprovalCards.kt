/*
 * Renders a scrollable column of approval cards, each with a title, selectable monospaced details
 * and choice buttons, and passes the picked choice to the suspend submit callback. A remembered
 * progress object holds the per-approval state for the current scope. send calls begin, launches
 * submit, then calls finish, and bumps a revision counter after each step so the cards reread that
 * state. SCOPED choices first open a confirmation dialog with the scope explanation and details,
 * while other choices send on click. A card whose id is waiting or uncertain shows a status line
 * instead of buttons.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import kotlinx.coroutines.launch

/**
 * enabled gates every choice button and the dialog's confirm, and is also handed to
 * progress.begin. submit gets the approval id and the choice id, and its Boolean result goes
 * unchanged to progress.finish.
 */
@Composable
fun ManagedAgentApprovalCards(
    approvals: List<ManagedAgentApproval>,
    scope: String,
    enabled: Boolean,
    submit: suspend (approvalId: String, decision: String) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // The return comes before any remember call, so while the list is empty this call holds no
    // state. When approvals reappear, progress, revision and the pending dialog all start fresh.
    if (approvals.isEmpty()) return
    // progress is not keyed on scope, so it survives scope changes. The sync call below keeps it
    // aligned with the current scope and ids.
    val progress = remember { ManagedAgentApprovalProgress() }
    // Each begin and each finish is followed by an increment, and the card loop reads this value,
    // so cards are redrawn when progress changes.
    var revision by remember { mutableIntStateOf(0) }
    val approvalIds = approvals.map(ManagedAgentApproval::id).toSet()
    // Keyed on the id set, not the list, so reordering does not rerun sync. For example, going
    // from [a, b] to [b, a] skips sync, while going to [a] syncs with {a}. This also runs on first
    // composition.
    remember(scope, approvalIds) { progress.sync(scope, approvalIds) }
    val coroutineScope = rememberCoroutineScope()
    // Holds the SCOPED choice awaiting confirmation. It is keyed on scope, so a scope change
    // discards any open dialog.
    var pendingScoped by remember(scope) {
        mutableStateOf<Pair<ManagedAgentApproval, ManagedAgentApproval.Choice>?>(null)
    }

    // The direct buttons and the dialog's confirm button both go through here.
    fun send(approval: ManagedAgentApproval, choice: ManagedAgentApproval.Choice) {
        // When begin returns false, nothing is launched and revision stays unchanged.
        if (!progress.begin(approval.id, scope, enabled)) return
        revision++
        coroutineScope.launch {
            // The coroutine belongs to this composition's scope, so leaving composition cancels it
            // and takes the catch path.
            val sent = try {
                submit(approval.id, choice.id)
            } catch (error: Throwable) {
                // 取消或异常时也要结束本地忙碌状态，然后继续抛出。
                progress.finish(approval.id, scope, false)
                revision++
                throw error
            }
            // On the normal path, submit's own result decides what finish records.
            progress.finish(approval.id, scope, sent)
            revision++
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        approvals.forEach { approval ->
            // 读取 revision，使进度变化触发重组。
            revision
            val waiting = approval.id in progress.waiting
            val uncertain = approval.id in progress.uncertain
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(QuanemexColors.textTertiary.copy(alpha = 0.08f))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        approval.title,
                        modifier = Modifier
                            .weight(1f)
                            .semantics { heading() },
                        color = QuanemexColors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(approvalCopy("待审批", "Approval needed"), color = QuanemexColors.textSecondary, fontSize = 12.sp)
                }
                approval.details.forEach { detail ->
                    SelectionContainer {
                        Text(detail, color = QuanemexColors.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 17.sp)
                    }
                }
                // If an id is in both sets, the sending text wins.
                if (waiting || uncertain) {
                    Text(
                        if (waiting) {
                            approvalCopy("正在发送审批决定…", "Sending your decision…")
                        } else {
                            approvalCopy("审批结果待确认，请刷新核对。", "Approval outcome unconfirmed. Refresh to check.")
                        },
                        color = QuanemexColors.textSecondary,
                        fontSize = 12.sp,
                    )
                } else {
                    // 非范围授权的选项放在同一行等宽排列。
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // ONCE gets a filled button, and any other non-scoped style gets an
                        // outlined one. Each has weight 1, so three choices each take a third of
                        // the row.
                        approval.choices.filter { it.style != ManagedAgentApproval.Style.SCOPED }.forEach { choice ->
                            if (choice.style == ManagedAgentApproval.Style.ONCE) {
                                Button(
                                    onClick = { send(approval, choice) },
                                    modifier = Modifier.weight(1f),
                                    enabled = enabled,
                                ) { Text(choice.title) }
                            } else {
                                OutlinedButton(
                                    onClick = { send(approval, choice) },
                                    modifier = Modifier.weight(1f),
                                    enabled = enabled,
                                ) { Text(choice.title) }
                            }
                        }
                    }
                    // 范围授权占满卡片宽度，点击后先在对话框中展示完整范围再发送。
                    approval.choices.filter { it.style == ManagedAgentApproval.Style.SCOPED }.forEach { choice ->
                        OutlinedButton(
                            onClick = { pendingScoped = approval to choice },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                        ) { Text(choice.title) }
                    }
                }
            }
        }
    }
    // The pair was captured at click time. The dialog shows only while an approval equal to it
    // under == is still in the list.
    pendingScoped?.let { (approval, choice) ->
        if (approvals.any { it == approval }) {
            // Confirm clears pendingScoped before calling send, so the dialog closes even if begin
            // rejects the send.
            AlertDialog(
                onDismissRequest = { pendingScoped = null },
                title = { Text(choice.title) },
                text = {
                    Column(
                        modifier = Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The explanation is optional, and scopeDetails may be empty, which leaves
                        // the dialog with only its buttons.
                        approval.scopeExplanation?.let { Text(it) }
                        approval.scopeDetails.forEach { detail ->
                            Text(detail, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingScoped = null
                            send(approval, choice)
                        },
                        enabled = enabled,
                    ) { Text(choice.title) }
                },
                dismissButton = {
                    TextButton(onClick = { pendingScoped = null }) { Text(approvalCopy("取消", "Cancel")) }
                },
            )
        } else {
            // This is set during composition, which triggers another recomposition in which no
            // dialog is drawn.
            pendingScoped = null
        }
    }
}

/**
 * L10n.isZh() is checked on every call, so the language follows whatever it reports at
 * recomposition time.
 */
private fun approvalCopy(zh: String, en: String): String = if (L10n.isZh()) zh else en
