/*
 * Shows a screen of scheduled jobs and their run history, backed by CronViewModel. The job list,
 * run list, loading flag and error come from view-model state flows, and the screen redraws
 * whenever any of them changes. Each button and row tap calls a view-model method and does not
 * change the lists directly. Opening the create dialog is the only local screen state. The
 * dialog's schedule text is sorted into a kind by scheduleKind before it reaches the view model's
 * create.
 */
package com.belmevo.app.ui.cron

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.belmevo.app.util.L10n
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import java.text.DateFormat
import java.util.Date

/** The gateway's scheduled agent jobs (cron) with their run history. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CronScreen(
    onBack: () -> Unit,
    viewModel: CronViewModel = hiltViewModel(),
) {
    val jobs by viewModel.jobs.collectAsState()
    val runs by viewModel.runs.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    var creating by remember { mutableStateOf(false) }
    // Keyed on Unit, so refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsCronScreenKt.scheduledTasksTitle,
                // The icons carry no description of their own: each button is named here.
                navigationIcon = {
                    IconButton(onClick = onBack, Modifier.semantics { contentDescription = L10n.back }, content = ComposableSingletonsCronScreenKt.backIcon)
                },
                actions = {
                    IconButton(onClick = viewModel::refresh, Modifier.semantics { contentDescription = L10n.chatRefresh }, content = ComposableSingletonsCronScreenKt.refreshIcon)
                    IconButton(
                        onClick = { creating = true },
                        Modifier.semantics { contentDescription = "\u65b0\u5efa\u5b9a\u65f6\u4efb\u52a1 / New task" },
                        content = ComposableSingletonsCronScreenKt.addIcon,
                    )
                },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // While loading, the progress bar is the first item, above the error and the jobs.
            if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // Tapping the error text calls clearError, which removes this item once the error flow
            // turns null.
            error?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.clickable(onClick = viewModel::clearError)) }
            }
            // LazyColumn keys must be unique, so two jobs sharing an id would make the list throw.
            items(jobs, key = { it.id }) { job -> CronJobRow(job, viewModel) }
            item(content = ComposableSingletonsCronScreenKt.runHistoryHeader)
            // The key joins jobId and id, so runs that share an id but belong to different jobs
            // stay distinct.
            items(runs, key = { "${it.jobId}/${it.id}" }) { run -> CronRunRow(run) }
        }
    }
    // The dialog sits outside the Scaffold and closes only when creating is set back to false.
    if (creating) CronCreateDialog(onDismiss = { creating = false }, onCreate = viewModel::create)
}

@Composable
private fun CronJobRow(job: CronJob, viewModel: CronViewModel) {
    // Tapping a row asks for that job's runs, and the result reaches the history list through the
    // runs flow.
    Row(Modifier.fillMaxWidth().clickable { viewModel.refreshRuns(job.id) }, verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(job.displayName, style = MaterialTheme.typography.titleSmall)
            // listOfNotNull drops missing parts. With no schedule and no last status, only "→
            // <next run time>" is shown.
            Text(
                listOfNotNull(
                    job.schedule?.description,
                    job.nextRunAtMs?.let { "→ ${time(it)}" },
                    job.lastRunStatus,
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The switch has no local state, so it flips only after setEnabled leads to an updated
        // jobs list.
        Switch(checked = job.enabled, onCheckedChange = { viewModel.setEnabled(job.id, it) })
        IconButton(onClick = { viewModel.run(job.id) }, content = ComposableSingletonsCronScreenKt.runIcon)
        IconButton(onClick = { viewModel.delete(job.id) }, content = ComposableSingletonsCronScreenKt.deleteIcon)
    }
}

@Composable
private fun CronRunRow(run: CronRunRecord) {
    Column(Modifier.fillMaxWidth()) {
        // Falls back to jobId when jobName is null. status is dropped if null.
        Text(
            listOfNotNull(run.jobName ?: run.jobId, time(run.timestampMs), run.status).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium,
        )
        (run.error ?: run.summary)?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 3) }
    }
}

@Composable
private fun CronCreateDialog(
    onDismiss: () -> Unit,
    onCreate: (name: String, message: String, scheduleKind: String, scheduleValue: String, deleteAfterRun: Boolean) -> Unit,
) {
    // These fields start empty each time the dialog opens, because the dialog leaves composition
    // when it is closed.
    var name by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var schedule by remember { mutableStateOf("") }
    var deleteAfterRun by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsCronScreenKt.newTaskTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, label = ComposableSingletonsCronScreenKt.nameLabel, singleLine = true)
                OutlinedTextField(message, { message = it }, label = ComposableSingletonsCronScreenKt.messageLabel)
                OutlinedTextField(
                    schedule, { schedule = it },
                    label = ComposableSingletonsCronScreenKt.scheduleLabel,
                    placeholder = { Text("30m · 2025-01-01T09:00:00Z · 0 9 * * 1") },
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = deleteAfterRun, onCheckedChange = { deleteAfterRun = it })
                    Text("\u8fd0\u884c\u540e\u5220\u9664 / Delete after run")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onCreate(name, message, scheduleKind(schedule), schedule.trim(), deleteAfterRun)
                    onDismiss()
                },
                enabled = message.isNotBlank() && schedule.isNotBlank(),
                content = ComposableSingletonsCronScreenKt.createText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsCronScreenKt.cancelText) },
    )
}

/** "every" for an interval such as 30m or 2h, "cron" for a five-field expression, else "at". */
internal fun scheduleKind(value: String): String {
    val trimmed = value.trim()
    return when {
        // "30m" and "2 h" match here, because spaces are allowed before the unit. They give
        // "every".
        Regex("^\\d+\\s*[smhd]$").matches(trimmed) -> "every"
        // Splitting on runs of spaces gives 5 fields for "0 9 * * 1", so it is "cron". A single
        // timestamp splits into 1 field and falls through to "at".
        trimmed.split(Regex("\\s+")).size == 5 -> "cron"
        else -> "at"
    }
}

/**
 * Formats milliseconds since the epoch with short date and time styles in the device's default
 * locale and time zone.
 */
private fun time(ms: Long): String = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(ms))
