/*
 * Shows a subagent as a tappable row that opens a bottom sheet with its transcript. The sheet
 * polls the newest page every five seconds through the caller's load function and merges each page
 * into a map keyed by absolute transcript index. It renders that map in index order as rich
 * blocks. A status line comes from the observation JSON sent with each slice. Refresh, or tapping
 * the error, bumps a reload key that restarts polling, and an earlier-entries button fetches the
 * page before the lowest loaded index. All state is remembered per agentThreadId, so opening
 * another agent starts empty.
 */
package com.belmevo.app.ui.codex

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.util.L10n

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun CodexSubagentRow(activity: CodexSubagentActivity, onOpen: () -> Unit) {
    TextButton(onClick = onOpen, modifier = Modifier.fillMaxWidth()) { Text("${L10n.codexSubagent} · ${activity.title} · ${activity.label} ›") }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CodexSubagentDetail(
    activity: CodexSubagentActivity,
    load: suspend (agentId: String, startIndex: Int?, limit: Int?) -> CCTranscriptSlice,
    onDismiss: () -> Unit,
) {
    // Keys are absolute transcript positions, so overlapping pages overwrite the same slots
    // instead of duplicating entries.
    val entries = remember(activity.agentThreadId) { mutableStateOf<Map<Int, CCEntry>>(emptyMap()) }
    // Rebuilt on every recomposition, so the list and the earlier-entries button always see the
    // merged map in ascending index order.
    val ordered = entries.value.toSortedMap().entries.toList()
    val loading = remember(activity.agentThreadId) { mutableStateOf(true) }
    val loadingEarlier = remember(activity.agentThreadId) { mutableStateOf(false) }
    val failed = remember(activity.agentThreadId) { mutableStateOf(false) }
    val failureMessage = remember(activity.agentThreadId) { mutableStateOf<String?>(null) }
    val observation = remember(activity.agentThreadId) { mutableStateOf<JSONObject?>(null) }
    fun merge(slice: CCTranscriptSlice) {
        // Keys at or past slice.total are dropped first, which handles a shorter transcript, and
        // then the slice is written over the map. For example, with total 100 and startIndex 20,
        // 80 entries land at 20..99 and an old key 105 disappears.
        entries.value = entries.value.filterKeys { it < slice.total } + slice.entries.mapIndexed { offset, entry ->
            (slice.startIndex + offset) to entry
        }
    }
    val reloadKey = remember(activity.agentThreadId) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Changing reloadKey cancels the running poll loop and starts a new one. The spinner appears
    // only if nothing had been loaded when that run began.
    LaunchedEffect(activity.agentThreadId, activity.id, reloadKey.intValue) {
        loading.value = ordered.isEmpty()
        try {
            // Polls the latest transcript page every five seconds until the effect is cancelled.
            while (true) {
                try {
                    // Passes no start index and a limit of 80.
                    val slice = load(activity.agentThreadId, null, 80)
                    merge(slice)
                    observation.value = slice.observationJson?.let(::JSONObject)
                    failed.value = false
                } catch (error: CancellationException) {
                    // Rethrown so cancellation ends the loop instead of being shown as a load
                    // failure.
                    throw error
                } catch (error: Exception) {
                    // On this message the cached entries are cleared, so the old transcript is not
                    // kept.
                    if (error.message == "account_changed") entries.value = emptyMap()
                    val message = error.message.orEmpty()
                    failed.value = true
                    failureMessage.value = when {
                        error is CCBridgeOfflineException || error is IOException -> L10n.codexSubagentOffline
                        // Matches these codes anywhere in the message text.
                        message.contains("403") || message.contains("404") -> L10n.codexSubagentMissing
                        else -> L10n.codexSubagentUnavailable
                    }
                }
                // Cleared after the first attempt whether it succeeded or failed, so a failure is
                // not hidden behind the spinner.
                loading.value = false
                delay(5_000)
            }
        } finally {
            // Also clears the flag if the effect is cancelled in the middle of a load.
            loading.value = false
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 20.dp)) {
            Text("${L10n.codexSubagent} · ${activity.title}", style = MaterialTheme.typography.titleMedium)
            val recovered = observation.value
            // optString yields an empty string for a missing key, so a missing status, or no
            // observation yet, shows the unknown label.
            val label = when (recovered?.optString("status")) {
                "running" -> L10n.codexWorking
                "idle" -> L10n.codexSubagentIdle
                "completed" -> L10n.codexFinished
                "failed" -> L10n.codexSubagentFailed
                "interrupted" -> L10n.codexInterrupted
                else -> L10n.codexSubagentUnknown
            }
            // The status label is shown only while observing. Every other state, including a
            // missing one, shows reconnecting or unavailable.
            val confidence = when (recovered?.optString("observationState")) {
                "observing" -> label
                "reconnecting" -> L10n.codexObservingReconnect
                else -> L10n.codexObservingUnavailable
            }
            // A failed load overrides whatever the last observation reported.
            Text(if (failed.value) L10n.codexObservingUnavailable else confidence, style = MaterialTheme.typography.bodySmall)
            // Disabled while the spinner shows, so repeated taps cannot keep restarting a poll
            // that has not finished.
            TextButton(
                onClick = { reloadKey.intValue += 1 },
                enabled = !loading.value,
                content = ComposableSingletonsCodexSubagentDetail.refreshLabel,
            )
            // At most one indicator is shown. Loading wins over failure, and the empty text
            // appears only when neither applies.
            when {
                loading.value -> CircularProgressIndicator()
                failed.value -> Text(
                    failureMessage.value ?: L10n.codexSubagentUnavailable,
                    modifier = Modifier.clickable { reloadKey.intValue += 1 },
                )
                ordered.isEmpty() -> Text(L10n.codexSubagentEmpty)
            }
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Falls back to 0 when nothing is loaded, which hides the earlier-entries button.
                val firstIndex = entries.value.keys.minOrNull() ?: 0
                if (firstIndex > 0) item(key = "load-earlier") {
                    TextButton(
                        onClick = {
                            scope.launch {
                                loadingEarlier.value = true
                                try {
                                    // Asks for up to 80 entries ending just before firstIndex. For
                                    // example, firstIndex 200 gives start 120 and limit 80, and
                                    // firstIndex 50 gives start 0 and limit 50.
                                    val start = (firstIndex - 80).coerceAtLeast(0)
                                    val slice = load(activity.agentThreadId, start, firstIndex - start)
                                    merge(slice)
                                    failed.value = false
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    // A failed fetch of earlier entries uses the same failure flag
                                    // as polling, so the next successful poll clears it.
                                    failed.value = true
                                    failureMessage.value = L10n.codexSubagentUnavailable
                                } finally {
                                    // Runs on success, failure and cancellation, so the button is
                                    // enabled again.
                                    loadingEarlier.value = false
                                }
                            }
                        },
                        enabled = !loadingEarlier.value,
                    ) { Text(if (loadingEarlier.value) L10n.codexSubagentLoading else L10n.codexSubagentEarlier) }
                }
                items(
                    count = ordered.size,
                    key = { index -> "${ordered[index].key}-${ordered[index].value.stableId}" },
                ) { index ->
                    val indexedEntry = ordered[index]
                    val entry = indexedEntry.value
                    val stableId = entry.stableId
                    // Thinking and reasoning_summary both become Thinking blocks. An unknown kind
                    // becomes a System block showing its text, or else its subtype, or else the
                    // kind name itself.
                    val block = when (entry.kind) {
                        "assistant_text" -> CodexBlock(stableId, CodexBlockKind.Assistant, entry.text ?: "")
                        "user_text" -> CodexBlock(stableId, CodexBlockKind.User, entry.text ?: "")
                        "tool_use" -> CodexBlock(stableId, CodexBlockKind.ToolUse, entry.name ?: "", entry.name, entry.inputJson)
                        "tool_result" -> CodexBlock(stableId, CodexBlockKind.ToolResult, entry.text ?: "", isError = entry.isError)
                        "thinking" -> CodexBlock(stableId, CodexBlockKind.Thinking, entry.text ?: "")
                        "reasoning_summary" -> CodexBlock(stableId, CodexBlockKind.Thinking, entry.text ?: "")
                        "image" -> CodexBlock(stableId, CodexBlockKind.Image, media = entry.media)
                        "file_change" -> CodexBlock(stableId, CodexBlockKind.FileChange, fileChangesJson = entry.fileChangesJson, fileChangeStatus = entry.fileChangeStatus)
                        else -> CodexBlock(stableId, CodexBlockKind.System, entry.text ?: entry.subtype ?: entry.kind)
                    }
                    CodexRichBlock(block, {}, null, {}, {}, {})
                }
            }
        }
    }
}
