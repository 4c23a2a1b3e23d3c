/*
 * Renders a modal bottom sheet that lists chat sessions in one of two modes chosen by harness:
 * cloud sessions, sorted and with swipe-to-delete, or computer sessions laid out by a sidebar
 * helper. A shared nullable refresh status drives both the status line and the refresh icon's
 * enabled state. That status is written by manual taps, by a lifecycle-bound refresh in computer
 * mode and by a refresh loop otherwise. Deletion takes two steps: a swipe action stores a pending
 * session, and confirming the dialog clears it and runs onDelete in a coroutine, whose returned
 * string becomes the shown error.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.components.quanemexPressClickable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.session.SessionListRefreshStatus
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Bottom sheet for picking, creating and deleting chat sessions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatSessionPickerSheet(
    sessions: List<ChatGatewaySession>,
    attachmentTitles: Map<String, String> = emptyMap(),
    activeSessionKey: String,
    onSelect: (String) -> Unit,
    onNewSession: () -> Unit,
    onDelete: suspend (String) -> String?,
    onRefresh: suspend () -> Boolean,
    onDismiss: () -> Unit,
    computerSessions: List<QuanemexCloudAPI.ComputerSessionRow> = emptyList(),
    computerSidebar: ComputerSidebar? = null,
    computerOnline: Boolean = false,
    computerActive: Boolean = false,
    computerSessionId: String = "",
    onSelectComputer: ((String) -> Unit)? = null,
    harness: QuanemexHarness = QuanemexHarness.Cloud,
) {
    // Coroutines launched from this scope are cancelled when the sheet leaves composition, so a
    // pending status reset may never run.
    val scope = rememberCoroutineScope()
    // The status is kept as a State object, not only as a delegate, so the same holder can be
    // passed to the refresh loop below. Null means idle, and the status line then shows a session
    // count.
    val refreshStatusState = remember { mutableStateOf<SessionListRefreshStatus?>(null) }
    var refreshStatus by refreshStatusState
    // Remembered per scope and onRefresh, so a caller that passes a new lambda on each
    // recomposition also gets a new runRefresh. When tapped, it moves the status from Syncing to
    // Success or Failure, then back to null 2000 ms later.
    val runRefresh: () -> Unit = remember(scope, onRefresh) {
        {
            // Ignore taps while a refresh is already running.
            if (refreshStatus != SessionListRefreshStatus.Syncing) {
                // Syncing is set before the launch so that a second tap in the same frame hits the
                // guard above; the icon also disables itself on this value.
                refreshStatus = SessionListRefreshStatus.Syncing
                scope.launch {
                    refreshStatus = if (onRefresh()) SessionListRefreshStatus.Success else SessionListRefreshStatus.Failure
                    delay(2_000)
                    refreshStatus = null
                }
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both long-running effects read onRefresh through this holder, so they always call the newest
    // callback without being restarted.
    val currentRefreshState = rememberUpdatedState(onRefresh)
    val currentRefresh by currentRefreshState

    // Runs only in computer mode. repeatOnLifecycle runs the block each time the lifecycle reaches
    // STARTED and cancels it when the lifecycle drops below that, so the list is refreshed on
    // every return to the foreground.
    LaunchedEffect(harness, lifecycleOwner) {
        if (harness != QuanemexHarness.Computer) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            refreshStatus = SessionListRefreshStatus.Syncing
            val success = currentRefresh()
            refreshStatus = if (success) SessionListRefreshStatus.Success else SessionListRefreshStatus.Failure
            // Only Success is reset to null after 2 s, after which the loop exits. A Failure stays
            // on screen until the next refresh writes the status.
            while (refreshStatus == SessionListRefreshStatus.Success) { delay(2_000); refreshStatus = null }
        }
    }

    // The cloud list is asked for again while the sheet is open, every 5 s from the first frame.
    LaunchedEffect(harness) {
        // Every harness other than Computer gets the loop. It receives the updated-callback holder
        // and the shared status holder, so it writes the same status the header shows.
        if (harness != QuanemexHarness.Computer) runChatSessionPickerRefreshLoop(this, currentRefreshState, refreshStatusState)
    }

    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A non-null value shows the confirmation dialog at the end of this function; nothing is
    // deleted until it is confirmed.
    var pendingDelete by remember { mutableStateOf<ChatGatewaySession?>(null) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    // If the sheet leaves composition before onDelete returns, the delete coroutine is cancelled
    // and deleteError is never set.
    val deleteScope = rememberCoroutineScope()
    val computerSessionRows = remember(computerSessions) {
        computerSessions
            .filter { QuanemexComputerSessionPolicy.isComputerSessionId(it.id) }
            .distinctBy { it.id }
    }
    // Maps a key to an expanded flag. The whole holder is handed to each row item so it can toggle
    // the flag, and the value is read here to build the rows.
    val sidebarExpansion = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    var sidebarExpanded by sidebarExpansion
    // With a sidebar, rows come from its own layout of expansion and selection. Without one, each
    // session becomes a flat row whose id is "s-" plus the session id.
    val computerRows = computerSidebar?.rows(sidebarExpanded, computerSessionId)
        ?: computerSessionRows.map { ComputerSidebarRow("s-${it.id}", it.id) }
    val listState = rememberLazyListState()
    // Makes the scroll to the selected computer session happen once per sheet, so later list
    // updates do not move the user's scroll position.
    var locatedSelection by remember { mutableStateOf(false) }

    LaunchedEffect(computerRows, computerSessionId) {
        if (harness != QuanemexHarness.Computer || locatedSelection || computerSessionId.isBlank()) return@LaunchedEffect
        // In computer mode no cloud items are emitted, so the index of a row in computerRows
        // equals its LazyColumn item index. If the session is not found (-1), the effect waits to
        // re-run when its keys change.
        val index = computerRows.indexOfFirst { it.sessionId == computerSessionId }
        if (index >= 0) { listState.scrollToItem(index); locatedSelection = true }
    }

    val computerSessionsById = computerSessionRows.associateBy { it.id }
    // The count shown in computer mode prefers the sidebar's session ids and falls back to the
    // filtered rows.
    val activeCount = computerSidebar?.sessionIds?.size ?: computerSessionRows.size

    // updatedAt values are compared as strings, and a null is treated as "", so sessions without a
    // timestamp sort last.
    val displaySessions = remember(sessions, activeSessionKey, harness) {
        var all = sessions
            .sortedByDescending { it.updatedAt ?: "" }
            // Computer sessions are listed separately from the cloud sessions.
            .filterNot { QuanemexComputerSessionPolicy.isComputerPickerKey(it.key) }
        // A draft session that is not in the list yet is shown on top.
        if (QuanemexChatSessionPolicy.isDraft(activeSessionKey) && all.none { it.key == activeSessionKey }) {
            // In computer mode no draft entry is added, and displaySessions only affects the count
            // shown for other harnesses.
            if (harness != QuanemexHarness.Computer) {
                val label = QuanemexChatSessionPolicy.title(activeSessionKey)
                // The policy's title for the draft key is used as both title and label.
                all = listOf(ChatGatewaySession(activeSessionKey, title = label, label = label)) + all
            }
        }
        all
    }

    // Dismissal is delegated entirely to onDismiss; the sheet state is not hidden here.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = QuanemexColors.background,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = L10n.chatSessionsTitle,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = QuanemexColors.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                // Runs the same callback as the "new session" row at the bottom of the list.
                Text(
                    text = L10n.chatNewSession,
                    fontSize = 13.sp,
                    color = QuanemexColors.brand,
                    modifier = Modifier.quanemexPressClickable(onClick = onNewSession).padding(horizontal = 8.dp, vertical = 4.dp),
                )
                Icon(
                    imageVector = LucideIcons.RefreshCw,
                    contentDescription = L10n.chatRefresh,
                    modifier = Modifier.size(20.dp).quanemexPressClickable(enabled = refreshStatus != SessionListRefreshStatus.Syncing, onClick = runRefresh),
                    tint = QuanemexColors.textTertiary,
                )
            }
            Text(
                text = when (refreshStatus) {
                    SessionListRefreshStatus.Syncing -> L10n.sessionListRefreshing
                    SessionListRefreshStatus.Success -> L10n.sessionListUpToDate
                    SessionListRefreshStatus.Failure -> L10n.sessionListRefreshFailed
                    // Shows the active count in computer mode and the number of cloud sessions,
                    // including a prepended draft, otherwise.
                    null -> "${if (harness == QuanemexHarness.Computer) activeCount else displaySessions.size} ${L10n.chatSessionsActive}"
                },
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                color = QuanemexColors.textTertiary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            // The error is shown on a single line and truncated; it is cleared as soon as another
            // delete is confirmed.
            deleteError?.let { error ->
                Text(text = error, fontSize = 11.sp, fontFamily = FontFamily.Monospace, color = QuanemexColors.error, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 16.dp))
            }

            // The empty message appears only outside computer mode. In computer mode the list,
            // with at least its "new session" row, is always shown.
            if (displaySessions.isEmpty() && harness != QuanemexHarness.Computer) {
                Text(
                    text = L10n.chatNoSessions,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    color = QuanemexColors.textTertiary,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 32.dp),
                )
            } else {
                // The list is capped at 420 dp and scrolls inside the sheet.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.heightIn(max = 420.dp),
                ) {
                    // Cloud rows are keyed by session key, and LazyColumn keys must be unique, so
                    // each key may appear only once in displaySessions.
                    if (harness == QuanemexHarness.Cloud) items(displaySessions.size, key = { displaySessions[it].key }) { index ->
                        val session = displaySessions[index]
                        val isActive = session.key == activeSessionKey
                        // The displayed name uses the session's title, or displayName when the
                        // title is blank, together with its label and any attachment title for
                        // that key.
                        val label = QuanemexChatSessionPolicy.title(
                            session.key,
                            session.label,
                            displayName = session.title.ifBlank { session.displayName },
                            attachmentTitle = attachmentTitles[session.key],
                        )
                        // The swipe-revealed delete action only stores the session in
                        // pendingDelete.
                        QuanemexSwipeReveal(
                            modifier = Modifier.fillMaxWidth(),
                            actions = {
                                QuanemexSwipeAction(
                                    label = L10n.delete,
                                    icon = LucideIcons.Trash2,
                                    background = QuanemexColors.error,
                                    contentColor = Color.White,
                                    onClick = { pendingDelete = session },
                                )
                            },
                        ) { revealMod ->
                            Row(
                                modifier = revealMod.fillMaxWidth()
                                    .background(if (isActive) QuanemexColors.brand.copy(alpha = 0.08f) else QuanemexColors.background)
                                    .quanemexPressClickable { onSelect(session.key) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = label,
                                        fontSize = 14.sp,
                                        fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                                        color = if (isActive) QuanemexColors.brand else QuanemexColors.textPrimary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // The smart cast after isNullOrBlank lets updatedLabel be
                                    // passed as a non-null String.
                                    if (!session.updatedLabel.isNullOrBlank()) {
                                        Text(
                                            text = session.updatedLabel,
                                            fontSize = 11.sp,
                                            fontFamily = FontFamily.Monospace,
                                            color = QuanemexColors.textTertiary,
                                        )
                                    }
                                }
                                if (isActive) {
                                    Icon(LucideIcons.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = QuanemexColors.brand)
                                }
                            }
                        }
                    }
                    // Computer rows appear only when a selection callback exists. The helper
                    // returns a function that is invoked with this item scope and the row index.
                    if (harness == QuanemexHarness.Computer && onSelectComputer != null) items(computerRows.size, key = { computerRows[it].id }) { index ->
                        ComputerSidebarRowItem(computerRows, computerActive, computerSessionId, onSelectComputer, onDismiss, computerSessionsById, sidebarExpansion)(this, index)
                    }
                    // This fixed key must not equal any session key or row id used in the same
                    // list.
                    item(key = "__new_session__") {
                        Row(
                            modifier = Modifier.fillMaxWidth().quanemexPressClickable { onNewSession() }.padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(LucideIcons.CirclePlus, contentDescription = null, modifier = Modifier.size(20.dp), tint = QuanemexColors.brand)
                            Spacer(Modifier.width(10.dp))
                            Text(text = L10n.chatNewSession, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = QuanemexColors.brand)
                        }
                    }
                }
            }
        }
    }

    // The name is built in the same way as the list row, so the dialog names the session the user
    // swiped.
    pendingDelete?.let { target ->
        val label = QuanemexChatSessionPolicy.title(
            target.key,
            target.label,
            displayName = target.title.ifBlank { target.displayName },
            attachmentTitle = attachmentTitles[target.key],
        )
        // Dismissing or cancelling clears only pendingDelete and leaves any earlier error visible.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text(L10n.chatDeleteSessionTitle) },
            text = {
                Text(
                    if (L10n.isZh) "这将永久删除「${label}」及其所有对话历史。"
                    else "This will permanently delete \"$label\" and all its history.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    deleteError = null
                    pendingDelete = null
                    deleteScope.launch { deleteError = onDelete(target.key) }
                }) {
                    Text(L10n.delete, color = QuanemexColors.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text(L10n.cancel)
                }
            },
        )
    }
}
