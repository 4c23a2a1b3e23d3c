/*
 * Renders the Pi agent screen from the snapshot `PiStore.state` emits, and routes every user
 * action back to the store. A composable body and its helpers all share one `controlScope` string
 * captured at composition. Most actions run only while `store.controlScope` still equals it, so
 * taps, dialog answers and async results from an earlier scope are dropped. Transcript rows are
 * rebuilt off the main thread after a short debounce and feed a lazy list that follows the newest
 * row until the user scrolls away. The screen shows one of three layouts: computer selection,
 * session home, or the live conversation with composer, approvals and modal dialogs chosen by a
 * shared dialog key.
 */
package com.belmevo.app.ui.pi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.cc.AgentComputerSelection
import com.belmevo.app.ui.cc.AgentFolderBrowser
import com.belmevo.app.ui.chat.AgentComposerSessionControls
import com.belmevo.app.ui.chat.ManagedAgentApprovalCards
import com.belmevo.app.ui.chat.ManagedAgentApprovals
import com.belmevo.app.ui.chat.ManagedAgentAttachMenu
import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import com.belmevo.app.ui.chat.ManagedAgentAttachmentTray
import com.belmevo.app.ui.chat.ManagedAgentComposer
import com.belmevo.app.ui.chat.ManagedAgentComposerVoice
import com.belmevo.app.ui.chat.ManagedAgentPromptRow
import com.belmevo.app.ui.chat.ManagedAgentStickyPromptBar
import com.belmevo.app.ui.chat.ManagedAgentStickyPrompts
import com.belmevo.app.ui.chat.ManagedAgentTranscriptItem
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRole
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRow
import com.belmevo.app.ui.chat.ManagedAgentVoiceHost
import com.belmevo.app.ui.chat.PaperPrependAnchorEffect
import com.belmevo.app.ui.chat.QuanemexStickyPromptState
import com.belmevo.app.ui.codex.AgentFileLinkHost
import com.belmevo.app.ui.components.AccountIdentityBadge
import com.belmevo.app.ui.components.AgentComputerMenu
import com.belmevo.app.ui.components.ConnectionPillState
import com.belmevo.app.ui.components.FramedBrandChip
import com.belmevo.app.ui.components.QuanemexHeader
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.kimi.KimiDraftScope
import com.belmevo.app.ui.session.ManagedAgentSessionEntry
import com.belmevo.app.ui.session.ManagedAgentSessionHome
import com.belmevo.app.ui.share.ManagedShareClaim
import com.belmevo.app.ui.share.ManagedShareNewDraft
import com.belmevo.app.ui.share.rememberManagedShareNewDraft
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.websocket.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.belmevo.app.ui.kimi.sessionTitle
import org.json.JSONObject

@Composable
fun PiScreen(
    store: PiStore,
    onMode: () -> Unit,
    onHome: () -> Unit,
    phoneConnectionState: ConnectionState? = ConnectionState.DISCONNECTED,
    phoneReconnectAttempt: Int = 0,
    accountEmail: String? = null,
    onNavigateToSettings: () -> Unit = {},
) {
    // The `State` object is kept, not only its value, so the helpers and the background row
    // builder can read the latest snapshot when they run rather than the one from this
    // composition.
    val stateRef = store.state.collectAsState()
    val state by stateRef
    val scope = rememberCoroutineScope()
    // Captured once per composition. The remembered states below are keyed on it, so a new scope
    // starts with empty dialogs, selection and messages.
    val controlScope = store.controlScope

    // Wraps an action so it only runs while this screen still owns the store's control scope.
    fun scoped(action: () -> Unit): () -> Unit = { if (store.controlScope == controlScope) action() }

    // Dialog key shared by the helpers: "" shows nothing, "folders" opens the folder browser, and
    // "sessions", "archive" or "config" pick the content of the generic alert dialog.
    val dialogState = remember(controlScope) { mutableStateOf("") }
    var dialog by dialogState
    val archiveId = remember(controlScope) { mutableStateOf("") }
    val archiveTarget = remember(controlScope) { mutableStateOf<JSONObject?>(null) }
    val archiveError = remember(controlScope) { mutableStateOf("") }
    var pendingPrefill by remember(controlScope) { mutableStateOf<String?>(null) }
    var draftLocal by remember(controlScope) { mutableStateOf("") }
    val draftScope = state.draftScope
    val selectedState = remember(controlScope) { mutableStateOf<JSONObject?>(null) }
    var selected by selectedState
    val activeControlState = remember(controlScope) { mutableStateOf<JSONObject?>(null) }
    var activeControl by activeControlState
    var message by remember(controlScope) { mutableStateOf<String?>(null) }
    // Keyed on the draft scope, so switching drafts resets it to false. The voice accessory below
    // also writes it, which disables the send button while voice is active.
    var sending by remember(state.draftScope) { mutableStateOf(false) }
    // Identifies one conversation. Rows, list state and follow mode are all reset when any part of
    // this triple changes.
    val sessionKey = Triple(draftScope, state.deviceId, state.ref)
    val rows = remember(state.draftScope, state.deviceId, state.ref) { mutableStateOf<List<PiPaperRow>>(emptyList()) }
    // `key(sessionKey)` gives each session its own list state, so a scroll offset from one
    // conversation never carries over to another.
    val listState = key(sessionKey) { rememberLazyListState() }
    val following = remember(state.draftScope, state.deviceId, state.ref) { mutableStateOf(true) }
    // Keeps the follow flag in step with the user. Reaching the bottom (no forward scroll) turns
    // following on, and any scroll gesture while more content lies below turns it off.
    LaunchedEffect(listState, state.draftScope, state.deviceId, state.ref) {
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
            .collect { (scrolling, canScrollForward) ->
                if (!canScrollForward) following.value = true else if (scrolling) following.value = false
            }
    }
    // Auto-scrolls to the last row whenever rows change, but only in follow mode and not during a
    // user scroll.
    LaunchedEffect(state.draftScope, state.deviceId, state.ref, rows.value) {
        if (following.value && rows.value.isNotEmpty() && !listState.isScrollInProgress) {
            // Index 0 is taken by the "earlier history" item when it exists, so the last row
            // shifts by one. With 5 rows and earlier history, the target is 4 + 1 = 5.
            listState.scrollToItem(rows.value.lastIndex + if (store.state.value.canLoadEarlier) 1 else 0)
        }
    }
    // Rebuilds transcript rows whenever messages, earlier messages, events or controls change.
    LaunchedEffect(sessionKey, state.messages, state.earlier.messages, state.events, state.controls) {
        // Any change to the keys cancels the running effect, including this delay, so a burst of
        // updates within 66 ms results in a single rebuild.
        delay(66)
        val transcript = state.transcriptMessages
        // A pending control with method "confirm" counts as an active interaction for the row
        // builder.
        val interactionActive = state.controls.any { it.optString("method") == "confirm" }
        // Row building runs on `Dispatchers.Default` to keep heavy transcript work off the main
        // thread. The result is then written to `rows`.
        rows.value = withContext(Dispatchers.Default) {
            piScreenRows(transcript, stateRef, interactionActive)
        }
    }
    val canLoadEarlier = state.canLoadEarlier
    // Passes row ids, a header offset of 1 when the earlier-history item is present, and whether
    // the user has left follow mode.
    PaperPrependAnchorEffect(listState, rows.value, { it.id }, if (canLoadEarlier) 1 else 0, !following.value, sessionKey)
    // Requests earlier history while the user scrolls within the first three items (index 0–2) and
    // is not following the bottom.
    LaunchedEffect(listState, sessionKey) {
        snapshotFlow { listState.isScrollInProgress && listState.firstVisibleItemIndex <= 2 && !following.value }
            .collect { active -> if (active) store.loadEarlier(false) }
    }
    // Closes the answer dialog when the agent goes offline or its control request is no longer in
    // the controls list.
    LaunchedEffect(state.controls, state.online) {
        val modal = selected
        if (modal != null && (!state.online || state.controls.none { it.optString("id") == modal.optString("id") })) selected = null
    }
    val draft = rememberManagedShareNewDraft("pi")
    // Marks that the folder picker was opened on behalf of a pending share draft. Keyed on the
    // device, so it resets when the computer changes.
    val shareNewPickingState = remember(state.deviceId) { mutableStateOf(false) }
    var shareNewPicking by shareNewPickingState
    // Opens the folder picker for a waiting share draft once the agent is online and idle with no
    // dialog open. It does so either for an open session or when no new-session folder has been
    // chosen yet.
    LaunchedEffect(draft.waiting, state.online, state.busy, state.newCwd, state.ref) {
        if (draft.waiting && !shareNewPicking && state.online && !state.busy && dialog.isEmpty() &&
            (state.ref != null || state.newCwd == null)
        ) { shareNewPicking = true; dialog = "folders" }
    }
    // Claims the share into a new session ("new") when a fresh folder is prepared for a waiting
    // draft, and otherwise into the current session id. Claiming requires a draft scope and
    // `canSend`.
    ManagedShareClaim(
        "pi", if (state.ref == null && state.newCwd != null && draft.waiting) "new" else state.sessionId, state.draftScope != null && state.canSend,
        { text, paths, send -> store.applyShare(text, paths, send, draftScope) },
    )
    // True when no computer is chosen, or when there is no open session, pending new folder or
    // resume in progress. In that case the conversation UI is replaced by computer selection or
    // the session home.
    val imeOnlyEmpty = state.deviceId.isEmpty() ||
        (state.ref == null && state.newCwd == null && state.resumingSessionId == null)
    Column(modifier = Modifier.fillMaxSize().background(QuanemexColors.surfaceLight).imePadding()) {
        QuanemexHeader(
            pill = ConnectionPillState(
                connectionState = phoneConnectionState ?: ConnectionState.DISCONNECTED,
                selectedMode = "pi", confirmedMode = "pi".takeIf { state.online },
                pluginConnected = state.online, isReadOnly = false,
                agentMode = "pi", agentOnline = state.online,
                reconnectAttempt = phoneReconnectAttempt,
            ),
            onModePillClick = onMode,
            title = { PiHeaderLeading(onHome) },
            trailing = { PiHeaderTrailing(store, accountEmail.orEmpty(), onNavigateToSettings, controlScope) },
            canvasColor = QuanemexColors.surfaceLight,
        )
        if (!imeOnlyEmpty) {
            val stickyPrompts = remember(sessionKey) { QuanemexStickyPromptState() }
            ManagedAgentStickyPromptBar(stickyPrompts)
            // Strips a trailing ":block:N" or ":text" from each row id to build the prompt-row
            // group id. For example, "m7:block:2" and "m7:text" both become "m7".
            val promptRows = remember(rows.value) {
                rows.value.map { row ->
                    ManagedAgentPromptRow(row.id, row.role == "user", row.text, row.id.replace(Regex("(:block:\\d+|:text)$"), ""))
                }
            }
            // A tap on a sticky prompt leaves follow mode, so auto-scroll does not pull the list
            // away from the jumped-to prompt.
            ManagedAgentStickyPrompts(stickyPrompts, sessionKey.toString(), listState, promptRows, state.canLoadEarlier, if (canLoadEarlier) 1 else 0) {
                following.value = false
            }
            // Shown only when the store offers a terminal continuation command for the current
            // state.
            store.terminalContinuation(state)?.let { command ->
                val clipboard = LocalClipboardManager.current
                val copiedState = remember(command) { mutableStateOf(false) }
                var copied by copiedState
                // Resets the "copied" label 2.2 seconds after a copy. Setting `copied` again
                // restarts the timer.
                LaunchedEffect(copied) {
                    if (copied) {
                        delay(2200)
                        copied = false
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 4.dp)
                        .clickable { copyContinuation(store, command, clipboard, copiedState) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(LucideIcons.terminal, null, modifier = Modifier.size(12.dp), tint = QuanemexColors.textTertiary)
                    Text(
                        if (copied) copy("分支续聊命令已复制", "Branch command copied")
                        else copy("在电脑分支续聊 · pi --fork", "Continue in a terminal branch · pi --fork"),
                        color = QuanemexColors.textTertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The interruption notice appears only when there is no explicit error, so an error
            // line below is not duplicated by it.
            if (!state.online && state.error == null) Text(
                copy("连接暂时中断，已保留会话内容", "Connection interrupted. Your conversation is retained."),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = QuanemexColors.textSecondary,
            )
            // An active operation is reported as running only when the screen can act. Otherwise
            // its state is shown as unverified.
            if (state.activeOperationId != null) {
                Text(
                    if (state.canAct) copy("Pi 正在执行", "Pi is working")
                    else copy("执行状态待核实", "Execution status needs verification"),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = QuanemexColors.textSecondary,
                )
            }
            if (state.configuration.optJSONObject("nativeUI") != null) {
                Text(copy("请在原电脑终端回答当前问题。", "Answer the current question in the original computer terminal."))
            }
            (message ?: archiveError.value.ifBlank { null } ?: state.error)?.let { Text(it, modifier = Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error) }
            // Receipts are keyed by operation id. Only "queued" and "unconfirmed" entries get an
            // action button.
            state.selectedReceipts.filterValues { it == "queued" || it == "unconfirmed" }.forEach { (key, value) ->
                TextButton({ deliveryAction(store, controlScope, value, key) }) { DeliveryLabel(value) }
            }
            // Remembered per controls list, so approval cards are rebuilt only when the controls
            // change.
            val approvals = remember(state.controls) { state.controls.mapNotNull { ManagedAgentApprovals.pi(it) } }
            // Each non-confirm control gets a button that opens the answer dialog. Confirm
            // controls get no button here.
            state.controls.filter { it.optString("method") != "confirm" }.forEach { item ->
                Button(onClick = scoped { selected = item }, enabled = state.online) { AnswerLabel(item) }
            }
            AgentFileLinkHost("pi", state.sessionId, null) {
                PiMessageList(this@Column, listState, canLoadEarlier, store, controlScope, following, stateRef, rows)
            }
            ManagedAgentApprovalCards(
                approvals, controlScope, state.online,
                { id, answer -> store.respond(id, ManagedAgentApprovals.piAnswer(answer), controlScope) },
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
            // The jump button appears only while content remains below the viewport.
            if (listState.canScrollForward) {
                TextButton(
                    scoped { jumpToLatest(scope, following, listState, store, rows) },
                ) { Icon(LucideIcons.chevronDown, contentDescription = null) }
            }
            // Title and folder come from the current session's catalog entry. A new session falls
            // back to "Pi" and the prepared folder.
            val current = state.sessions.firstOrNull { it.optString("sessionId") == state.sessionId }
            AgentComposerSessionControls(
                current?.sessionTitle()?.ifBlank { "Pi" } ?: "Pi",
                current?.optString("cwd") ?: state.newCwd ?: "",
                copy("新建会话", "New session"),
                scoped { openBrowser(dialogState) },
                scoped { openSessions(store, dialogState) },
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
            // Send is enabled only when the store allows it, no voice take is active, and there is
            // text or at least one attachment.
            ManagedAgentComposer(
                value = state.draft,
                onValueChange = { text -> draftScope?.let { editDraft(store, it, text) } },
                placeholder = copy("给 Pi 的消息", "Message Pi"),
                enabled = state.canSend && !sending && (state.draft.isNotBlank() || state.attachments.isNotEmpty()),
                onSend = scoped { sendDraft(store) },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                enabledAttachments = draftScope != null,
                canInterrupt = state.canAct && !state.busy && state.activeOperationId != null,
                onInterrupt = scoped { cancelActiveOperation(store, stateRef) },
                header = { draftScope?.let { AttachmentTray(stateRef, activeControlState, store, it) } },
                accessory = { val voiceActive = remember(draftScope) { mutableStateOf(false) }; sending = voiceActive.value; VoiceHostSection(controlScope, store, draftScope, voiceActive, stateRef) },
                attachMenu = { expanded, onDismiss -> draftScope?.let { AttachMenuSheet(store, it, expanded, onDismiss) } },
            )
        } else if (state.deviceId.isEmpty()) {
            // Selects the remembered computer if the device store has one, and otherwise asks the
            // store to reconnect.
            AgentComputerSelection({ store.devices.state.value.computerId?.let(store::selectDevice) ?: store.reconnect() }, Modifier.weight(1f))
        } else {
            val sessionIdOf: (JSONObject) -> String = { it.optString("sessionId") }
            // `associateBy` keeps the last entry for a repeated session id, so duplicate catalog
            // rows show only once.
            val sessionsById = state.sessions.associateBy(sessionIdOf)
            ManagedAgentSessionHome(
                sessionsById.values.map { item ->
                    ManagedAgentSessionEntry(
                        sessionIdOf(item), item.sessionTitle().ifBlank { "Pi" }, item.optString("cwd"), item.optString("updatedAt").ifBlank { null },
                        if (item.optBoolean("readOnly")) copy("只读历史 · 可创建新分支", "Read-only history · Continue in a new branch") else null,
                    )
                },
                state.online && !state.busy,
                state.online && !state.busy,
                state.sessions.isEmpty() && (state.busy || state.catalogPending),
                message ?: state.error ?: if (!state.online && !state.catalogPending) {
                    copy("Pi 暂时无法连接，请刷新或在电脑上检查连接", "Pi is unavailable. Refresh or check its connection on your computer.")
                } else {
                    null
                },
                scoped { dialog = "folders" },
                { entry -> sessionsById[entry.id]?.let { item -> dialog = if (item.optBoolean("readOnly")) "sessions" else ""; if (!item.optBoolean("readOnly")) scoped { store.open(item, item.optString("cwd")) }() } },
                scoped { store.reconnect() },
                Modifier.weight(1f),
                stale = state.sessionsFromCache,
            )
        }
    }
    // Holds the attachment picked from the tray and shows it in a preview dialog until closed.
    activeControl?.let { detail ->
        AlertDialog(
            onDismissRequest = { activeControl = null },
            confirmButton = { ResetDraftButton(activeControlState) },
            text = { AttachmentPreview(detail, controlScope) },
        )
    }
    if (dialog == "folders") {
        // Keying on the control scope discards the browser's internal state whenever the scope
        // changes.
        key(controlScope) {
            AgentFolderBrowser(
                "pi",
                state.sessions.map { it.optString("cwd") }.filter { it.isNotBlank() },
                { path -> store.listDirectory(path) },
                { store.controlScope == controlScope },
                { cwd -> dialog = ""; onPrepareNew(store, controlScope, shareNewPickingState, cwd) },
                // The share draft is abandoned only when the picker was opened for it, not when the
                // user opened it manually.
                { onDismiss(draft, dialogState, shareNewPickingState) },
                copy("新建 Pi 会话", "New Pi session"),
            )
        }
    }
    // Every dialog key other than "folders" shares one alert dialog, whose title and body switch
    // on the key.
    if (dialog.isNotEmpty() && dialog != "folders") {
        AlertDialog(
            onDismissRequest = scoped { dialog = "" },
            confirmButton = { TextButton(scoped { dialog = "" }) { Text(copy("关闭", "Close")) } },
            title = { PiScreenTitle(dialogState) },
            text = {
                PiScreenContent(dialogState, store, controlScope, stateRef, scope, archiveId, archiveTarget, archiveError)
            },
        )
    }
    selected?.let { control ->
        val id = control.getString("id")
        val method = control.optString("method")
        // The input starts from "prefill", falls back to "initialValue", then to an empty string.
        // Keying on scope and id resets the text for each new request.
        val controlValueState = remember(controlScope, id) {
            mutableStateOf(control.optString("prefill", control.optString("initialValue")))
        }
        val controlValue by controlValueState
        AlertDialog(
            onDismissRequest = scoped { selectedState.clearDialog() },
            confirmButton = {
                TextButton(scoped { answerControl(store, id, method, controlValue, controlScope, selectedState) }) {
                    Text(copy("确定", "OK"))
                }
            },
            dismissButton = {
                TextButton(scoped { submitUnconfirmed(store, controlScope, id, selectedState) }) {
                    Text(copy("取消", "Cancel"))
                }
            },
            title = { DialogTitle(control) },
            text = {
                DialogContent(control, method, store, controlScope, id, selectedState, controlValueState)
            },
        )
    }
}

// ---- helpers of PiScreen (merged from PiScreen.2.kt to PiScreen.6.kt and PiScreenKt.kt)


// Wraps an action so it only runs while the store is still bound to the given control scope.
private fun scoped(store: PiStore, controlScope: String, action: () -> Unit): () -> Unit = {
    if (store.controlScope == controlScope) {
        action()
    }
}

/**
 * Sets the dialog key that opens the folder browser.
 */
private fun browse(dialog: MutableState<String>) {
    dialog.value = "folders"
}

/**
 * Loads one archive page for a session and, on success, stores the id and page and switches the
 * dialog to "archive". A non-null cursor requests the next page of the same session.
 */
private fun readArchive(
    store: PiStore,
    scope: CoroutineScope,
    archiveId: MutableState<String>,
    archive: MutableState<JSONObject?>,
    dialog: MutableState<String>,
    localError: MutableState<String>,
    id: String,
    cursor: String? = null
) {
    // The scope is read before the coroutine starts, so the check after the suspend call compares
    // it with the scope at request time.
    val expected = store.controlScope
    scope.launch {
        try {
            val result = store.archive(id, cursor)
            // Ignore the result if the control scope changed while loading.
            if (expected == store.controlScope) {
                archiveId.value = id
                archive.value = result
                dialog.value = "archive"
            }
        } catch (e: Exception) {
            // A failure becomes a local error line only if the scope is unchanged. A stale failure
            // is dropped.
            if (expected == store.controlScope) {
                localError.value = copy("历史读取失败", "Could not read history")
            }
        }
    }
}

/**
 * Used as the lazy list key. Compose requires keys to be unique within the list, so row ids must
 * not repeat.
 */
private fun paperRowKey(row: PiPaperRow): String = row.id

/**
 * Joins four identity fields with a NUL separator so adjacent values cannot run together. For
 * example, "a"+"bc" and "ab"+"c" yield different keys.
 */
private fun sessionRowKey(row: JSONObject): String =
    listOf("sessionId", "ownerEpoch", "sessionEpoch", "sourceId").joinToString("\u0000") { row.optString(it) }

@Composable
private fun PiHeaderLeading(onBrand: () -> Unit) {
    FramedBrandChip(onBrand)
}

@Composable
private fun PiHeaderTrailing(store: PiStore, account: String, onAccount: () -> Unit, controlScope: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Remembered per store so the click lambda stays the same object across recompositions.
        val reconnect: () -> Unit = remember(store) { { store.reconnect() } }
        IconButton(onClick = scoped(store, controlScope, reconnect)) {
            Icon(Icons.Default.Refresh, contentDescription = null)
        }
        AccountIdentityBadge(account, onClick = onAccount)
    }
}

/**
 * Opens a session from the home list. A read-only row shows the sessions dialog instead, and an id
 * missing from the map does nothing.
 */
private fun openSessionEntry(
    sessions: Map<String, JSONObject>,
    store: PiStore,
    dialog: MutableState<String>,
    controlScope: String,
    entry: ManagedAgentSessionEntry
) {
    val row = sessions[entry.id] ?: return
    scoped(store, controlScope) {
        if (row.optBoolean("readOnly")) {
            dialog.value = "sessions"
        } else {
            store.open(row, row.optString("cwd"))
        }
    }()
}

/**
 * Copies the command and starts the "copied" label.
 */
private fun copyContinuation(
    store: PiStore,
    continuation: String,
    clipboard: ClipboardManager,
    copied: MutableState<Boolean>
) {
    // Only copy if the continuation is still the current terminal one.
    if (store.terminalContinuation(store.state.value) == continuation) {
        clipboard.setText(AnnotatedString(continuation))
        copied.value = true
    }
}

/**
 * A queued delivery is cancelled by naming its operation id. An unconfirmed one triggers a
 * reconnect so the store can recheck it. Both do nothing after a scope change.
 */
private fun deliveryAction(store: PiStore, controlScope: String, status: String, operationId: String) {
    if (store.controlScope == controlScope) {
        if (status == "queued") {
            store.perform("cancel", JSONObject().put("expectedOperationId", operationId))
        } else {
            store.reconnect()
        }
    }
}

@Composable
private fun RowScope.DeliveryLabel(status: String) {
    Text(
        if (status == "queued") copy("排队中 · 取消", "Queued · Cancel")
        else copy("投递未确认 · 刷新核实", "Delivery unconfirmed · Refresh")
    )
}

@Composable
private fun RowScope.AnswerLabel(request: JSONObject) {
    // Uses the request's title when present and otherwise a default label.
    Text(request.optString("title", copy("回答 Pi", "Answer Pi")))
}



/**
 * Draws the transcript inside the caller's column so it can take the remaining height with
 * `weight(1f)`.
 */
@Composable
private fun PiMessageList(
    column: ColumnScope,
    listState: LazyListState,
    hasEarlier: Boolean,
    store: PiStore,
    expectedKey: String,
    followLatest: MutableState<Boolean>,
    state: State<PiState>,
    rows: MutableState<List<PiPaperRow>>,
) {
    column.run {
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().alpha(
                if (state.value.resumingSessionId == null && !state.value.paperStale) 1f else 0.55f,
            ),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The earlier-history item has a fixed key and always sits at index 0, which is why
            // the scroll code offsets by one.
            if (hasEarlier) item("pi-earlier") {
                TextButton(
                    onClick = scoped(store, expectedKey) {
                        followLatest.value = false
                        store.loadEarlier(true)
                    },
                    enabled = !state.value.loadingEarlier,
                ) {
                    Text(
                        when {
                            state.value.loadingEarlier -> copy("正在读取…", "Loading…")
                            state.value.earlier.failed -> copy(
                                "较早历史加载失败，点此重试",
                                "Earlier history could not load. Tap to retry.",
                            )
                            else -> copy("更早历史", "Earlier history")
                        },
                    )
                }
            }
            // A placeholder item stands in for an empty transcript. The rows below then add
            // nothing.
            if (rows.value.isEmpty()) item(content = ComposableSingletonsPiScreen.emptyConversationItem)
            items(
                rows.value,
                key = ::paperRowKey,
            ) { row -> PiScreenItemContent(row, expectedKey) }
        }
    }
}

// Re-enables following the newest rows and scrolls the list back to them.
private fun jumpToLatest(
    coroutine: CoroutineScope,
    followLatest: MutableState<Boolean>,
    listState: LazyListState,
    store: PiStore,
    rows: MutableState<List<PiPaperRow>>,
) {
    // Follow mode is set before the launch, so the auto-scroll effect and the follow tracker agree
    // even before the scroll finishes.
    followLatest.value = true
    coroutine.launch {
        scrollToLatest(listState, store, rows)
    }
}

private fun openBrowser(page: MutableState<String>) {
    browse(page)
}

/**
 * Requests a fresh catalog and shows the sessions dialog right away. The list fills in when the
 * store updates.
 */
private fun openSessions(store: PiStore, page: MutableState<String>) {
    store.catalog()
    page.value = "sessions"
}

private fun editDraft(store: PiStore, scope: KimiDraftScope, text: String) {
    store.edit(text, scope)
}

private fun sendDraft(store: PiStore) {
    store.send()
}

/**
 * Reads the operation id at tap time through the `State` object, so the cancel targets the
 * operation that is current then.
 */
private fun cancelActiveOperation(store: PiStore, state: State<PiState>) {
    store.perform(
        "cancel",
        JSONObject().put("expectedOperationId", state.value.activeOperationId),
    )
}

@Composable
private fun AttachMenuSheet(
    store: PiStore,
    scope: KimiDraftScope,
    expanded: Boolean,
    onDismiss: () -> Unit,
) {
    // Photos are capped at 8 per pick and files accept any MIME type. Both add to the same draft
    // scope.
    ManagedAgentAttachMenu(
        expanded = expanded,
        onDismiss = onDismiss,
        photoLimit = 8,
        fileTypes = arrayOf("*/*"),
        onPhotos = { uris ->
            store.attachAll(
                uris,
                scope,
                true,
            )
        },
        onFiles = { uris -> store.attachAll(uris, scope) },
    )
}

@Composable
private fun AttachmentTray(
    state: State<PiState>,
    selectedAttachment: MutableState<JSONObject?>,
    store: PiStore,
    scope: KimiDraftScope,
) {
    // Chips are built from the current attachments, indexed by position, which is how preview and
    // remove address an attachment.
    val chips = state.value.attachments.mapIndexed { index, ready ->
        ManagedAgentAttachmentPolicy.chip(
            ready,
            index,
            copy("附件", "Attachment"),
        )
    }
    ManagedAgentAttachmentTray(
        chips = chips,
        onPreview = { index ->
            state.value.attachments.getOrNull(index)?.let { selectedAttachment.value = it }
        },
        onRemove = { index ->
            store.removeAttachment(index, scope)
        },
    )
}



@Composable
private fun VoiceHostSection(controlScope: String, store: PiStore, scope: KimiDraftScope?, voiceActive: MutableState<Boolean>, state: State<PiState>) {
    // Values read once for this composition. The getters below read the store at call time
    // instead.
    val accountId = store.accountId
    val voiceTargetId = store.voiceTargetId
    val canVoice = scope != null && state.value.ref != null
    val draft = state.value.draft
        // Remembered per store, so the voice host can query the live scope, draft and busy flag
        // when a take finishes, not values from an older composition.
        val getControlScope = remember(store) { { store.controlScope } }
        val getDraft = remember(store) { { store.state.value.draft } }
        val getBusy = remember(store) { { store.state.value.busy } }
        // A voice take may send only when the store allows sending and a session reference exists.
        val getCanSend = remember(store) { { store.state.value.canSend && store.state.value.ref != null } }
        val voiceHost = ManagedAgentVoiceHost(
            engine = "pi",
            identity = controlScope,
            accountId = accountId,
            sessionKey = voiceTargetId,
            canDictate = canVoice,
            draft = draft,
            currentIdentity = getControlScope,
            currentDraft = getDraft,
            mutationPending = getBusy,
            applyDraft = PiScreenComposerVoiceDraftRef(store),
            canSendTake = getCanSend,
            sendTake = { text -> sendVoice(store, controlScope, text) },
        )
    // Mirrors the voice host's active flag into the caller's state, which the composer uses to
    // block typed sends.
    ManagedAgentComposerVoice(voiceHost, { voiceActive.value = it })
}

@Composable
private fun ResetDraftButton(state: MutableState<JSONObject?>) { TextButton(onClick = { state.value = null }) { Text(copy("关闭", "Close")) } }

@Composable
private fun AttachmentPreview(attachment: JSONObject, controlScope: String) {
    // Caps the preview at 400 dp and scrolls inside it, so a large image or long text cannot push
    // the dialog off screen.
    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Reuses a transcript row to render the attachment. Blank "data" means no image, and the
        // MIME type defaults to image/png.
        ManagedAgentTranscriptRow(ManagedAgentTranscriptItem("attachment-preview", ManagedAgentTranscriptRole.USER, attachment.optString("text"), imageBase64 = attachment.optString("data").ifBlank { null }, imageMimeType = attachment.optString("mimeType", "image/png")), "Pi", controlScope)
    }
}

private fun isControlScope(value: String?, store: PiStore) = value == store.controlScope
/**
 * The picking flag is cleared even after a scope change, but a new session is prepared only in the
 * scope that opened the picker.
 */
private fun onPrepareNew(store: PiStore, expectedScope: String, preparingNew: MutableState<Boolean>, path: String) {
    preparingNew.value = false
    if (store.controlScope == expectedScope) store.prepareNew(path)
}
private fun onDismiss(newDraft: ManagedShareNewDraft, screen: MutableState<String>, preparingNew: MutableState<Boolean>) {
    // Clears the key only if it still shows the folder browser, so a dialog opened meanwhile is
    // left alone.
    if (screen.value == "folders") screen.value = ""
    if (preparingNew.value) { preparingNew.value = false; newDraft.abandoned() }
}
private fun clearSelection(screen: MutableState<String>) { screen.value = "" }
/**
 * Picks the dialog title from the dialog key. Any key other than "archive" or "config" gets the
 * sessions title.
 */
@Composable
private fun PiScreenTitle(screen: MutableState<String>) { Text(when (screen.value) { "archive" -> copy("只读原生树 id / parentId", "Read-only native tree id / parentId"); "config" -> copy("Pi 模型与思考", "Pi model and thinking"); else -> copy("Pi 会话", "Pi sessions") }) }



/**
 * Parameters are passed through in the positions `readArchive` expects: id state, page state,
 * dialog key, then error text.
 */
private fun openArchive(
  payload: JSONObject,
  store: PiStore,
  scope: CoroutineScope,
  status: MutableState<String>,
  records: MutableState<JSONObject?>,
  text: MutableState<String>,
  cursor: MutableState<String>,
) {
  // Prefers the entry's "sourceId". When that is blank it needs "sessionId", and `getString`
  // throws if that is missing.
  readArchive(store, scope, status, records, text, cursor, payload.optString("sourceId").ifBlank { payload.getString("sessionId") })
}

@Composable
private fun EntriesText(payload: JSONObject) {
  // Shows the raw entries array pretty-printed with two-space indents, or nothing when the page
  // has no entries.
  Text(payload.optJSONArray("entries")?.toString(2) ?: "", style = MaterialTheme.typography.bodySmall)
}

/**
 * Continues the archive for the id stored by the previous load, using the page's "nextCursor".
 */
private fun loadNextPage(
  payload: JSONObject,
  status: MutableState<String>,
  store: PiStore,
  scope: CoroutineScope,
  records: MutableState<JSONObject?>,
  text: MutableState<String>,
  cursor: MutableState<String>,
) {
  readArchive(store, scope, status, records, text, cursor, status.value, payload.getString("nextCursor"))
}

private fun selectModel(
  store: PiStore,
  model: JSONObject,
  text: MutableState<String>,
) {
  // Sends a model change built from the provider and id fields, then clears the dialog key to
  // close the dialog. A missing field throws before anything is sent.
  store.perform("config", JSONObject().put("configuration", JSONObject().put("kind", "model").put("provider", model.getString("provider")).put("modelId", model.getString("id"))))
  text.value = ""
}

@Composable
private fun RowScope.ModelLabel(model: JSONObject) { Text(model.optString("provider") + " · " + model.optString("name", model.optString("id"))) }

private fun setThinkingLevel(
  store: PiStore,
  level: String,
  text: MutableState<String>,
) {
  // Sends the thinking level as a config action and closes the dialog the same way as a model
  // change.
  store.perform("config", JSONObject().put("configuration", JSONObject().put("kind", "thinking").put("level", level)))
  text.value = ""
}

@Composable
private fun RowScope.ThinkingLabel(level: String) { Text("Thinking · $level") }

@Composable
private fun ClearStatusButton(
  text: MutableState<String>,
  store: PiStore,
  scopeId: String,
) {
  // Remembered per state object so the guarded click handler keeps a stable lambda.
  val clear = remember(text) { {
    text.value = ""
  } }
  TextButton(onClick = scoped(store, scopeId, clear)) { Text("Clear") }
}

// Answers only while the store still holds the request's control scope; the dialog closes either way.
private fun MutableState<JSONObject?>.submitAnswer(
  store: PiStore,
  controlScope: String,
  requestId: String,
  answer: JSONObject,
) {
  // The answer is wrapped as `{controlRequestId, answer}` under the "respond" action.
  if (store.controlScope == controlScope) store.perform("respond", JSONObject().put("controlRequestId", requestId).put("answer", answer))
  value = null
}

private fun MutableState<JSONObject?>.clearDialog() {
  value = null
}

@Composable
private fun DialogTitle(dialog: JSONObject) = Text(dialog.optString("title", "Pi"))

@Composable
private fun DialogContent(
  dialog: JSONObject,
  method: String,
  store: PiStore,
  controlScope: String,
  requestId: String,
  dialogState: MutableState<JSONObject?>,
  inputText: MutableState<String>,
) {
  // The whole body scrolls, so long messages or many options stay reachable inside the dialog.
  Column(Modifier.verticalScroll(rememberScrollState())) {
  if (dialog.has("message")) Text(dialog.optString("message"))
  // Confirm requests answer with `confirmed` true or false.
  if (method == "confirm") {
    val confirm = remember(store, controlScope, requestId, dialogState) { {
      dialogState.submitAnswer(store, controlScope, requestId, JSONObject().put("confirmed", true))
    } }
    TextButton(onClick = scoped(store, controlScope, confirm)) { Text("Confirm") }
    val cancel = remember(store, controlScope, requestId, dialogState) { {
      submitUnconfirmed(store, controlScope, requestId, dialogState)
    } }
    TextButton(onClick = scoped(store, controlScope, cancel)) { Text("Cancel") }
  } else if (method == "select") {
    // Select requests show one button per option string, and a tap sends that string as "value".
    dialog.optJSONArray("options")?.let { options -> repeat(options.length()) { index ->
      val option = options.getString(index)
      val select = remember(option, store, controlScope, requestId, dialogState) { {
        submitValue(option, store, controlScope, requestId, dialogState)
      } }
      TextButton(onClick = scoped(store, controlScope, select)) { ButtonLabel(option) }
    } }
  } else Unit.run {
    val value = inputText.value
    // Every other method uses the text field. Only "editor" allows multiple lines.
    val singleLine = method != "editor"
    val inputChanged = remember(inputText) { { nextValue: String -> setInputText(inputText, nextValue) } }
    OutlinedTextField(value = value, onValueChange = inputChanged, label = { PlaceholderText(dialog) }, singleLine = singleLine)
    ActionButton(method, store, controlScope, requestId, inputText, dialogState)
    CancelButton(store, controlScope, requestId, dialogState)
  }
  }
}



/**
 * Declines by sending `confirmed` false, and closes the dialog like any other answer.
 */
internal fun submitUnconfirmed(store: PiStore, sessionId: String, requestId: String, result: MutableState<JSONObject?>) {
  submit(store, sessionId, requestId, result, JSONObject().put("confirmed", false))
}

private fun submit(store: PiStore, controlScope: String, requestId: String, result: MutableState<JSONObject?>, answer: JSONObject) {
  result.submitAnswer(store, controlScope, requestId, answer)
}

private fun submitValue(value: String, store: PiStore, sessionId: String, requestId: String, result: MutableState<JSONObject?>) {
  submit(store, sessionId, requestId, result, JSONObject().put("value", value))
}

@Composable
private fun RowScope.ButtonLabel(text: String) { Text(text) }
@Composable
private fun PlaceholderText(options: JSONObject) { Text(options.optString("placeholder", copy("回答", "Answer"))) }

@Composable
private fun ActionButton(mode: String, store: PiStore, sessionId: String, requestId: String, text: MutableState<String>, result: MutableState<JSONObject?>) {
  // Only "input" and "editor" get a submit button. It sends the typed text as "value".
  if (mode == "input" || mode == "editor") TextButton(onClick = scoped(store, sessionId) { submitValue(text.value, store, sessionId, requestId, result) }) { Text(copy("提交", "Submit")) }
}

@Composable
private fun CancelButton(store: PiStore, sessionId: String, requestId: String, result: MutableState<JSONObject?>) {
  // Unlike a declined confirm, this sends `{cancelled: true}` so the request is abandoned rather
  // than answered.
  TextButton(onClick = scoped(store, sessionId, { submit(store, sessionId, requestId, result, JSONObject().put("cancelled", true)) })) { Text(copy("取消", "Cancel")) }
}

/**
 * Returns the snapshot held at call time, not at composition.
 */
internal fun currentState(state: State<PiState>): PiState = state.value
private fun setInput(state: MutableState<String>, value: String) { state.value = value }
private fun setInputText(state: MutableState<String>, value: String) { state.value = value }
private fun setPending(state: MutableState<JSONObject>, value: JSONObject) { state.value = value }
private fun setDraftText(state: MutableState<String>, value: String) { state.value = value }
private fun setRows(state: MutableState<List<PiPaperRow>>, value: List<PiPaperRow>) { state.value = value }
private fun setEditorText(state: MutableState<String>, value: String) { state.value = value }
private fun setResult(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }
private fun setPreview(state: MutableState<JSONObject?>, value: JSONObject) { state.value = value }



// Scrollable content of the pi screen: the sessions list, the archive view and the
// configuration section, with the button actions they use.
@Composable
private fun PiScreenContent(
  tabState: MutableState<String>,
  store: PiStore,
  pc: String,
  stateValue: State<PiState>,
  scope: CoroutineScope,
  archiveId: MutableState<String>,
  archiveTarget: MutableState<JSONObject?>,
  archiveError: MutableState<String>,
) {
  Column(Modifier.verticalScroll(rememberScrollState())) {
    when (tabState.value) {
      "sessions" -> {
        AgentComputerMenu()
        // Switches the same dialog to the model and thinking page. Disabled when the screen cannot
        // act.
        TextButton(onClick = scoped(store, pc) { tabState.value = "config" }, enabled = stateValue.value.canAct) {
          Text(copy("模型", "Model"))
        }
        if (stateValue.value.sessions.isEmpty()) {
          Text(copy("这台电脑还没有会话", "No conversations on this computer yet"))
        }
        stateValue.value.sessions.forEach { item ->
          Text(item.sessionTitle().ifBlank { item.optString("cwd") })
          if (item.optBoolean("readOnly")) {
            Text(copy("新会话 ID 和文件，原历史只读。", "New session ID and file. Original history stays read-only."))
          }
          Row(horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = scoped(store, pc) {
              // The third argument carries the read-only flag, and the dialog is closed after the
              // open request.
              store.open(item, item.optString("cwd"), item.optBoolean("readOnly"))
              tabState.value = ""
            }) {
              Text(
                if (item.optBoolean("readOnly")) {
                  copy("新分支接续", "Continue in new branch")
                } else {
                  copy("打开", "Open")
                },
              )
            }
            TextButton(onClick = scoped(store, pc) {
              // Loads the first archive page, with no cursor, for this session. The dialog
              // switches to "archive" only once the page arrives in the same scope.
              openArchive(item, store, scope, archiveId, archiveTarget, tabState, archiveError)
            }) {
              Text(copy("继续输入", "Continue typing"))
            }
          }
        }
      }
      "archive" -> archiveTarget.value?.let { item ->
        SelectionContainer { EntriesText(item) }
        // `isNull` is true both for a missing key and for JSON null, so the button appears only
        // when a next cursor is present.
        if (!item.isNull("nextCursor")) TextButton(onClick = scoped(store, pc) { loadNextPage(item, archiveId, store, scope, archiveTarget, tabState, archiveError) }) { Text(copy("加载更早消息", "Load earlier messages")) }
      }
      "config" -> {
        Text(copy("模型认证在电脑上配置", "Configure model authentication on the computer"))
        stateValue.value.models.forEach { model ->
          TextButton(onClick = scoped(store, pc) { selectModel(store, model, tabState) }) {
            ModelLabel(model)
          }
        }
        // The six thinking levels are fixed here, and each sends its name unchanged as the level.
        listOf("off", "minimal", "low", "medium", "high", "xhigh").forEach { level ->
          TextButton(onClick = scoped(store, pc) { setThinkingLevel(store, level, tabState) }) {
            ThinkingLabel(level)
          }
        }
      }
    }
  }
}

// The dialog's OK: a confirm is confirmed, a select or input sends the chosen or typed value.
private fun answerControl(store: PiStore, requestId: String, method: String, value: String, controlScope: String, dialog: MutableState<JSONObject?>) {
    // Every non-confirm method, including cancel-less select paths, sends the dialog's current
    // text as "value".
    dialog.submitAnswer(store, controlScope, requestId, if (method == "confirm") JSONObject().put("confirmed", true) else JSONObject().put("value", value))
}
