/*
 * Shows a Codex session's transcript, or, when there are no items, a spinner, a new-session card
 * or a tappable status notice. For a non-empty transcript it sets up a LazyColumn and four effects
 * on the shared listState. The first reports to the view model whether the list is pinned to the
 * bottom. The second scrolls to the newest item on new blocks while pinned, or once per send or
 * re-anchor request. The third jumps to a located block. The fourth loads older history when the
 * top is reached. Each item is a subagent row or a CodexRichBlock, followed by CodexBlockActions
 * for delivery or queue controls and an optional goal footnote. Two JSON helpers at the end build
 * tool summaries and changed-path lists.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.MarkdownContent
import com.belmevo.app.ui.chat.paperComposerCover
import com.belmevo.app.ui.session.NewSessionConfigCard
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.launch

/**
 * The transcript of a Codex session: the new-session card or an empty notice, else the blocks in
 * a list that follows the newest entry while pinned, pages in older history at the top, and
 * jumps to a located question.
 */
@Composable
internal fun CodexBody(
    items: List<CodexBlock>,
    viewModel: CodexSessionViewModel,
    windowDetached: Boolean,
    listState: LazyListState,
    locating: Boolean,
    latestReanchors: Int,
    locateTarget: CodexBlock?,
    locateRequest: Int,
    scrollRequest: Int,
    questionFailed: Boolean,
    attaching: Boolean,
    blocks: List<CodexBlock>,
    currentSessionId: String,
    cwd: String,
    onNewSession: (() -> Unit)?,
    transcriptStatus: String?,
    onEditQueued: (String, String) -> Unit,
    onOpenFile: (String) -> Unit,
    upwardRetryTick: Int,
    sourceMissing: Boolean,
    threadGoal: CodexThreadGoal?,
    goalAnchorId: String?,
    onOpenSubagent: (CodexSubagentActivity) -> Unit,
    hasOlder: Boolean,
    loadingOlder: Boolean,
) {
    // The empty-state choices are tried in order, and the first match wins.
    if (items.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(horizontal = 32.dp).padding(bottom = paperComposerCover()), contentAlignment = Alignment.Center) {
            when {
                // The spinner shows only while attaching with no status text; a non-blank status
                // moves on to the next cases.
                attaching && transcriptStatus.isNullOrBlank() -> CircularProgressIndicator(color = QuanemexColors.accent)
                shouldShowNewSessionDraftCard(currentSessionId, true) -> NewSessionConfigCard(
                    "codex", cwd, viewModel.engineModels, viewModel.newSessionConfig, { onNewSession?.invoke() },
                )
                else -> Text(
                    transcriptStatus?.takeIf { it.isNotBlank() } ?: L10n.codexTranscriptEmpty,
                    Modifier.clickable { viewModel.requestRefresh() },
                    color = QuanemexColors.textTertiary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Returning here means none of the remembered state or effects below exist while the
        // transcript is empty. They start when the first item arrives.
        return
    }
    val scope = rememberCoroutineScope()
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame.
    val pinned by remember(listState) {
        derivedStateOf {
            // No visible item also counts as pinned. The total includes the older-history slot
            // when it is shown.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            last == null || last.index >= listState.layoutInfo.totalItemsCount - 1
        }
    }
    // A detached window always reports false, whatever the scroll position.
    LaunchedEffect(pinned, windowDetached) { viewModel.noteScrollPinnedToBottom(pinned && !windowDetached) }
    // Newly arrived blocks keep a pinned list on the newest one; a new send or re-anchor always
    // scrolls there once.
    val served = remember { intArrayOf(scrollRequest, latestReanchors) }
    // served holds the scrollRequest and latestReanchors values last handled. It is a plain array
    // mutated inside the effect, so updating it triggers no recomposition. For example, with
    // served at 3 and 0, a scrollRequest of 4 counts as asked and scrolls even when unpinned. A
    // later size change with the counters unchanged scrolls only if pinned.
    LaunchedEffect(items.size, scrollRequest, latestReanchors) {
        // The counters are not recorded while locating, so a request made then still counts as
        // asked on the next run of this effect.
        if (locating) return@LaunchedEffect
        val asked = scrollRequest != served[0] || latestReanchors != served[1]
        served[0] = scrollRequest; served[1] = latestReanchors
        // coerceAtLeast(1) keeps the index at 0 or more when the layout reports no items yet.
        if (pinned || asked) listState.scrollToItem(listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1)
    }
    // Also keyed on items, so the jump is retried when the list changes, for example after an
    // older page brings the target in.
    LaunchedEffect(locateRequest, items) {
        val target = locateTarget ?: return@LaunchedEffect
        val index = items.indexOfFirst { it.id == target.id }
        // Shifted by one when the older slot occupies list index 0. For example, a target at items
        // index 5 becomes list index 6.
        if (index >= 0) listState.scrollToItem(index + if (hasOlder) 1 else 0)
    }
    // Reaching the top pages in the next older slice.
    LaunchedEffect(listState, hasOlder, upwardRetryTick) {
        // snapshotFlow emits only when atTop changes, so resting at the top asks once. A new
        // upwardRetryTick or hasOlder restarts the effect and the collection, which re-emits the
        // current value and allows another request.
        snapshotFlow { listState.firstVisibleItemIndex == 0 }.collect { atTop ->
            if (atTop && hasOlder && !loadingOlder && !locating) viewModel.loadEarlier()
        }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = paperComposerCover() + 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keyed "codex-older" so the slot keeps its identity across pages. A tap loads the next
        // slice explicitly.
        if (hasOlder) item(key = "codex-older") {
            CodexOlderPageSlot(if (loadingOlder) L10n.codexFilePreviewLoading else L10n.codexPreviousQuestionLoading) { scope.launch { viewModel.loadEarlier() } }
        }
        // Keyed by block id, so item state and scroll position follow their blocks when older ones
        // are inserted above.
        items(items, key = { it.id }) { block ->
            Column(Modifier.fillMaxWidth()) {
                val subagent = block.subagent
                // A block carrying subagent activity shows only the subagent row in place of its
                // rich block. The row opens the subagent through the callback.
                if (subagent != null) {
                    CodexSubagentRow(subagent) { onOpenSubagent(subagent) }
                } else {
                    // Here only file changes and image retry are wired; the other open callbacks
                    // are no-ops.
                    CodexRichBlock(
                        block,
                        onOpenCommand = {},
                        onOpenFileChanges = onOpenFile,
                        onOpenDiffInbox = {},
                        onOpenTool = {},
                        onOpenPlan = {},
                        onRetryImage = viewModel::retryImage,
                    )
                }
                // Called for every block; it draws nothing for kinds other than user and queued
                // user.
                CodexBlockActions(block, viewModel, onEditQueued)
                // The footnote goes only under the block whose id matches goalAnchorId, and only
                // when a goal is present.
                if (block.id == goalAnchorId && threadGoal != null) CodexGoalAchievedFootnote(threadGoal)
            }
        }
    }
}

/** Delivery actions under a user bubble and steer, edit and delete under a queued one. */
@Composable
private fun CodexBlockActions(block: CodexBlock, viewModel: CodexSessionViewModel, onEditQueued: (String, String) -> Unit) {
    // The branches below are exclusive: a status card, a confirming line, queued controls, or
    // nothing.
    val status = block.deliveryStatus
    // showsStatusCard is checked before showsSpinner, so a status that sets both shows the card.
    if (block.kind == CodexBlockKind.User && status != null && status.showsStatusCard) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
            Text(
                block.deliveryFailureReason?.let(CodexDeliveryFailure::reasonText) ?: when (status.state) {
                    CodexDeliveryState.WaitingForConnection -> L10n.codexDeliveryWaitingForConnection
                    CodexDeliveryState.Unconfirmed -> L10n.codexDeliveryUnconfirmedTitle
                    else -> L10n.codexDeliveryFailedRetryable
                },
                color = QuanemexColors.textSecondary,
                fontSize = 12.sp,
            )
            Row {
                // Each button appears only when its own flag on the status allows it, so the row
                // can be empty.
                if (status.allowsRetry) TextButton({ viewModel.retrySend(block.id) }) { Text(L10n.codexDeliveryRetry) }
                if (status.checkAgainAvailable) {
                    // Disabled while a check is running, and the label changes to show it.
                    TextButton({ viewModel.checkDeliveryAgain(block.id) }, enabled = !block.deliveryCheckInProgress) {
                        Text(if (block.deliveryCheckInProgress) L10n.codexDeliveryChecking else L10n.codexDeliveryCheckAgain)
                    }
                }
                if (status.allowsDelete) TextButton({ viewModel.discardFailedSend(block.id) }) { Text(L10n.codexDeliveryDelete) }
            }
        }
    } else if (block.kind == CodexBlockKind.User && status?.showsSpinner == true) {
        Text(L10n.codexDeliveryConfirming, Modifier.fillMaxWidth(), color = QuanemexColors.textTertiary, fontSize = 12.sp, textAlign = TextAlign.End)
    } else if (block.kind == CodexBlockKind.QueuedUser) {
        // A queued block without a queue item id gets no controls.
        val id = block.queueItemId ?: return
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Steer appears only when allowed. Edit and delete are offered for every queued item
            // with an id, and edit receives the current text to prefill.
            if (block.canSteerQueuedItem) TextButton({ viewModel.steerQueued(id) }) { Text(L10n.codexSteerQueued) }
            TextButton({ onEditQueued(id, block.text) }) { Text(L10n.codexEditQueued) }
            TextButton({ viewModel.deleteQueued(id) }) { Text(L10n.codexDeleteQueued) }
        }
    }
}

/** One transcript block, drawn by its kind. */
@Composable
internal fun CodexRichBlock(
    b: CodexBlock,
    onOpenCommand: (String) -> Unit,
    onOpenFileChanges: ((String) -> Unit)?,
    onOpenDiffInbox: (String) -> Unit,
    onOpenTool: (String) -> Unit,
    onOpenPlan: (String) -> Unit,
    onOpenFilePath: (path: String, lineStart: Int) -> Unit = { _, _ -> },
    onLoadMore: () -> Unit = {},
    onHandleCcSheetLink: (String) -> Unit = {},
    onOpenLink: (String) -> Unit = {},
    progressContent: @Composable (CodexBlock) -> Unit = {},
    onRetryImage: (String) -> Unit = {},
) {
    // Each kind has its own layout, and the callbacks are used only by the kinds that need them.
    when (b.kind) {
        CodexBlockKind.User, CodexBlockKind.QueuedUser -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // The split is remembered per text. Its remaining text is shown, followed by one
            // accent line per attachment filename.
            val display = remember(b.text) { CodexPendingAttachmentDisplay.split(b.text) }
            // A queued message uses the surface fill and a "queued" label; a sent one uses the
            // accent at 10% alpha.
            Column(
                Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (b.kind == CodexBlockKind.QueuedUser) QuanemexColors.surface else QuanemexColors.accent.copy(alpha = 0.1f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                if (b.kind == CodexBlockKind.QueuedUser) Text(L10n.codexQueued, color = QuanemexColors.textTertiary, fontSize = 11.sp)
                Text(display.text, color = QuanemexColors.textPrimary, fontSize = 15.sp)
                display.attachments.forEach { Text(it.filename, color = QuanemexColors.accent, fontSize = 13.sp) }
            }
        }
        CodexBlockKind.Assistant -> Column(Modifier.fillMaxWidth()) {
            MarkdownContent(b.text)
            b.statsLine?.let { Text(it, color = QuanemexColors.textTertiary, fontSize = 11.sp) }
            // progressContent is called only while the reply streams, and the default draws
            // nothing.
            if (b.isStreaming) progressContent(b)
        }
        // Blank thinking or summary text falls back to the thinking label.
        CodexBlockKind.Thinking, CodexBlockKind.ReasoningSummary ->
            Text(b.text.ifBlank { L10n.codexThinkingLabel }, color = QuanemexColors.textTertiary, fontSize = 13.sp, fontStyle = FontStyle.Italic)
        // The name, or the text when there is none, is followed by the input summary. For example,
        // toolName "shell" with {"command":["ls","-la"]} gives "▸ shell · ls -la". Errors are
        // drawn in the secondary colour, and the line is capped at three lines.
        CodexBlockKind.ToolUse -> Text(
            "▸ ${b.toolName ?: b.text}" + (b.inputJson?.let(::codexToolSummary)?.let { " · $it" } ?: ""),
            Modifier.clickable { onOpenTool(b.id) },
            color = if (b.isError) QuanemexColors.textSecondary else QuanemexColors.textPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 3,
        )
        // Results are cut to twelve lines.
        CodexBlockKind.ToolResult -> Text(b.text, color = QuanemexColors.textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace, maxLines = 12)
        CodexBlockKind.FileChange -> Column {
            // Each path is clickable only when a handler is given, and a tap passes that single
            // path.
            codexChangedPaths(b.fileChangesJson).forEach { path ->
                Text(path, Modifier.clickable(enabled = onOpenFileChanges != null) { onOpenFileChanges?.invoke(path) }, color = QuanemexColors.accent, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            }
            b.fileChangeStatus?.let { Text(it, color = QuanemexColors.textTertiary, fontSize = 11.sp) }
        }
        // The label is followed by compactedCount, for example "… · 4".
        CodexBlockKind.Exploring -> Text("${L10n.codexWorking} · ${b.compactedCount}", color = QuanemexColors.textTertiary, fontSize = 12.sp)
        // The label falls back from the filename to the url to the text. A tap retries only when
        // mediaUnavailable is set.
        CodexBlockKind.Image -> Text(
            b.media?.filename ?: b.media?.url ?: b.text,
            Modifier.clickable(enabled = b.mediaUnavailable) { onRetryImage(b.id) },
            color = QuanemexColors.accent,
            fontSize = 13.sp,
        )
        CodexBlockKind.System -> Text(b.text, Modifier.fillMaxWidth(), color = QuanemexColors.textTertiary, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

// The command or path a tool call names, for its one-line summary.
private fun codexToolSummary(inputJson: String): String? = runCatching {
    // Malformed JSON yields null through runCatching. Keys are tried in the listed order, and the
    // first present one wins: {"path":"a.kt","command":"cat"} gives "cat". An array value is
    // joined with spaces.
    val input = JSONObject(inputJson)
    listOf("command", "cmd", "path", "file_path", "query", "url").firstNotNullOfOrNull { key ->
        input.opt(key)?.let { if (it is JSONArray) (0 until it.length()).joinToString(" ") { i -> it.optString(i) } else it.toString() }
    }
}.getOrNull()

// The paths a file_change entry lists, as objects with a "path" or as plain strings.
private fun codexChangedPaths(json: String?): List<String> = runCatching {
    // A null argument returns an empty list, and unparsable JSON also gives an empty list. Each
    // entry is read as an object's "path" or as a plain string, and blank results are dropped. For
    // example, [{"path":"a.kt"},"b.kt",""] gives a.kt and b.kt.
    val array = JSONArray(json ?: return emptyList())
    (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.optString("path")?.takeIf { it.isNotBlank() } ?: array.optString(i).takeIf { it.isNotBlank() } }
}.getOrDefault(emptyList())
