/*
 * Shows a QuanemexTaskStore's scheduled tasks as a grouped list or as the detail of one task, and
 * switches between the two through a single remembered detail id. QuanemexTasksSheet collects the
 * store's tasks, load state, pending actions and action error, and asks for a refresh once on
 * entry. It then routes to TaskList, TaskDetail or a "task gone" message. Rows and details are
 * built from cards made by QuanemexTaskCardPolicy. Deleting goes back up from TaskDetail to a
 * confirm dialog owned by the sheet, which calls the store and leaves the detail only when the
 * delete reports success.
 */
package com.belmevo.app.ui.nextingtasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * The account's scheduled Quanemex AI tasks: upcoming, then paused or done; a task opens its
 * detail with pause/resume, delete and a way to its conversation. [openTaskId] opens one task
 * straight away (a task card in the chat).
 */
@Composable
fun QuanemexTasksSheet(
    store: QuanemexTaskStore,
    onOpenConversation: (sessionKey: String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    openTaskId: String? = null,
) {
    val s = `ComposableSingletons$QuanemexTasksSheet`
    val zh = L10n.isZh()
    val tasks by store.tasks.collectAsState()
    val loadState by store.loadState.collectAsState()
    val pending by store.pendingActions.collectAsState()
    val actionError by store.actionError.collectAsState()
    // Keyed on openTaskId, so a new id from the caller replaces whatever the user had open, while
    // taps inside the sheet keep their own value across recompositions.
    var detailId by remember(openTaskId) { mutableStateOf(openTaskId) }
    // Holds the task whose deletion awaits confirmation; the dialog is shown exactly while this is
    // non-null.
    var confirmDelete by remember { mutableStateOf<QuanemexTask?>(null) }
    // Keyed on Unit, so it runs once when the sheet enters composition, not on every
    // recomposition; it passes force = false, unlike the Retry button below, which passes true.
    LaunchedEffect(Unit) { store.refresh(force = false) }

    Column(modifier.fillMaxSize().background(TaskSheetStyle.grouped)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L10n.QuickConsole.scheduledTasks, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Works as "back" first: from a detail it returns to the list, and only from the list
            // does it dismiss the whole sheet.
            TextButton(onClick = { if (detailId != null) detailId = null else onDismiss() }, content = s.doneText)
        }
        // Shown above both the list and the detail, so an action error stays visible after
        // navigating; tapping it runs ClearActionErrorFunction built with the store.
        actionError?.let { message ->
            Text(message, color = TaskSheetStyle.destructive, fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp).clickable(onClick = ClearActionErrorFunction(store)))
        }
        // Looked up in the store on every composition, so the detail follows store updates; it is
        // null when no id is set or the store has no such task.
        val detail = detailId?.let(store::task)
        // Branch order matters: an id with no task shows "gone" only once the store confirms it
        // missing; otherwise the list is shown. For example, a task opened from a chat card before
        // its data loads shows the list with its spinner, then the detail once the task arrives.
        when {
            detailId != null && detail == null && store.isConfirmedMissing(detailId!!) ->
                Text(L10n.QuickConsole.taskGone, modifier = Modifier.padding(16.dp))
            // Passes this task's pending action, or null if none, and raises the confirm dialog
            // instead of deleting straight away.
            detail != null -> TaskDetail(detail, pending[detail.id], zh, store, onOpenConversation) { confirmDelete = it }
            else -> TaskList(tasks, loadState, zh, store) { detailId = it.id }
        }
    }

    // Drawn outside the Column so it overlays either view. Confirm clears confirmDelete before
    // calling delete, so the dialog closes at once, and detailId is cleared only when deleted is
    // true, so a failed delete leaves the detail open.
    confirmDelete?.let { task ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = s.deleteConfirmTitle,
            text = s.deleteConfirmMessage,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    store.delete(task) { deleted -> if (deleted) detailId = null }
                }, content = s.deleteText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }, content = s.cancelText) },
        )
    }
}

/**
 * Lists the tasks under a status row for the load state, then the upcoming and other groups;
 * tapping a row reports its task through onOpen.
 */
@Composable
private fun TaskList(
    tasks: List<QuanemexTask>,
    loadState: QuanemexTaskLoadState,
    zh: Boolean,
    store: QuanemexTaskStore,
    onOpen: (QuanemexTask) -> Unit,
) {
    val groups = QuanemexTaskPresentation.groups(tasks)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The status row comes before the groups, and the groups render in every load state, so
        // tasks already in the store stay visible while loading or after a failure.
        when (loadState) {
            QuanemexTaskLoadState.Loading -> item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.padding(end = 8.dp))
                    Text(L10n.QuickConsole.loading)
                }
            }
            QuanemexTaskLoadState.Unavailable -> item { Text(L10n.QuickConsole.needsServiceUpdate) }
            is QuanemexTaskLoadState.Failed -> item {
                Column {
                    Text(loadState.message, color = TaskSheetStyle.destructive, modifier = Modifier.clickable(onClick = DismissFailureFunction(store)))
                    TextButton(onClick = { store.refresh(force = true) }, content = `ComposableSingletons$QuanemexTasksSheet`.retryText)
                }
            }
            else -> if (tasks.isEmpty() && loadState == QuanemexTaskLoadState.Loaded) item { Text(L10n.QuickConsole.empty, color = QuanemexColors.textSecondary) }
        }
        if (groups.upcoming.isNotEmpty()) item { Text(L10n.QuickConsole.upcoming, fontWeight = FontWeight.Medium) }
        // Lazy list keys must be unique, and the "u/" and "o/" prefixes keep the two sections'
        // keys apart even if an id appears in both.
        items(groups.upcoming, key = { "u/${it.id}" }) { TaskRow(QuanemexTaskCardPolicy.card(it, zh = zh)) { onOpen(it) } }
        if (groups.other.isNotEmpty()) item { Text(L10n.QuickConsole.pausedOrDone, fontWeight = FontWeight.Medium) }
        items(groups.other, key = { "o/${it.id}" }) { TaskRow(QuanemexTaskCardPolicy.card(it, zh = zh)) { onOpen(it) } }
    }
}

/**
 * One tappable rounded card: the time on the left, greyed when the card marks it muted, and the
 * name over the schedule and state.
 */
@Composable
private fun TaskRow(card: QuanemexTaskCard, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(QuanemexColors.surface, RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(card.timeText, fontSize = 20.sp, color = if (card.mutedTime) QuanemexColors.textTertiary else QuanemexColors.textPrimary)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(card.name, fontWeight = FontWeight.Medium)
            Text("${card.scheduleLabel} · ${card.stateWord}", fontSize = 12.sp, color = QuanemexColors.textSecondary)
        }
    }
}

/**
 * Shows one task's fields and its actions; delete is only reported upward through onDelete, while
 * pause and resume call the store directly.
 */
@Composable
private fun TaskDetail(
    task: QuanemexTask,
    pendingAction: String?,
    zh: Boolean,
    store: QuanemexTaskStore,
    onOpenConversation: (String) -> Unit,
    onDelete: (QuanemexTask) -> Unit,
) {
    val card = QuanemexTaskCardPolicy.card(task, zh = zh)
    // The task's own time zone is used for both the next-run and last-run times, so both read in
    // the same zone.
    val tz = QuanemexTaskPresentation.timeZone(task)
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(task.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(card.stateWord, color = QuanemexColors.textSecondary)
        DetailLine(L10n.QuickConsole.instructions, task.instructions)
        DetailLine(L10n.QuickConsole.schedule, card.scheduleLabel)
        // The next-run line is left out entirely when fullText returns null.
        QuanemexTaskPresentation.fullText(task.nextRunLocal, task.nextRunAt, tz, zh)?.let { DetailLine(L10n.QuickConsole.nextRun, it) }
        // If a last-result word exists, it is joined with the formatted last-run time, for example
        // "word · time", or shown alone when the time formats to null; with no word, the line
        // reads "not run yet".
        DetailLine(
            L10n.QuickConsole.lastResult,
            QuanemexTaskPresentation.lastResultWord(task.lastRunStatus, zh)?.let { word ->
                listOfNotNull(word, QuanemexTaskPresentation.fullText(null, task.lastRunAt, tz, zh)).joinToString(" · ")
            } ?: L10n.QuickConsole.notRunYet,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The toggle appears only when toggleAction returns a value; setEnabled receives true
            // only for "resume", and only "pause" gets the pause label.
            QuanemexTaskCardPolicy.toggleAction(task)?.let { action ->
                TextButton(onClick = { store.setEnabled(task, action == "resume") }, enabled = pendingAction == null) {
                    Text(if (action == "pause") L10n.QuickConsole.pause else L10n.QuickConsole.resume, color = TaskSheetStyle.link)
                }
            }
            TextButton(onClick = { onDelete(task) }, enabled = pendingAction == null) { Text(L10n.QuickConsole.delete, color = TaskSheetStyle.destructive) }
            // Shown only for tasks that carry a conversation key, which is handed to
            // onOpenConversation as the session key.
            task.conversationKey?.let { key ->
                TextButton(onClick = { onOpenConversation(key) }) { Text(L10n.QuickConsole.openConversation, color = TaskSheetStyle.link) }
            }
        }
    }
}

/**
 * A small tertiary label above its value, used for each field in TaskDetail.
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Column {
        Text(label, fontSize = 12.sp, color = QuanemexColors.textTertiary)
        Text(value, fontSize = 14.sp)
    }
}
