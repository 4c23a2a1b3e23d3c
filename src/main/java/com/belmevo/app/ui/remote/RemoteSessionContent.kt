package com.belmevo.app.ui.remote

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

@Composable
fun RemoteSessionContent(
    host: RemoteHost,
    controller: RemoteSessionController,
    voice: RemoteVoiceInputCoordinator,
    dictation: RemoteDictationCoordinator,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    renderer: @Composable (RemoteMediaState, Modifier) -> Unit,
    agentEntry: @Composable (Boolean, Double, () -> Unit) -> Unit,
    requestMicrophone: () -> Boolean,
    requestDictationMicrophone: () -> Boolean,
    onOpenMicrophoneSettings: () -> Unit,
    modifier: Modifier = Modifier,
    clipboardNotice: RemoteClipboardNotice? = null,
    clipboardSending: Boolean = false,
    onPasteToComputer: () -> Unit = {},
    onFiles: (() -> Unit)? = null,
    onTerminal: (() -> Unit)? = null,
) {
    val state by controller.state.collectAsState()
    val voiceState by voice.state.collectAsState()
    val dictationState by dictation.state.collectAsState()
    val density = LocalDensity.current
    // Starts at 1×1 rather than 0×0 so the landscape test and the dp maths below have a defined
    // value before the first onSizeChanged; 1 > 1 is false, so the first frame lays out as
    // portrait.
    var screen by remember { mutableStateOf(RemotePixelSize(1.0, 1.0)) }
    // The saver stores scale, offsetX, offsetY in that order and restore reads them back by index,
    // so both lambdas must change together.
    var viewport by rememberSaveable(
        stateSaver = listSaver<RemoteViewport, Double>(
            save = { listOf(it.scale, it.offsetX, it.offsetY) },
            restore = { RemoteViewport(scale = it[0], offsetX = it[1], offsetY = it[2]) },
        ),
    ) {
        mutableStateOf(RemoteViewport())
    }
    val interactionMode by controller.interactionMode.collectAsState()
    var panel by remember { mutableStateOf<RemoteControlPanel?>(null) }
    var keyboardState by remember { mutableStateOf(RemoteKeyboardPresentation()) }
    var keyboardInset by remember { mutableIntStateOf(0) }
    val keyboardOpen = keyboardState.isOpen
    val surface = keyboardState.surface
    var controlsExpanded by rememberSaveable { mutableStateOf(false) }
    var privacySheet by rememberSaveable { mutableStateOf(false) }
    var privacyNotice by remember { mutableStateOf<RemotePrivacyNotice?>(null) }

    fun updateKeyboard(next: RemoteKeyboardPresentation) {
        keyboardState = next
    }

    fun hideKeyboard() {
        keyboardState = RemoteKeyboardPresentation()
    }

    val isLandscape = screen.width > screen.height
    // In landscape with no keyboard the floating controls move to the right edge.
    val sideControls = isLandscape && !keyboardOpen
    val computerKeyboard =
        keyboardOpen && surface == RemoteKeyboardSurface.Computer
    // Controls run along the height when docked to the side, so that is the length they must fit
    // into, less 24 dp of margin.
    val metrics = RemoteChromeMetrics.fitting(
        (if (sideControls) screen.height else screen.width) / density.density - 24.0,
    )
    val navigationBottom = WindowInsets.navigationBars.getBottom(density).toDouble()
    val statusTop = WindowInsets.statusBars.getTop(density).toDouble()
    // The measured floating-controls height plus 12 dp is used once it is known; 66 dp stands in
    // until the bottom column has been measured with the keyboard closed.
    val keyboardPanelHeight = RemoteKeyboardLayout.computerPanelHeight(
        (screen.height - navigationBottom - statusTop) / density.density,
        if (keyboardInset > 0) keyboardInset.toDouble() / density.density + 12.0 else 66.0,
    ).dp
    val imeBottom = WindowInsets.ime.getBottom(density).toDouble()
    // Height in pixels hidden at the bottom by the open keyboard.
    val bottomInset = when {
        !keyboardOpen -> 0.0
        computerKeyboard -> with(density) { keyboardPanelHeight.toPx() } + navigationBottom
        else -> imeBottom
    }
    val bottomInsetDp = with(density) { bottomInset.toFloat().toDp() }
    // Same fallback idea as above: 54 dp in pixels until keyboardInset has been measured.
    val coveredFromBottom = RemoteViewport.coveredFromBottom(
        bottomInset,
        if (keyboardInset > 0) keyboardInset.toDouble() else density.density * 54.0,
    )
    val remotePixels = state.remotePixels
    val keyboardLift = if (remotePixels == null) {
        0.0
    } else {
        RemoteViewport.keyboardLift(screen, remotePixels, viewport.scale, viewport.offsetY, coveredFromBottom)
    }
    // Only the drawn picture is lifted; the stored viewport keeps its own offsetY, so it returns
    // to the same place when the keyboard closes.
    val displayViewport = viewport.copy(offsetY = viewport.offsetY - keyboardLift)
    val live = state.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)
    val imeVisible = imeBottom > 0.0
    // Keeps the presentation in step when the system keyboard opens or closes on its own, not only
    // through our controls.
    LaunchedEffect(imeVisible) {
        updateKeyboard(keyboardState.systemKeyboard(imeVisible))
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Leaving the screen drops any keyboard, so returning does not reopen a stale IME
                // request.
                updateKeyboard(RemoteKeyboardPresentation())
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val pasteAction = if (state.clipboardAvailable) onPasteToComputer else null
    // Back closes the panel first, then the keyboard; with neither open the handler is disabled
    // and back goes to the system.
    BackHandler(enabled = keyboardOpen || panel != null) {
        if (panel != null) {
            panel = null
        } else {
            hideKeyboard()
        }
    }

    // Re-fits the viewport whenever the local size, the remote size or the shown display changes;
    // it waits until remote pixels are known.
    LaunchedEffect(screen, remotePixels, state.activeDisplayId) {
        if (remotePixels != null) {
            viewport = viewport.reconcile(screen, remotePixels)
        }
    }
    LaunchedEffect(interactionMode) {
        // Direct touch maps fingers straight onto the picture, so any zoom or pan is cleared.
        if (interactionMode == RemoteInteractionMode.DirectTouch) viewport = RemoteViewport()
    }
    LaunchedEffect(state.activeDisplayId) {
        viewport = RemoteViewport()
    }
    LaunchedEffect(state.phase, state.displaySwitchPending) {
        // Voice and dictation run only while Controlling with no display switch pending; anything
        // else cancels a capture in progress.
        if (state.phase != RemoteControllerPhase.Controlling || state.displaySwitchPending) {
            voice.cancel()
            dictation.cancelCapture()
        }
        if (!live) {
            panel = null
            privacySheet = false
        }
    }
    LaunchedEffect(state.privacy.notice) {
        val notice = state.privacy.notice ?: return@LaunchedEffect
        privacyNotice = notice
        delay(notice.kind.durationMillis)
        // Cleared only if the same notice is still shown, so a dismissal or a newer notice is left
        // as it is.
        if (privacyNotice == notice) {
            privacyNotice = null
        }
    }
    // Cancels capture when a coordinator is replaced or this content leaves composition.
    DisposableEffect(voice) {
        onDispose { voice.cancel() }
    }
    DisposableEffect(dictation) {
        onDispose { dictation.cancelCapture() }
    }
    val dictationAction = RemoteDictationHeaderAction(
        dictationState.phase == RemoteDictationPhase.Listening,
        state.canAcceptInput
            && voiceState.phase == RemoteVoicePhase.Idle
            && dictationState.phase.acceptsPress,
        {
            // Returning false when microphone permission is not granted leaves dictation
            // unpressed.
            if (requestDictationMicrophone()) {
                dictation.press()
                true
            } else {
                false
            }
        },
        dictation::release,
    )
    val dictationStatus = @Composable {
        RemoteDictationStatus(dictationState, dictation::cancelCapture, onOpenMicrophoneSettings)
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clip(RoundedCornerShape(0.dp))
            .onSizeChanged { screen = RemotePixelSize(it.width.toDouble(), it.height.toDouble()) },
    ) {
        renderer(
            state,
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = displayViewport.scale.toFloat()
                    scaleY = displayViewport.scale.toFloat()
                    translationX = displayViewport.offsetX.toFloat()
                    translationY = displayViewport.offsetY.toFloat()
                },
        )
        // Receives the unlifted viewport and the lift separately and writes back an unlifted
        // viewport, matching what is stored above.
        RemoteInputSurface(
            controller,
            state,
            interactionMode,
            viewport,
            keyboardLift,
            { viewport = it },
            { panel = null },
            Modifier.fillMaxSize(),
        )
        if (live && keyboardState.showsFloatingControls) {
            RemoteScrollWheel(
                state.canAcceptInput,
                isLandscape,
                screen,
                metrics,
                bottomInset,
                { controller.scroll(it) },
                Modifier.fillMaxSize(),
            )
        }
        RemoteCursorOverlay(
            state,
            displayViewport,
            Modifier.fillMaxSize(),
        )
        RemoteKeyboardBridge(
            controller,
            keyboardState.wantsIme,
            keyboardState.imeRequest,
            { request ->
                if (request == keyboardState.imeRequest) {
                    updateKeyboard(RemoteKeyboardPresentation())
                }
            },
            Modifier.size(1.dp).alpha(0.01f),
        )
        // While reconnecting with a picture already on screen, the status goes to the top notice
        // instead of covering the picture.
        if (!state.videoRecoveryActive
            && (state.phase != RemoteControllerPhase.Reconnecting || remotePixels == null)
        ) {
            RemoteSessionOutcome(
                state,
                onRetry,
                Modifier.align(Alignment.Center),
                host.hardwareName ?: host.displayName,
                host.platform,
            )
        }
        Column(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RemoteSessionHeader(
                host.hardwareName ?: host.displayName,
                state,
                viewport.scale,
                onClose,
                controller::togglePrivacyScreen,
                { privacySheet = true },
                onFiles = if (onFiles != null && live) onFiles else null,
                platform = host.platform,
                onTerminal = onTerminal,
            )
            privacyNotice?.takeIf { live }?.let { notice ->
                RemotePrivacyNoticeView(
                    notice,
                    {
                        privacyNotice = null
                        controller.togglePrivacyScreen()
                    },
                    { privacyNotice = null },
                    Modifier.padding(horizontal = 16.dp),
                    host.platform,
                )
            }
            if (state.videoRecoveryActive) {
                RemoteNotice(
                    remoteCopy("Picture paused. Restoring video…", "画面暂未更新，正在恢复…"),
                    Modifier.padding(horizontal = 16.dp),
                )
            } else if (state.phase == RemoteControllerPhase.Reconnecting && remotePixels != null) {
                RemoteNotice(
                    state.title(),
                    Modifier.padding(horizontal = 16.dp),
                )
            }
            clipboardNotice?.let { RemoteNotice(it.text, Modifier.padding(horizontal = 16.dp)) }
        }
        if (privacySheet && live) {
            RemotePrivacySheet(state.privacy, controller::setPrivacy, host.platform) { privacySheet = false }
        }
        // The panel stays composed even when hidden; with alpha 0 and cleared semantics it is
        // invisible and silent to accessibility, and the keys stay disabled unless the computer
        // keyboard is showing.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(keyboardPanelHeight + with(density) { navigationBottom.toFloat().toDp() })
                .then(if (!computerKeyboard) Modifier.clearAndSetSemantics {} else Modifier)
                .graphicsLayer { alpha = if (computerKeyboard) 1f else 0f }
                .background(Color(0xFF121214))
                .navigationBarsPadding(),
        ) {
            RemoteComputerKeyboardView(
                computerKeyboard && state.canAcceptSystemAction,
                controller::pressKey,
                Modifier.fillMaxSize(),
                RemoteTargetPlatform.from(host.platform),
            )
        }
        if (live) {
            val controls = @Composable {
                RemoteFloatingControls(
                    controller = controller,
                    metrics = metrics,
                    vertical = sideControls,
                    keyboardOpen = keyboardOpen,
                    voice = voice,
                    voiceState = voiceState,
                    requestMicrophone = requestMicrophone,
                    mode = interactionMode,
                    panel = panel,
                    onPanelChange = { panel = it },
                    media = state,
                    keyboard = keyboardState,
                    onKeyboardChange = { updateKeyboard(it) },
                    expanded = controlsExpanded,
                    onExpandedChange = { controlsExpanded = it },
                    agentEntry = agentEntry,
                )
            }
            if (sideControls) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(top = 12.dp, end = 10.dp, bottom = 12.dp),
                ) {
                    controls()
                }
            } else {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .offset(y = -bottomInsetDp)
                        .onSizeChanged { if (!keyboardOpen) keyboardInset = it.height },
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (keyboardState.showsFloatingControls) {
                        controls()
                    }
                    dictationStatus()
                    if (keyboardOpen) {
                        RemoteKeyboardHeader(
                            surface,
                            { updateKeyboard(keyboardState.copy(surface = it)) },
                            ::hideKeyboard,
                            Modifier.clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                            pasteAction,
                            clipboardSending,
                            dictationAction,
                            host.platform,
                        )
                    } else {
                        Spacer(Modifier.height(0.dp).navigationBarsPadding())
                    }
                }
            }
        }
        // One-based position of the pending display, e.g. the second entry gives "Display 2"; null
        // when the pending id is not in the list.
        val pendingNumber = state.displays
            .indexOfFirst { it.id == state.pendingDisplayId }
            .takeIf { it >= 0 }
            ?.plus(1)
        val displayName = if (pendingNumber == null) {
            remoteCopy("display", "显示器")
        } else {
            remoteCopy("Display $pendingNumber", "显示器 $pendingNumber")
        }
        if (state.displaySwitchPending) {
            RemoteNotice(
                if (state.displaySwitchDelayed) {
                    remoteCopy("Waiting for the picture from $displayName…", "正在等待${displayName}的画面…")
                } else {
                    remoteCopy("Switching to $displayName…", "正在切换到$displayName…")
                },
                Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInsetDp + 90.dp),
            )
        } else if (state.displaySwitchUnconfirmed) {
            RemoteNotice(
                remoteCopy("Display switch could not be confirmed. Try again", "尚未确认切屏结果，请重试"),
                Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInsetDp + 90.dp),
            )
        }
    }
}
