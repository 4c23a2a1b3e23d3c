/*
 * A Compose screen that runs one live remote session. It starts the view model for the host, keeps
 * the screen awake and the window edge-to-edge, and reports resume and pause to the view model.
 * Until the view model has an entry it shows only a spinner. Once an entry exists, the
 * controller's media state drives the connected callback, the agent entry, the file sheet link and
 * the pickers. Overlay flags held in this screen (files, terminal, agent chooser and agent picker)
 * decide which sheet is drawn over the session content and whether back ends the session.
 */
package com.belmevo.app.ui.remote

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.remote.files.RemoteFileSheetLink
import com.belmevo.app.ui.remote.files.RemoteFileTransferSheet
import com.belmevo.app.ui.remote.terminal.RemoteTerminalScreen

/**
 * A live session with [host]: owns the session view model, connects on entry and ends the session
 * when the screen is closed. [onExit] leaves remote control for the agent conversation opened
 * from the computer's screen; [onConnected] runs once the computer's picture is shown.
 */
@Composable
fun RemoteSessionScreen(
    host: RemoteHost,
    onClose: () -> Unit,
    onExit: () -> Unit,
    onConnected: () -> Unit = {},
    viewModel: RemoteSessionViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val entry by viewModel.entry.collectAsState()
    val peer by viewModel.peer.collectAsState()
    val clipboardNotice by viewModel.clipboard.notice.collectAsState()
    val clipboardSending by viewModel.clipboard.sending.collectAsState()
    var showFiles by remember { mutableStateOf(false) }
    var showTerminal by remember { mutableStateOf(false) }
    // Starts true, so the agent entry appears expanded the first time the screen is shown.
    var agentsExpanded by remember { mutableStateOf(true) }
    var agentTarget by remember { mutableStateOf<RemoteAgentContext?>(null) }
    var chooserTarget by remember { mutableStateOf<RemoteAgentContext?>(null) }
    // Keyed on host.id, so onConnected fires once per host even if the phase later leaves and
    // re-enters Viewing.
    var connected by remember(host.id) { mutableStateOf(false) }
    // Seeded from the lifecycle's current state; the observer below keeps it up to date from then
    // on.
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }

    // Both the back handler and the close button use this, so the view model ends the session
    // before the screen is left.
    val close = {
        viewModel.end()
        onClose()
    }
    LaunchedEffect(host.id) { viewModel.start(host) }
    // The earlier keepScreenOn value is handed to the returned disposable when the view is
    // replaced or leaves composition.
    DisposableEffect(view) {
        val old = view.keepScreenOn
        view.keepScreenOn = true
        RemoteSessionKeepScreenOn(view, old)
    }
    DisposableEffect(view) {
        // Without an Activity context the window is null and every window change here is skipped.
        // ADJUST_RESIZE makes the layout shrink above the soft keyboard, and
        // setDecorFitsSystemWindows(false) lets content draw behind the system bars.
        val window = (view.context as? Activity)?.window
        val oldMode = window?.attributes?.softInputMode
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
        RemoteSessionWindowRestore(oldMode, window)
    }
    // Resume and pause set the resumed flag, which restarts the agent-context effect keyed on it,
    // and tell the view model whether the session is in the foreground.
    DisposableEffect(lifecycle, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    resumed = true
                    viewModel.foreground(true)
                }
                Lifecycle.Event.ON_PAUSE -> {
                    resumed = false
                    viewModel.foreground(false)
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        RemoteSessionLifecycleCleanup(lifecycle, observer, viewModel)
    }
    LaunchedEffect(viewModel) {
        viewModel.dictationUpgradeUrl.collect(RemoteSessionUrlCollector(scope, context))
    }
    // Back ends the session only while no file sheet, terminal or agent picker is open; otherwise
    // those overlays receive it.
    BackHandler(enabled = !showFiles && !showTerminal && agentTarget == null, onBack = close)

    val active = entry
    // The screen returns early with only a spinner until the view model publishes an entry, so all
    // later code can rely on a non-null session.
    if (active == null) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }
        return
    }
    val media by active.controller.state.collectAsState()
    // Runs on each phase change. The connected flag makes onConnected run only on the first
    // arrival at Viewing or Controlling.
    LaunchedEffect(media.phase) {
        if (!connected && media.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)) {
            connected = true
            onConnected()
        }
    }
    // The agent context of the computer's screen is refreshed while the screen is in front.
    LaunchedEffect(active, resumed) { observeAgentLoop(resumed, active) }

    // Only a denial is reported to dictation. A grant does nothing here, so the user taps again to
    // start.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) active.dictation.microphoneDenied()
    }
    // Returns the current grant at once and launches the permission request only when it is
    // missing; voice input and dictation both use this check.
    val requestMicrophone = {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (!granted) microphone.launch(Manifest.permission.RECORD_AUDIO)
        granted
    }

    RemoteSessionContent(
        host = host,
        controller = active.controller,
        voice = active.voice,
        dictation = active.dictation,
        onClose = close,
        onRetry = viewModel::retry,
        renderer = { state, modifier -> RemoteVideoRenderer(peer, state, active.controller, modifier) },
        agentEntry = { expanded, side, toggle ->
            val context0 = media.agentContext
            if (context0 != null) {
                if (expanded) {
                    RemoteAgentEntryButtons(context0, side) { target, engine ->
                        when {
                            // A null engine means the tap was the collapse toggle. A target with
                            // several candidate engines opens the chooser first. Otherwise the
                            // engine is fixed and the candidates are cleared; for example, null
                            // candidates count as one, so the picker opens directly.
                            engine == null -> toggle()
                            (target.candidateEngines?.size ?: 1) > 1 -> chooserTarget = target
                            else -> agentTarget = target.copy(engine = engine, candidateEngines = null)
                        }
                    }
                } else {
                    // While collapsed, the agent entry is a single round button of the cluster's
                    // button size that expands it again.
                    Box(
                        Modifier.size(side.dp).background(Color.Black.copy(alpha = 0.5f), CircleShape).clickable(onClick = toggle),
                        contentAlignment = Alignment.Center,
                    ) { ComposableSingletonsRemoteAgentPicker.terminalIcon() }
                }
            }
        },
        requestMicrophone = requestMicrophone,
        requestDictationMicrophone = requestMicrophone,
        onOpenMicrophoneSettings = {
            runCatching {
                // runCatching keeps the screen alive if no activity can show the app's settings
                // page. NEW_TASK is added so the settings page opens as a separate task.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        },
        clipboardNotice = clipboardNotice,
        clipboardSending = clipboardSending,
        onPasteToComputer = { viewModel.pasteToComputer(active) },
        onFiles = {
            viewModel.refreshFileSupport(active)
            showFiles = true
        },
        onTerminal = { showTerminal = true },
    )

    // The sheet is connected under the same two phases that trigger onConnected, plus the host's
    // file support and channel flags.
    if (showFiles) {
        RemoteFileTransferSheet(
            engine = active.files,
            link = RemoteFileSheetLink(
                connected = media.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling),
                hostSupportsFiles = media.fileTransferSupported,
                channelLost = media.fileChannelLost,
                featuresUnavailable = media.fileFeaturesUnavailable,
            ),
            uploadSources = viewModel::uploadSources,
            onDismiss = { showFiles = false },
        )
    }
    chooserTarget?.let { target ->
        RemoteAgentChooser(
            context = target,
            onSelect = {
                chooserTarget = null
                agentTarget = it
            },
            onDismiss = { chooserTarget = null },
        )
    }
    agentTarget?.let { target ->
        val dismiss = { agentTarget = null }
        // The "computer" engine gets its own picker. Every other engine gets a picker model that
        // is remembered per active session and target.
        if (target.engine == "computer") {
            // When open returns true, onExit leaves remote control for the agent conversation;
            // when it returns false, only the picker is dismissed.
            RemoteComputerPicker(
                target = target,
                active = active,
                viewModel = viewModel,
                onOpen = { row -> if (viewModel.open(active, target, row, null)) onExit() else dismiss() },
                onDismiss = dismiss,
            )
        } else {
            val model = remember(active, target) { viewModel.picker(active, target) }
            // The model is handed to RemoteAgentPickerDisposable when the model changes or the
            // picker leaves composition.
            DisposableEffect(model) { RemoteAgentPickerDisposable(model) }
            RemoteAgentPicker(
                model = model,
                api = viewModel.catalogApi,
                isCurrent = { viewModel.current(active) },
                onOpen = { row, catalog -> if (viewModel.open(active, target, row, catalog)) onExit() else dismiss() },
                onDismiss = dismiss,
            )
        }
    }
    // The terminal is composed last, so it draws above the session content and every other
    // overlay.
    if (showTerminal) {
        RemoteTerminalScreen(host, { showTerminal = false })
    }
}
