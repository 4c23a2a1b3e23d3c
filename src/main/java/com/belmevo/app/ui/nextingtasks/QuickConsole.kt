/*
 * Draws a floating launcher button over the chat that opens a bottom panel of console work, and
 * from there the tasks and connected apps sheets. QuickConsole keeps open and showTasks in
 * saveable state, while the button placement, live drag offset and panel bounds are plain
 * remembered state. The button is placed by QuickConsolePlacementPolicy within a band measured in
 * dp; a drag moves it by dp deltas and snaps it on release. Opening the panel refreshes the
 * ConsoleInboxViewModel, and ConsolePanel shows kind tabs and then discover works or inbox
 * entries, saving each kind's scroll position in the view model. Opening a work closes the panel
 * and shows a "back to inbox" header, and a failed open reverses both.
 */
package com.belmevo.app.ui.nextingtasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.connectedapps.ConnectedAppsSheet
import com.belmevo.app.ui.connectedapps.ConnectedAppsStore
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

internal val ink = Color(0xFF1C1C1E)
internal val secondary = Color(0xFF8E8E93)

/**
 * Tab order in the panel; each kind is passed to viewModel.select and compared with state.kind,
 * and "discover" switches the list from entries to works.
 */
private val CONSOLE_KINDS = listOf("all", "working", "requests", "results", "history", "discover")

/**
 * The quick console: a draggable launcher over the chat that opens the inbox of agent work on the
 * selected computer (acknowledge, follow, open the original conversation), with the scheduled
 * tasks and the connected apps one tap away. [onOpenWork] opens a work's conversation and answers
 * whether it could; [showApps] opens the connected apps (set by the OAuth callback too).
 */
@Composable
fun QuickConsole(
    taskStore: QuanemexTaskStore,
    connectedApps: ConnectedAppsStore,
    showApps: MutableState<Boolean>,
    onOpenWork: (ConsoleWork) -> Boolean,
    onOpenTaskConversation: (sessionKey: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ConsoleInboxViewModel = hiltViewModel(),
) {
    // Saveable, so whether the panel and the tasks sheet are open survives configuration changes;
    // the placement below is plain remembered state and returns to its default.
    var open by rememberSaveable { mutableStateOf(false) }
    var showTasks by rememberSaveable { mutableStateOf(false) }
    var placement by remember { mutableStateOf(QuickConsolePlacementPolicy.Placement(true, QuickConsolePlacementPolicy.DEFAULT_FRACTION)) }
    // Non-null only during a drag, where it holds the button's current top-left in dp.
    var drag by remember { mutableStateOf<Offset?>(null) }
    // The panel's bounds in its parent, written on each layout and read by the outside-tap layer.
    var panelRect by remember { mutableStateOf(Rect.Zero) }
    val returnAvailable by viewModel.returnAvailable.collectAsState()
    val state by viewModel.state.collectAsState()
    val density = LocalDensity.current
    val slop = LocalViewConfiguration.current.touchSlop

    // Runs once on first composition. It clears the view model's reopen flag before opening, so
    // the flag opens the panel at most once per time it is set.
    LaunchedEffect(Unit) {
        if (viewModel.reopenOnAppear) {
            viewModel.reopenOnAppear = false
            open = true
        }
    }
    // Keyed on open, so it refreshes each time the panel opens and passes state.loaded as
    // background.
    LaunchedEffect(open) { if (open) viewModel.refresh(background = state.loaded) }

    // Sets returnAvailable and closes the panel before calling onOpenWork; if that returns false,
    // both steps are undone and the view model is told the navigation failed.
    fun openWork(work: ConsoleWork) {
        viewModel.returnAvailable.value = true
        open = false
        if (!onOpenWork(work)) {
            viewModel.returnAvailable.value = false
            open = true
            viewModel.navigationFailed()
        }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Behind the panel, not around it: a tap outside the panel closes it and still reaches what lies
        // under the console, while a tap on the panel stays with the panel.
        if (open) Box(Modifier.fillMaxSize().then(ConsoleOutsideTap(panelRect, slop) { open = false }))
        // The launcher's band and placement are in dp, the unit QuickConsolePlacementPolicy sizes the button in.
        val band = QuickConsoleBand(maxWidth.value, 0f, maxHeight.value)
        // Recomputed from the current placement and band on each call; it gives the button's
        // resting top-left in dp.
        fun origin() = QuickConsolePlacementPolicy.origin(placement, band.width.toDouble(), band.minY.toDouble(), band.maxY.toDouble())
        // Shown only after a work was opened and while the panel is closed; clicking also clears
        // reopenOnAppear so the first-composition effect will not open the panel a second time.
        if (returnAvailable && !open) {
            Box(
                Modifier.align(Alignment.TopCenter).padding(top = 8.dp).background(Color.White, RoundedCornerShape(12.dp))
                    .clickable {
                        viewModel.returnToInbox()
                        viewModel.reopenOnAppear = false
                        open = true
                    },
            ) { `ComposableSingletons$QuickConsole`.backToInboxHeader() }
        }
        if (!open) {
            // During a drag the live offset places the button; otherwise it sits at the computed
            // origin.
            val (x, y) = drag?.let { it.x.toDouble() to it.y.toDouble() } ?: origin()
            Box(
                Modifier.offset(x.dp, y.dp)
                    .size(QuickConsolePlacementPolicy.BUTTON_SIZE.dp)
                    .background(ink, CircleShape)
                    .pointerInput(band) {
                        detectDragGestures(
                            onDragStart = { drag = origin().let { (ox, oy) -> Offset(ox.toFloat(), oy.toFloat()) } },
                            onDragEnd = {
                                val end = drag ?: return@detectDragGestures
                                val half = QuickConsolePlacementPolicy.BUTTON_SIZE / 2
                                placement = QuickConsolePlacementPolicy.snap(
                                    end.x + half, end.y + half, band.width.toDouble(), band.minY.toDouble(), band.maxY.toDouble(),
                                )
                                drag = null
                            },
                            onDragCancel = { drag = null },
                        ) { change, amount ->
                            change.consume()
                            // Drag amounts come in pixels and are divided by density to stay in dp
                            // like the offset; for example, 30 px at density 3 moves 10 dp.
                            // Consuming the change keeps the drag from reaching parents.
                            drag = (drag ?: Offset.Zero) + amount / density.density
                        }
                    }
                    .clickable(onClickLabel = L10n.QuickConsole.dragHint) { open = true },
                contentAlignment = Alignment.Center,
            ) {
                // Shows the running count when it is above zero, and the icon otherwise.
                if (state.running > 0) Text("${state.running}", color = Color.White, fontSize = 14.sp)
                else Icon(LucideIcons.listChecks, contentDescription = L10n.QuickConsole.title, tint = Color.White)
            }
        } else {
            // Anchored to the bottom and capped at three quarters of the height; its bounds feed
            // the outside-tap layer, and ConsolePanelTapHandler handles taps on the panel itself.
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
                    .heightIn(max = maxHeight * 0.75f)
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .onGloballyPositioned { panelRect = it.boundsInParent() }
                    .pointerInput(Unit, ConsolePanelTapHandler),
            ) {
                // Passes the local openWork, so every open from the panel goes through its
                // close-and-undo steps.
                ConsolePanel(viewModel, state, onOpenWork = ::openWork, onClose = { open = false }, onTasks = { showTasks = true }, onApps = { showApps.value = true })
            }
        }
        if (showTasks) {
            // Opening a task's conversation closes both the sheet and the panel before handing
            // over the session key.
            QuanemexTasksSheet(taskStore, onOpenConversation = {
                showTasks = false
                open = false
                onOpenTaskConversation(it)
            }, onDismiss = { showTasks = false })
        }
        // showApps is state owned by the caller, so code outside the console can open this sheet
        // by setting it.
        if (showApps.value) ConnectedAppsSheet(connectedApps, onDismiss = { showApps.value = false })
    }
}

/**
 * Panel body: a header with refresh and close, kind tabs, the list for the selected kind with
 * "load more", and links to tasks and apps.
 */
@Composable
private fun ColumnScope.ConsolePanel(
    viewModel: ConsoleInboxViewModel,
    state: ConsoleInboxState,
    onOpenWork: (ConsoleWork) -> Unit,
    onClose: () -> Unit,
    onTasks: () -> Unit,
    onApps: () -> Unit,
) {
    val s = `ComposableSingletons$QuickConsole`
    Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(L10n.QuickConsole.title, color = ink, fontWeight = FontWeight.SemiBold)
            Text(state.capsule, color = secondary, fontSize = 12.sp)
        }
        IconButton(onClick = { viewModel.refresh() }, content = s.refreshIcon)
        IconButton(onClick = onClose, content = s.closeIcon)
    }
    LazyRow(Modifier.padding(horizontal = 8.dp)) {
        items(CONSOLE_KINDS) { kind ->
            TextButton(onClick = { viewModel.select(kind) }) {
                Text(consoleTab(kind), color = if (kind == state.kind) ink else secondary, fontWeight = if (kind == state.kind) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
    state.error?.let { Text(it, color = secondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp)) }
    // The saved (index, offset) for this kind; a kind never visited starts at the top.
    val saved = viewModel.listPositions[state.kind] ?: (0 to 0)
    // A new list state is made on each tab switch, starting from that kind's saved position.
    val listState = remember(state.kind) { LazyListState(saved.first, saved.second) }
    // onDispose runs when the kind changes or the panel leaves, and it stores the position under
    // the kind captured when this effect started, meaning the tab being left.
    DisposableEffect(state.kind) {
        onDispose { viewModel.listPositions[state.kind] = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
    }
    // With fill = false the list shrinks to its content but never takes more than the space left
    // under the panel's height cap.
    LazyColumn(Modifier.weight(1f, fill = false).padding(horizontal = 14.dp), state = listState) {
        // Discover lists works, with follow and conversation buttons; every other kind lists inbox
        // entries.
        if (state.kind == "discover") {
            item(content = s.followHintItem)
            items(state.works, key = { it.id }) { work ->
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(viewModel.title(work), color = ink, fontSize = 14.sp)
                    Text("${work.engine} · ${consoleKind(work.origin)}", color = secondary, fontSize = 12.sp)
                    Row {
                        val label = remember(work) { FollowLabel(work) }
                        // Follow is disabled while the work's id is in state.busy, so repeated
                        // taps do not send duplicates.
                        TextButton(onClick = FollowWorkAction(viewModel, work), enabled = work.id !in state.busy) { label(this) }
                        TextButton(onClick = OpenTaskWorkAction(onOpenWork, work), content = s.conversationText)
                    }
                }
            }
        } else {
            items(state.entries, key = { it.id }) { entry ->
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(viewModel.title(entry.work), color = ink, fontSize = 14.sp)
                    Text("${entry.work.engine} · ${consoleKind(entry.kind)}", color = secondary, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        val label = remember(entry) { ResultActionLabel(entry) }
                        TextButton(onClick = OpenWorkAction(onOpenWork, entry)) { label(this) }
                        // "Got it" appears only on result entries and is disabled while that entry
                        // is busy.
                        if (entry.isResult) {
                            TextButton(onClick = AcknowledgeAction(viewModel, entry), enabled = entry.id !in state.busy, content = s.gotItText)
                        }
                    }
                }
            }
        }
        // The "load more" row appears only while the state holds a cursor, and it refreshes with
        // more = true.
        if (state.cursor != null) item { TextButton(onClick = { viewModel.refresh(more = true) }, content = s.loadMoreText) }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        TextButton(onClick = onTasks) { Text(L10n.QuickConsole.scheduledTasks, color = TaskSheetStyle.link) }
        TextButton(onClick = onApps) { Text(L10n.QuickConsole.appsAndPlugins, color = TaskSheetStyle.link) }
    }
}
