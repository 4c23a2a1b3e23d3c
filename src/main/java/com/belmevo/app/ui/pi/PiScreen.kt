package com.belmevo.app.ui.pi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.cc.AgentComputerSelection
import com.belmevo.app.ui.cc.AgentFolderBrowser
import com.belmevo.app.ui.chat.AgentComposerSessionControls
import com.belmevo.app.ui.chat.ManagedAgentApprovalCards
import com.belmevo.app.ui.chat.ManagedAgentApprovals
import com.belmevo.app.ui.chat.ManagedAgentComposer
import com.belmevo.app.ui.chat.ManagedAgentPromptRow
import com.belmevo.app.ui.chat.ManagedAgentStickyPromptBar
import com.belmevo.app.ui.chat.ManagedAgentStickyPrompts
import com.belmevo.app.ui.chat.QuanemexStickyPromptState
import com.belmevo.app.ui.chat.PaperPrependAnchorEffect
import com.belmevo.app.ui.codex.AgentFileLinkHost
import com.belmevo.app.ui.components.ConnectionPillState
import com.belmevo.app.ui.components.QuanemexHeader
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.session.ManagedAgentSessionEntry
import com.belmevo.app.ui.session.ManagedAgentSessionHome
import com.belmevo.app.ui.share.ManagedShareClaim
import com.belmevo.app.ui.share.rememberManagedShareNewDraft
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.websocket.ConnectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
    val state by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The scope is captured once per composition. Actions wrapped by scoped() compare it with the
    // store's current scope and are dropped if the store has moved on, so a tap left over from an
    // earlier session never reaches the new one.
    val controlScope = store.controlScope

    // Wraps an action so it only runs while this screen still owns the store's control scope.
    fun scoped(action: () -> Unit): () -> Unit = { if (store.controlScope == controlScope) action() }

    // Dialog, selection and message state are keyed on controlScope, so they all reset together
    // when the store hands out a new scope.
    var dialog by remember(controlScope) { mutableStateOf("") }
    var pendingPrefill by remember(controlScope) { mutableStateOf<String?>(null) }
    var draftLocal by remember(controlScope) { mutableStateOf("") }
    val draftScope = state.draftScope
    var selected by remember(controlScope) { mutableStateOf<JSONObject?>(null) }
    var activeControl by remember(controlScope) { mutableStateOf<JSONObject?>(null) }
    var message by remember(controlScope) { mutableStateOf<String?>(null) }
    // The sending flag belongs to the draft. A new draftScope clears it even if the previous send
    // never reported back.
    var sending by remember(state.draftScope) { mutableStateOf(false) }
    val sessionKey = Triple(draftScope, state.deviceId, state.ref)
    // Rows and follow mode reset whenever the draft scope, device or session ref changes. This
    // keeps one session's transcript from flashing in another.
    val rows = remember(state.draftScope, state.deviceId, state.ref) { mutableStateOf<List<PiPaperRow>>(emptyList()) }
    // key(sessionKey) gives each session its own LazyListState, so scroll position is not carried
    // between sessions.
    val listState = key(sessionKey) { rememberLazyListState() }
    val following = remember(state.draftScope, state.deviceId, state.ref) { mutableStateOf(true) }
    LaunchedEffect(listState, state.draftScope, state.deviceId, state.ref) {
        // Being at the bottom always turns following back on. It is turned off only while the list
        // is actively scrolling and not at the bottom, so layout changes alone never stop
        // auto-follow.
        snapshotFlow { listState.isScrollInProgress to listState.canScrollForward }
            .collect { (scrolling, canScrollForward) ->
                if (!canScrollForward) following.value = true else if (scrolling) following.value = false
            }
    }
    LaunchedEffect(state.draftScope, state.deviceId, state.ref, rows.value) {
        if (following.value && rows.value.isNotEmpty() && !listState.isScrollInProgress) {
            // The index is offset by one while earlier history can be loaded, so the transcript
            // has one item before the rows. With 10 rows that gives index 10 instead of 9.
            // canLoadEarlier is read from the live store state rather than the snapshot captured
            // in this effect.
            listState.scrollToItem(rows.value.lastIndex + if (store.state.value.canLoadEarlier) 1 else 0)
        }
    }
    LaunchedEffect(sessionKey, state.messages, state.earlier.messages, state.events, state.controls) {
        // Any change to a key restarts the effect and cancels this delay. A burst of updates
        // within 66 ms therefore rebuilds the rows only once.
        delay(66)
        val transcript = state.transcriptMessages
        // If any control has the method "confirm", the row builder is told an interaction is in
        // progress.
        val interactionActive = state.controls.any { it.optString("method") == "confirm" }
        // Rows are built off the main thread. Only the finished list is published to the state.
        rows.value = withContext(Dispatchers.Default) {
            buildPiPaperRows(transcript, state, interactionActive)
        }
    }
    val canLoadEarlier = state.canLoadEarlier
    // Only while the user has scrolled away from the bottom does prepending earlier history keep
    // the visible item anchored.
    PaperPrependAnchorEffect(listState, rows.value, { it.id }, canLoadEarlier, !following.value, sessionKey)
    LaunchedEffect(listState, sessionKey) {
        // The flow emits only when the value changes. An ongoing user scroll within the first
        // three items triggers one loadEarlier per transition, and never while auto-following.
        snapshotFlow { listState.isScrollInProgress && listState.firstVisibleItemIndex <= 2 && !following.value }
            .collect { active -> if (active) store.loadEarlier() }
    }
    LaunchedEffect(state.controls, state.online) {
        val modal = selected
        // This closes the control dialog when the connection drops or the selected control no
        // longer appears in the current controls.
        if (modal != null && (!state.online || state.controls.none { it.optString("id") == modal.optString("id") })) selected = null
    }
    val draft = rememberManagedShareNewDraft("pi")
    var shareNewPicking by remember(state.deviceId) { mutableStateOf(false) }
    LaunchedEffect(draft.waiting, state.online, state.busy, state.newCwd, state.ref) {
        // A waiting share draft opens the folder picker once. shareNewPicking blocks reopening,
        // and it waits while another dialog is open, the store is busy, or a new cwd is pending
        // without a ref.
        if (draft.waiting && !shareNewPicking && state.online && !state.busy && dialog.isEmpty() &&
            (state.ref != null || state.newCwd == null)
        ) { shareNewPicking = true; dialog = "folders" }
    }
    ManagedShareClaim(
        "pi", if (state.ref == null && state.newCwd != null && draft.waiting) "new" else state.sessionId, state.draftScope != null && state.canSend,
        { text, paths, generation -> store.applyShare(text, paths, generation, draftScope) },
    )
    // With no device, or no session open, starting, or resuming, the screen shows the computer
    // picker or the session list instead of the transcript.
    val imeOnlyEmpty = state.deviceId.isEmpty() ||
        (state.ref == null && state.newCwd == null && state.resumingSessionId == null)
    Column(modifier = Modifier.fillMaxSize().background(QuanemexColors.surfaceLight).imePadding()) {
        QuanemexHeader(
            state = ConnectionPillState(
                phoneState = phoneConnectionState, activeProviderName = "", cloudState = null,
                isChattingByOtherDevice = false, isDisconnectedByOtherDevice = false, currentSection = "pi",
                isPiOnline = state.online, isHermesOnline = if (state.online) true else null,
                phoneReconnectAttempt = phoneReconnectAttempt,
                currentHandle = state.deviceId.ifEmpty { null },
            ),
            onMode = onMode,
            leading = {
                IconButton(onClick = onHome) { Icon(LucideIcons.home, contentDescription = null) }
            },
            trailing = {
                IconButton(onClick = scoped(onNavigateToSettings)) {
                    Icon(LucideIcons.settings, contentDescription = accountEmail)
                }
            },
            background = QuanemexColors.surfaceLight,
        )
        if (!imeOnlyEmpty) {
            val stickyPrompts = remember(sessionKey) { QuanemexStickyPromptState() }
            ManagedAgentStickyPromptBar(stickyPrompts)
            val promptRows = remember(rows.value) {
                rows.value.map { row ->
                    ManagedAgentPromptRow(row.id, row.role == "user", row.text, row.id.replace(Regex("(:block:\\d+|:text)$"), ""))
                }
            }
            ManagedAgentStickyPrompts(stickyPrompts, sessionKey.toString(), listState, promptRows, state.canLoadEarlier, canLoadEarlier) {
                following.value = false
            }
            store.terminalContinuation(state)?.let { command ->
                val clipboard = LocalClipboardManager.current
                // Keyed on the command, so a new continuation command resets the "copied" label.
                var copied by remember(command) { mutableStateOf(false) }
                LaunchedEffect(copied) {
                    if (copied) {
                        // The label reverts after 2.2 s. Copying again restarts the timer because
                        // the effect is keyed on copied.
                        delay(2200)
                        copied = false
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 4.dp)
                        .clickable {
                            clipboard.setText(AnnotatedString(command))
                            copied = true
                        }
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
            // This shows only when offline without an error, so the error line below is not
            // doubled.
            if (!state.online && state.error == null) Text(
                copy("连接暂时中断，已保留会话内容", "Connection interrupted. Your conversation is retained."),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = QuanemexColors.textSecondary,
            )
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
            (message ?: state.error)?.let { Text(it, modifier = Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error) }
            // Only receipts still "queued" or "unconfirmed" get a button to resolve them.
            state.selectedReceipts.filterValues { it == "queued" || it == "unconfirmed" }.forEach { (key, value) ->
                TextButton(scoped { store.resolveReceipt(key, value, controlScope) }) { Text(value) }
            }
            // Confirm controls are presented as approval cards below the transcript. All other
            // controls become buttons here.
            val approvals = remember(state.controls) { state.controls.mapNotNull { ManagedAgentApprovals.pi(it) } }
            state.controls.filter { it.optString("method") != "confirm" }.forEach { item ->
                Button(onClick = scoped { selected = item }, enabled = state.online) { Text(item.optString("title")) }
            }
            AgentFileLinkHost("pi", state.sessionId, null) {
                PiPaperTranscript(
                    rows.value, listState, canLoadEarlier, state,
                    scoped { following.value = false; store.loadEarlier() },
                    Modifier.weight(1f),
                )
            }
            ManagedAgentApprovalCards(
                approvals, controlScope, state.online,
                { id, answer -> store.respond(id, ManagedAgentApprovals.piAnswer(answer), controlScope) },
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
            if (listState.canScrollForward) {
                TextButton(
                    scoped {
                        // Following is set before the scroll so the auto-scroll effect keeps the
                        // list pinned as new rows arrive.
                        following.value = true
                        scope.launch {
                            listState.scrollToItem(rows.value.lastIndex + if (store.state.value.canLoadEarlier) 1 else 0)
                        }
                    },
                ) { Icon(LucideIcons.chevronDown, contentDescription = null) }
            }
            val current = state.sessions.firstOrNull { it.optString("sessionId") == state.sessionId }
            AgentComposerSessionControls(
                current?.optString("title")?.ifBlank { "Pi" } ?: "Pi",
                current?.optString("cwd") ?: state.newCwd ?: "",
                copy("新建会话", "New session"),
                scoped { dialog = "folders" },
                scoped { dialog = ""; store.closeSession() },
                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            )
            ManagedAgentComposer(
                value = state.draft,
                onValueChange = { text -> store.updateDraft(text, draftScope) },
                placeholder = copy("给 Pi 的消息", "Message Pi"),
                enabled = state.canSend && !sending && (state.draft.isNotBlank() || state.attachments.isNotEmpty()),
                onSend = scoped { store.send() },
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                enabledAttachments = draftScope != null,
                canInterrupt = state.canAct && !state.busy && state.activeOperationId != null,
                onInterrupt = scoped { state.activeOperationId?.let { store.interrupt(it) } },
                header = { PiComposerAttachments(store, state, draftScope) { activeControl = it } },
                accessory = { PiComposerActions(store, state, draftScope, controlScope, sending) { sending = it } },
                attachMenu = { expanded, onDismiss -> PiAttachMenu(store, draftScope, expanded, onDismiss) },
            )
        } else if (state.deviceId.isEmpty()) {
            AgentComputerSelection({ store.onComputerPicked() }, Modifier.weight(1f))
        } else {
            val sessionIdOf: (JSONObject) -> String = { it.optString("sessionId") }
            // Sessions are deduplicated by id. A later entry with the same id replaces the earlier
            // one.
            val sessionsById = state.sessions.associateBy(sessionIdOf)
            ManagedAgentSessionHome(
                sessionsById.values.map { item ->
                    ManagedAgentSessionEntry(
                        sessionIdOf(item), item.optString("title").ifBlank { "Pi" }, item.optString("cwd"), item.optString("updatedAt").ifBlank { null },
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
                { entry -> sessionsById[entry.id]?.let { item -> dialog = ""; store.openSession(item, controlScope) } },
                scoped { store.refresh() },
                Modifier.weight(1f),
                sessionsFromCache = state.sessionsFromCache,
            )
        }
    }
    activeControl?.let { detail ->
        AlertDialog(
            onDismissRequest = { activeControl = null },
            confirmButton = { TextButton({ activeControl = null }) { Text(copy("关闭", "Close")) } },
            text = { Text(detail.toString(2)) },
        )
    }
    if (dialog == "folders") {
        // Keying on controlScope rebuilds the browser for each scope. The predicate passed below
        // lets it check whether it is still current before acting.
        key(controlScope) {
            AgentFolderBrowser(
                "pi",
                state.sessions.map { it.optString("cwd") }.filter { it.isNotBlank() },
                { path -> store.listDirectory(path) },
                { store.controlScope == controlScope },
                { cwd -> shareNewPicking = false; store.startNew(cwd, controlScope) },
                {
                    // The share draft is cancelled only when the picker was opened for it, not
                    // when the user opened it manually.
                    if (shareNewPicking) draft.cancel()
                    shareNewPicking = false
                    dialog = ""
                },
                copy("新建 Pi 会话", "New Pi session"),
            )
        }
    }
    // Any dialog name other than "folders" goes to the generic dialog, which also displays the
    // name as its title.
    if (dialog.isNotEmpty() && dialog != "folders") {
        AlertDialog(
            onDismissRequest = scoped { dialog = "" },
            confirmButton = { TextButton(scoped { dialog = "" }) { Text(copy("关闭", "Close")) } },
            title = { Text(dialog) },
            text = {
                PiDialogContent(
                    dialog, store, controlScope, state, scope,
                    draftLocal, { draftLocal = it },
                    pendingPrefill, { pendingPrefill = it },
                    onMessage = { message = it },
                    onClose = { dialog = "" },
                )
            },
        )
    }
    selected?.let { control ->
        val id = control.getString("id")
        val method = control.optString("method")
        var controlValue by remember(controlScope, id) {
            // The initial value uses "prefill", falling back to "initialValue", and to an empty
            // string if neither exists. Keying on id resets it when another control is selected.
            mutableStateOf(control.optString("prefill", control.optString("initialValue")))
        }
        AlertDialog(
            onDismissRequest = scoped { selected = null },
            confirmButton = {
                TextButton(scoped { store.answerControl(id, method, controlValue, controlScope); selected = null }) {
                    Text(copy("确定", "OK"))
                }
            },
            dismissButton = {
                TextButton(scoped { store.cancelControl(id, controlScope); selected = null }) {
                    Text(copy("取消", "Cancel"))
                }
            },
            title = { Text(control.optString("title")) },
            text = {
                PiControlContent(control, method, controlValue, { controlValue = it }) { answer ->
                    store.answerControl(id, method, answer, controlScope)
                    selected = null
                }
            },
        )
    }
}
