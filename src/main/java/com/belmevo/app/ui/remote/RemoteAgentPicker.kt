/*
 * Renders the phone-side entry points for agents running on a computer: round per-engine buttons,
 * a full-screen engine chooser, and a picker that shows one engine's conversations. The picker
 * collects RemoteAgentPickerModel state, falls back to an empty catalog until one arrives, and
 * passes filtered session lists to the switcher for the target engine. A selection goes through
 * pick, then open, then optionally model.bind, and finally onOpen. Every change made from a
 * switcher runs through mutation, which checks isCurrent before and after the call and reloads the
 * catalog before reporting. RemoteAgentCurrentCard shows the conversation currently open on the
 * computer, in the slot each switcher reserves for it.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belmevo.app.R
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.CcSessionSwitcherDialog
import com.belmevo.app.ui.codex.CodexSidebarSyncState
import com.belmevo.app.ui.cursor.CursorConnectionPhase
import com.belmevo.app.ui.cursor.CursorMobileHome
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.session.SessionSwitcherHeader
import com.belmevo.app.ui.theme.QuanemexColors
import kotlinx.coroutines.launch

/**
 * Maps an engine key to its display name. Any key other than the four listed falls back to
 * "Quanemex".
 */
fun remoteAgentTitle(engine: String): String = when (engine) {
    "codex" -> "Codex"
    "claude" -> "Claude Code"
    "cursor" -> "Cursor"
    "grok" -> "Grok Build"
    else -> "Quanemex"
}

/**
 * Picks the logo drawable for the same engine keys as remoteAgentTitle, with the app logo as the
 * fallback.
 */
private fun remoteAgentLogo(engine: String) = when (engine) {
    "codex" -> R.drawable.logo_openai
    "claude" -> R.drawable.logo_anthropic
    "cursor" -> R.drawable.logo_cursor
    "grok" -> R.drawable.logo_grok
    else -> R.drawable.logo_belmevo
}

/**
 * Draws a column of circular buttons, one per candidate engine, followed by a hide button. When
 * candidateEngines is null, only context.engine gets a button. The side parameter sets each
 * button's diameter in dp. onChoose receives the context together with the tapped engine, or null
 * when the hide button is tapped.
 */
@Composable
fun RemoteAgentEntryButtons(
    context: RemoteAgentContext?,
    side: Double,
    onChoose: (RemoteAgentContext, String?) -> Unit,
) {
    // Nothing is drawn when there is no context.
    context ?: return
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        (context.candidateEngines ?: listOf(context.engine)).forEach { engine ->
            Box(
                modifier = Modifier
                    .size(side.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.50f))
                    .clickable { onChoose(context, engine) },
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(remoteAgentLogo(engine)),
                    contentDescription = remoteCopy("Open ${remoteAgentTitle(engine)} sessions", "打开 ${remoteAgentTitle(engine)} 会话"),
                    modifier = Modifier.size(25.dp),
                    colorFilter = if (engine == "cursor") {
                        // Only the Cursor logo is tinted white. Every other logo keeps its own
                        // colors, because its filter is null.
                        ColorFilter.tint(Color.White)
                    } else {
                        null
                    },
                )
            }
        }
        // The hide button passes a null engine, which is how the caller tells hiding apart from
        // choosing.
        IconButton(
            onClick = { onChoose(context, null) },
            modifier = Modifier
                .size(side.dp)
                .background(Color.Black.copy(alpha = 0.50f), CircleShape),
        ) {
            Icon(
                imageVector = LucideIcons.X,
                contentDescription = remoteCopy("Hide", "隐藏"),
                tint = Color.White,
                modifier = Modifier.size(17.dp),
            )
        }
    }
}

/**
 * Lists the same candidate engines in a full-screen dialog. A tap passes on a copy of the context
 * narrowed to that one engine, with candidateEngines and canBindSession cleared. For example, a
 * context with candidates [claude, cursor] where Cursor is tapped yields engine "cursor" and
 * candidateEngines null, so a later entry point shows only Cursor.
 */
@Composable
fun RemoteAgentChooser(
    context: RemoteAgentContext,
    onSelect: (RemoteAgentContext) -> Unit,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets fillMaxSize cover the whole screen, and
    // systemBarsPadding keeps the content clear of the status and navigation bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(QuanemexColors.background)
                .systemBarsPadding(),
        ) {
            SessionSwitcherHeader(remoteCopy("Choose an Agent", "选择 Agent"), onDismiss)
            Text(
                text = remoteCopy(
                    "These Agents were detected on this computer. Choose one to open its conversations.",
                    "检测到这台电脑上的以下 Agent，请选择后打开会话。",
                ),
                modifier = Modifier.padding(16.dp),
                color = QuanemexColors.textSecondary,
                fontSize = 14.sp,
            )
            (context.candidateEngines ?: listOf(context.engine)).forEach { engine ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(context.copy(engine = engine, candidateEngines = null, canBindSession = null)) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Image(painterResource(remoteAgentLogo(engine)), null, Modifier.size(28.dp))
                    Text(remoteAgentTitle(engine), Modifier.weight(1f), color = QuanemexColors.textPrimary)
                    Icon(LucideIcons.ChevronRight, null, tint = QuanemexColors.textSecondary)
                }
            }
        }
    }
}

/**
 * Shows the session switcher for model.target.engine. isCurrent is re-checked before any open or
 * mutation so that work started under one account never completes under another.
 */
@Composable
fun RemoteAgentPicker(
    model: RemoteAgentPickerModel,
    api: QuanemexCloudAPI,
    isCurrent: () -> Boolean,
    onOpen: (RemoteAgentRow, RemoteAgentCatalog) -> Unit,
    onDismiss: () -> Unit,
) {
    // Until the first load finishes, the picker uses an empty, offline catalog. Other code tells
    // "not loaded yet" apart from "loaded but empty" by checking state.catalog for null.
    val state by model.state.collectAsState()
    val catalog = state.catalog ?: RemoteAgentCatalog(emptyList(), false)
    val target = model.target
    val currentRow = model.currentRow
    val scope = rememberCoroutineScope()
    // These flags are keyed on model, so passing a different model resets binding selection,
    // renaming, the failure notice and the opening latch.
    var selectingBinding by remember(model) { mutableStateOf(false) }
    var renaming by remember(model) { mutableStateOf<QuanemexCloudAPI.GrokSession?>(null) }
    val mutationFailed = remember(model) { mutableStateOf(false) }
    // Once set, opening stays true for this model, so onOpen fires at most once even if the user
    // taps several rows.
    var opening by remember(model) { mutableStateOf(false) }

    // Ignores the tap when the account has changed, an open has already happened, or a bind is
    // still running.
    fun open(row: RemoteAgentRow) {
        if (!isCurrent() || opening || state.binding) return
        // The conditions are checked again inside openWork, because with binding selected it runs
        // later as model.bind's callback, and the account or the latch may have changed by then.
        val openWork = {
            if (isCurrent() && !opening) {
                opening = true
                onOpen(row, catalog)
            }
        }
        // While binding is selected, the row opens only once the pane is bound to it.
        if (selectingBinding) model.bind(row, openWork) else openWork()
    }

    // Opens the row only when exactly one row carries the id.
    fun pick(id: String) {
        // If no row has the id, or if two or more rows share it, nothing opens.
        catalog.rows.singleOrNull { it.id == id }?.let { open(it) }
    }

    // Runs a change only while the same account is active, then reloads the catalog before reporting.
    suspend fun <T> mutation(block: suspend () -> T): Result<T> = runMutation(isCurrent, model, block)

    // This slot renders inside every switcher. The card counts as resolving not only while
    // state.resolving is true, but also while no catalog has loaded and no failure has been
    // reported, so the first load shows a spinner instead of the "could not identify" text.
    val currentSession: @Composable () -> Unit = {
        RemoteAgentCurrentCard(
            row = currentRow,
            resolving = state.resolving ||
                (state.catalog == null && !state.refreshFailed && !state.resolutionFailed),
            resolutionFailed = state.resolutionFailed,
            retryEnabled = !state.resolving,
            onRetry = { model.refresh(true) },
            onOpen = {
                if (currentRow != null) open(currentRow) else onDismiss()
            },
        )
        if (state.refreshFailed || mutationFailed.value) {
            // A single notice covers both a failed catalog refresh and a failed Cursor or Grok update.
            // Only the Cursor submit and Grok rename paths set mutationFailed.
            Text(
                remoteCopy("Couldn't refresh conversations. Try again.", "未能刷新会话，请重试。"),
                color = QuanemexColors.textSecondary,
                fontSize = 12.sp,
            )
        }
        if (target.canBindSession == true &&
            target.engine in setOf("claude", "grok") &&
            state.catalog != null &&
            currentRow == null
        ) {
            // This section appears only when the target allows binding, the engine is Claude or
            // Grok, the catalog has loaded, and no current row was found on the computer.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
            ) {
                // While a bind is running the controls are hidden, and open() also returns early,
                // so a second bind cannot start.
                if (state.binding) {
                    Text(
                        remoteCopy("Verifying this terminal pane…", "正在核验当前窗格…"),
                        fontSize = 13.sp,
                    )
                } else {
                    // In selection mode, the next row the user picks is bound to the pane first
                    // and opens only after the bind succeeds.
                    if (selectingBinding) {
                        Text(
                            remoteCopy(
                                "Select the conversation shown in this terminal pane. It will open after binding succeeds.",
                                "请选择这个终端窗格正在显示的会话。绑定成功后将打开它。",
                            ),
                            color = QuanemexColors.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                    // The failure text stays visible alongside the toggle so the user can retry by
                    // selecting again.
                    if (state.bindingFailed) {
                        Text(
                            remoteCopy(
                                "Binding was not confirmed. Check the pane and conversation, then retry.",
                                "绑定未确认，请确认窗格和会话仍在运行后重试。",
                            ),
                            color = QuanemexColors.error,
                            fontSize = 13.sp,
                        )
                    }
                    // Each tap flips between selecting and not selecting. The button is disabled
                    // while resolution is in progress.
                    TextButton(
                        onClick = { selectingBinding = !selectingBinding },
                        enabled = !state.resolving,
                    ) {
                        Text(
                            if (selectingBinding) {
                                remoteCopy("Cancel binding", "取消绑定")
                            } else {
                                remoteCopy("Bind this terminal pane", "绑定当前窗格")
                            },
                        )
                    }
                }
            }
        }
    }

    // Loads the catalog when the picker first appears, and again whenever a different model is
    // passed.
    LaunchedEffect(model) { model.refresh().join() }
    DisposableEffect(model) {
        onDispose {
            // Stops the model when the picker leaves composition or the model changes.
            model.close()
        }
    }

    // The current row is filtered out of every list so that it appears only in the current-session
    // card. The onRefresh lambdas await the reload and then read model.state.value rather than the
    // collected state, so their success flag reflects this refresh. An engine key not matched here
    // renders no switcher, although the rename dialog can still show.
    when (target.engine) {
        "claude", "codex" -> CcSessionSwitcherDialog(
            sessions = catalog.cc.filterNot { it.key == currentRow?.id },
            title = if (target.engine == "claude") "Claude Code" else "Codex",
            bridgeOnline = catalog.online,
            isCodex = target.engine == "codex",
            confirmedOffline = state.catalog?.online == false,
            onPick = { pick(it.key) },
            onRename = { session, title ->
                mutation {
                    if (target.engine == "claude") renameCCRow(api, session, title) else renameCodexRow(api, session, title)
                }
            },
            onNewSession = { },
            onDismiss = onDismiss,
            onRefresh = { model.refresh(true, false).join(); !model.state.value.refreshFailed },
            allowsNewSession = false,
            remoteCurrentSession = currentSession,
        )
        "grok" -> Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(QuanemexColors.background)
                    .systemBarsPadding(),
            ) {
                SessionSwitcherHeader("Grok Build", onDismiss)
                currentSession()
                catalog.grok.filterNot { it.key == currentRow?.id }.forEach { session ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { pick(session.key) }.padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(session.displayName, color = QuanemexColors.textPrimary, fontSize = 15.sp)
                            Text(session.cwd, color = QuanemexColors.textTertiary, fontSize = 12.sp, maxLines = 1)
                        }
                        TextButton(onClick = { renaming = session }) { Text(remoteCopy("Rename", "重命名")) }
                    }
                }
            }
        }
        "cursor" -> Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Cursor has no dedicated switcher dialog, so it is wrapped in a full-screen dialog
            // built the same way as the chooser.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(QuanemexColors.background)
                    .systemBarsPadding(),
            ) {
                SessionSwitcherHeader(
                    "Cursor",
                    onDismiss,
                    trailing = {
                        IconButton(onClick = { model.refresh(true, false) }) {
                            Icon(LucideIcons.RefreshCw, remoteCopy("Refresh", "刷新"), tint = QuanemexColors.textSecondary)
                        }
                    },
                )
                // Cursor is shown read-only, with new-task creation set to a no-op.
                CursorMobileHome(
                    sessions = catalog.cursor.filterNot { it.id == currentRow?.id },
                    phase = CursorConnectionPhase.READ_ONLY,
                    canCreateTask = false,
                    onRefresh = { model.refresh(true, false).join(); !model.state.value.refreshFailed },
                    onSelect = { pick(it.id) },
                    onNewTask = { },
                    onSidebarChange = { row, pin, archive ->
                        scope.launch { applyCursorMutation(pin, archive, api, row, isCurrent, model, mutationFailed) }
                    },
                    remoteCurrentSession = currentSession,
                    showsComposer = false,
                    showsHeader = false,
                )
            }
        }
    }

    // The rename dialog opens from Grok's rename action and closes when renaming is cleared. Its
    // save goes through mutation, so the account check and catalog reload apply to it as well.
    renaming?.let { session ->
        var title by remember(session) { mutableStateOf(session.displayName) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(remoteCopy("Rename", "重命名")) },
            text = { OutlinedTextField(title, { title = it }, singleLine = true) },
            confirmButton = {
                TextButton(
                    onClick = {
                        renaming = null
                        scope.launch { mutationFailed.value = mutation { renameGrokRow(api, session, title.trim()) }.isFailure }
                    },
                    enabled = title.isNotBlank(),
                ) { Text(remoteCopy("Save", "保存")) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(remoteCopy("Cancel", "取消")) } },
        )
    }
}

/**
 * Shows exactly one of three states, in priority order: a spinner while resolving, a message with
 * a retry button when there is no row, or a tappable card for the row. A non-null failureMessage
 * replaces both built-in messages.
 */
@Composable
fun RemoteAgentCurrentCard(
    row: RemoteAgentRow?,
    resolving: Boolean,
    resolutionFailed: Boolean,
    retryEnabled: Boolean,
    onRetry: () -> Unit,
    onOpen: () -> Unit,
    failureMessage: String? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            remoteCopy("Current conversation on computer", "电脑当前会话"),
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        when {
            resolving -> Row(
                Modifier.padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Text(
                    remoteCopy("Finding the current conversation…", "正在识别电脑当前会话…"),
                    color = QuanemexColors.textSecondary,
                    fontSize = 14.sp,
                )
            }
            row == null -> {
                Text(
                    failureMessage ?: if (resolutionFailed) {
                        remoteCopy("Could not send the identification request to your computer. Try again.", "识别请求未能发送到电脑，请再次识别。")
                    } else {
                        remoteCopy("Could not identify which conversation is open on your computer. Try again, or choose an existing conversation below.", "未能确认电脑当前打开的是哪一段会话。请再次识别，或选择下面的已有会话。")
                    },
                    color = QuanemexColors.textSecondary,
                    fontSize = 14.sp,
                )
                // In the picker, retryEnabled is the negation of resolving, so a retry cannot
                // start while one is running.
                TextButton(onClick = onRetry, enabled = retryEnabled, content = ComposableSingletonsRemoteAgentPicker.recognizeAgainText)
            }
            else -> Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(QuanemexColors.surfaceLight)
                    .border(0.5.dp, QuanemexColors.divider, RoundedCornerShape(16.dp))
                    .clickable(onClick = onOpen)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(LucideIcons.CircleCheck, null, tint = QuanemexColors.textSecondary)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The title is cut to 200 characters and then limited to two lines.
                    Text(row.title.take(200), color = QuanemexColors.textPrimary, fontSize = 16.sp, maxLines = 2)
                    if (row.directory.isNotEmpty()) {
                        // Only the last path segment is shown. For example, "/home/u/app" displays
                        // as "app", capped at 120 characters on one line.
                        Text(
                            row.directory.substringAfterLast('/').take(120),
                            color = QuanemexColors.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
                Icon(LucideIcons.ChevronRight, null, Modifier.size(13.dp), tint = QuanemexColors.textSecondary)
            }
        }
    }
}

/** Runs a change only while the same account is active, then reloads the catalog before reporting. */
internal suspend fun <T> runMutation(
    isCurrent: () -> Boolean,
    model: RemoteAgentPickerModel,
    block: suspend () -> T,
): Result<T> = try {
    // A switched account aborts before the block runs. Throwing CancellationException makes
    // the abort look like coroutine cancellation rather than a failed Result.
    if (!isCurrent()) throw kotlinx.coroutines.CancellationException("account_changed")
    val value = block()
    // If the account changed while the block ran, the picker skips the reload and does not
    // report success.
    if (!isCurrent()) throw kotlinx.coroutines.CancellationException("account_changed")
    // The reload is awaited, so the switcher gets its Result only after the catalog reflects
    // the change.
    model.refresh(true, false).join()
    Result.success(value)
} catch (error: kotlinx.coroutines.CancellationException) {
    // Cancellation is rethrown so that it propagates to the caller's coroutine instead of
    // becoming Result.failure.
    throw error
} catch (error: Exception) {
    // Any other exception is returned as a failure for the switcher to handle.
    Result.failure(error)
}
