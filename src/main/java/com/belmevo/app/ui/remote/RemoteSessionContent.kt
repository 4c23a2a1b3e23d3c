/*
 * Builds the full-screen remote session view in Compose and the helpers that drive its controls.
 * RemoteSessionContent collects the controller, voice and dictation state flows and keeps its own
 * UI state: measured screen size, a saved zoom/pan viewport, the open control panel, the keyboard
 * presentation, and the privacy sheet and notice. From that state it derives layout geometry
 * (landscape, chrome metrics, keyboard heights, how far to lift the picture) and stacks the
 * renderer, input surface, overlays, header, in-app keyboard and floating controls in one Box. The
 * file-level helpers read and write MutableState holders and send panel toggles, keyboard changes
 * and privacy choices to the controller; remoteSessionPanels wires them into RemoteControlCluster.
 * Keyboard changes go through an updateKeyboard function, so closing the keyboard cancels pending
 * gestures and opening it cancels voice input.
 */
package com.belmevo.app.ui.remote

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belmevo.app.ui.icons.LucideIcons
import kotlinx.coroutines.delay

/**
 * Draws the live session and keeps local UI state in step with the controller. Each recomposition
 * first derives geometry from the measured screen size, the insets and the keyboard presentation.
 * Effects then keep the viewport, the voice and dictation capture, and the panels consistent with
 * the controller phase and the lifecycle. The layers are drawn back to front: the picture, the
 * touch surface, the scroll wheel, the cursor, the hidden IME bridge, the outcome, the header, the
 * in-app keyboard, the controls and the display-switch notices. Later layers in the Box sit above
 * earlier ones.
 */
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
    // Each new value emitted by these flows recomposes the screen. The code reads the latest
    // snapshot directly and keeps no copy of it.
    val state by controller.state.collectAsState()
    val voiceState by voice.state.collectAsState()
    val dictationState by dictation.state.collectAsState()
    val density = LocalDensity.current
    var screen by remember { mutableStateOf(RemotePixelSize(1.0, 1.0)) }
    // Survives configuration changes and process recreation by saving the viewport as three
    // doubles in the order scale, offsetX, offsetY. The restore lambda reads the same indices, so
    // both lambdas must change together.
    var viewport by rememberSaveable(
        stateSaver = listSaver<RemoteViewport, Double>(
            save = { listOf(it.scale, it.offsetX, it.offsetY) },
            restore = { RemoteViewport(scale = it[0], offsetX = it[1], offsetY = it[2]) },
        ),
    ) {
        mutableStateOf(RemoteViewport())
    }
    val interactionMode by controller.interactionMode.collectAsState()
    // Null means no picker is open. The back handler closes a non-null panel before it touches the
    // keyboard.
    var panel by remember { mutableStateOf<RemoteControlPanel?>(null) }
    // The default-constructed presentation is the value written whenever the keyboard is hidden,
    // on back press, on ON_STOP and when the IME bridge finishes a request.
    var keyboardState by remember { mutableStateOf(RemoteKeyboardPresentation()) }
    var keyboardInset by remember { mutableIntStateOf(0) }
    val keyboardOpen = keyboardState.isOpen
    val surface = keyboardState.surface
    // Both flags use rememberSaveable, so the expanded controls and an open privacy sheet survive
    // recreation. The transient privacyNotice does not.
    var controlsExpanded by rememberSaveable { mutableStateOf(false) }
    var privacySheet by rememberSaveable { mutableStateOf(false) }
    var privacyNotice by remember { mutableStateOf<RemotePrivacyNotice?>(null) }

    // Compares isOpen before and after the write. Only a transition does something: open to closed
    // cancels controller gestures, closed to open cancels voice input. Inside this composable,
    // calls with one argument resolve to this local function, not the file-level updateKeyboard.
    // Unlike the file-level version it writes even when the value is unchanged.
    fun updateKeyboard(next: RemoteKeyboardPresentation) {
        val wasOpen = keyboardState.isOpen
        keyboardState = next
        if (wasOpen && !next.isOpen) controller.cancelGestures()
        if (!wasOpen && next.isOpen) voice.cancel()
    }

    fun hideKeyboard() {
        updateKeyboard(RemoteKeyboardPresentation())
    }

    // Compares raw pixel sizes. A 2400×1080 screen is landscape, 1080×2400 is not.
    val isLandscape = screen.width > screen.height
    // In landscape with no keyboard the floating controls move to the right edge.
    val sideControls = isLandscape && !keyboardOpen
    val computerKeyboard =
        keyboardOpen && surface == RemoteKeyboardSurface.Computer
    // Metrics are fitted to the dp length the controls lay out along: the height for the vertical
    // side rail, otherwise the width, minus 24 dp. For example, a width of 1080 px at density 2.75
    // gives 392.7 − 24 = 368.7 dp.
    val metrics = RemoteChromeMetrics.fitting(
        (if (sideControls) screen.height else screen.width) / density.density - 24.0,
    )
    // Both insets are in pixels, so they are divided by density wherever a dp value is needed.
    val navigationBottom = WindowInsets.navigationBars.getBottom(density).toDouble()
    val statusTop = WindowInsets.statusBars.getTop(density).toDouble()
    // Takes the dp height left between the status and navigation bars, plus the measured controls
    // height in dp with 12 added, or 66 dp before any measurement. For example, 2400 px tall, 66
    // px nav, 99 px status at density 2.75 gives (2400−66−99)/2.75 ≈ 812.7 dp, and keyboardInset
    // 165 px gives 60 + 12 = 72 dp.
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
    // The second argument is the controls height in pixels: the measured keyboardInset, or 54 dp
    // converted to pixels when it has not been measured yet.
    val coveredFromBottom = RemoteViewport.coveredFromBottom(
        bottomInset,
        if (keyboardInset > 0) keyboardInset.toDouble() else density.density * 54.0,
    )
    val remotePixels = state.remotePixels
    // There is nothing to lift until the remote frame size is known, so the lift stays 0.0.
    val keyboardLift = if (remotePixels == null) {
        0.0
    } else {
        RemoteViewport.keyboardLift(screen, remotePixels, viewport.scale, viewport.offsetY, coveredFromBottom)
    }
    // Only the drawn picture and the cursor use the lifted copy. The stored viewport keeps its own
    // offsetY, so closing the keyboard drops the lift without rewriting saved state.
    val displayViewport = viewport.copy(offsetY = viewport.offsetY - keyboardLift)
    // Chrome such as panels, the privacy sheet, the floating controls and the files action is
    // shown only in these two phases.
    val live = state.phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)
    val imeVisible = imeBottom > 0.0
    // Runs at first composition and each time the system IME appears or disappears. It passes the
    // visibility through systemKeyboard and then through updateKeyboard, so the gesture and voice
    // cancellation still apply.
    LaunchedEffect(imeVisible) {
        updateKeyboard(keyboardState.systemKeyboard(imeVisible))
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // On ON_STOP the keyboard is reset to the default presentation. The observer is removed when
    // this leaves composition or the lifecycle owner changes, which avoids a duplicate observer.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                updateKeyboard(RemoteKeyboardPresentation())
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Null is handed to the keyboard header when the session reports no clipboard support.
    val pasteAction = if (state.clipboardAvailable) onPasteToComputer else null
    // Back is consumed only while something here can be closed. A panel closes first and a second
    // press hides the keyboard. Otherwise the press falls through to other handlers.
    BackHandler(enabled = keyboardOpen || panel != null) {
        if (panel != null) {
            panel = null
        } else {
            hideKeyboard()
        }
    }

    // Re-fits the stored viewport when the screen size, the remote frame size or the active
    // display changes. This is skipped until the first frame size is known.
    LaunchedEffect(screen, remotePixels, state.activeDisplayId) {
        if (remotePixels != null) {
            viewport = viewport.reconcile(screen, remotePixels)
        }
    }
    // Direct touch always starts from the default unzoomed viewport.
    LaunchedEffect(interactionMode) {
        if (interactionMode == RemoteInteractionMode.DirectTouch) viewport = RemoteViewport()
    }
    // Runs once on entering and again on every change of activeDisplayId, putting the viewport
    // back to its default.
    LaunchedEffect(state.activeDisplayId) {
        viewport = RemoteViewport()
    }
    // Leaving Controlling, or a pending display switch, stops voice and dictation capture. Leaving
    // Viewing/Controlling altogether also closes the panel and the privacy sheet.
    LaunchedEffect(state.phase, state.displaySwitchPending) {
        if (state.phase != RemoteControllerPhase.Controlling || state.displaySwitchPending) {
            voice.cancel()
            dictation.cancelCapture()
        }
        if (!live) {
            panel = null
            privacySheet = false
        }
    }
    // Shows each new notice for its kind's duration and then clears it only if it is still the
    // same notice. A manual dismissal or a newer notice is not overwritten. A change of key
    // cancels the running delay.
    LaunchedEffect(state.privacy.notice) {
        val notice = state.privacy.notice ?: return@LaunchedEffect
        privacyNotice = notice
        delay(notice.kind.durationMillis)
        if (privacyNotice == notice) {
            privacyNotice = null
        }
    }
    // Keyed on the coordinator instances, so capture is cancelled when a coordinator is swapped or
    // the screen leaves composition.
    DisposableEffect(voice) {
        onDispose { voice.cancel() }
    }
    DisposableEffect(dictation) {
        onDispose { dictation.cancelCapture() }
    }
    // Enabled only when the session accepts input, voice input is idle and the dictation phase
    // accepts a press. The press lambda asks for the microphone first and begins dictation only
    // when that returns true. Otherwise it reports false without starting.
    val dictationAction = RemoteDictationHeaderAction(
        dictationState.phase == RemoteDictationPhase.Listening,
        state.canAcceptInput
            && voiceState.phase == RemoteVoicePhase.Idle
            && dictationState.phase.acceptsPress,
        {
            if (requestDictationMicrophone()) {
                dictation.begin()
            } else {
                false
            }
        },
        dictation::release,
    )
    // Kept as a lambda so the bubble can be placed inside the bottom column, between the floating
    // controls and the keyboard header.
    val dictationStatus = @Composable {
        RemoteDictationBubble(
            dictationState,
            RemoteDictationDismissAction(dictation),
            RemoteDictationRestoreAction(dictation),
            onOpenMicrophoneSettings,
            RemoteDictationUpgradeAction(dictation),
        )
    }

    // Reports its measured size in pixels to screen. All the geometry above is recomputed from
    // that value.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clip(RoundedCornerShape(0.dp))
            .onSizeChanged { screen = RemotePixelSize(it.width.toDouble(), it.height.toDouble()) },
    ) {
        // graphicsLayer scales around the layer's centre by default and then translates by the
        // offsets in pixels. Because displayViewport already includes keyboardLift, the picture
        // moves up without the stored state changing.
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
        // Receives the unlifted viewport and the lift separately. Its viewport callback writes
        // back into the saved viewport, and its other callback closes any open panel.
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
        // Only present in a live session whose keyboard presentation shows floating controls. Its
        // deltas go through scrollBy, so only vertical scroll is sent.
        if (live && keyboardState.showsFloatingControls) {
            RemoteScrollWheel(
                state.canAcceptInput,
                isLandscape,
                screen,
                metrics,
                bottomInset,
                { scrollBy(controller, it) },
                Modifier.fillMaxSize(),
            )
        }
        // Uses the lifted viewport so the cursor stays over the same spot of the shifted picture.
        RemoteCursorOverlay(
            state,
            displayViewport,
            Modifier.fillMaxSize(),
        )
        // A 1 dp, nearly transparent host for the system IME. When it reports that a request has
        // ended, the keyboard resets only if that request is still the current imeRequest. A stale
        // report from an earlier request cannot close a newer keyboard.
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
            // The header gets the stored scale, not the lifted copy. The files action is withheld
            // outside a live session.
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
            // Only shown while live. The first action clears the notice and toggles the privacy
            // screen, the second only clears it.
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
        // Always composed so it keeps its size. When another surface is active it is fully
        // transparent, its semantics are cleared so accessibility skips it, and its keys are
        // disabled by the first argument. Its height is the panel plus the navigation bar, and
        // navigationBarsPadding keeps the keys above that bar.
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
            // One content lambda shared by the side rail and the bottom column, so both layouts
            // show identical controls.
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
            // Landscape without a keyboard puts the controls at the vertical centre of the right
            // edge.
            if (sideControls) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(top = 12.dp, end = 10.dp, bottom = 12.dp),
                ) {
                    controls()
                }
            } else {
                // Offset up by the keyboard inset so it rides on top of whichever keyboard is
                // open. Its height is recorded only while the keyboard is closed, so the keyboard
                // header added below does not feed back into keyboardInset.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .offset(y = -bottomInsetDp)
                        .onSizeChanged { if (!keyboardOpen) keyboardInset = it.height },
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The floating controls follow the presentation, while the dictation bubble is
                    // always placed so its status stays visible with the keyboard open.
                    if (keyboardState.showsFloatingControls) {
                        controls()
                    }
                    dictationStatus()
                    // With the keyboard open, the header offers surface switching, hiding, paste
                    // and dictation. Surface changes copy the presentation, so they pass through
                    // updateKeyboard's open/close checks.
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
                        // A zero-height spacer padded by the navigation bar, which lifts the
                        // column above the bar while no keyboard covers it.
                        Spacer(Modifier.height(0.dp).navigationBarsPadding())
                    }
                }
            }
        }
        // The 1-based position of the pending display in the list, or null when it is not listed.
        // For example, displays [A, B, C] with pending B gives index 1, then 2, which shows
        // "Display 2".
        val pendingNumber = state.displays
            .indexOfFirst { it.id == state.pendingDisplayId }
            .takeIf { it >= 0 }
            ?.plus(1)
        val displayName = if (pendingNumber == null) {
            remoteCopy("display", "显示器")
        } else {
            remoteCopy("Display $pendingNumber", "显示器 $pendingNumber")
        }
        // While a switch is pending, the text depends on whether it is delayed. The unconfirmed
        // notice shows only once nothing is pending. Both sit 90 dp above whatever the keyboard
        // covers.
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

private fun readPixelSize(state: MutableState<RemotePixelSize>): RemotePixelSize {
    return state.value
}

private fun readViewport(state: MutableState<RemoteViewport>): RemoteViewport {
    return state.value
}

/**
 * Reads indices 0 to 2 in the same order as viewportToList. The Number casts accept Int or Float
 * values. A non-number throws ClassCastException and a list shorter than three throws
 * IndexOutOfBoundsException.
 */
internal fun viewportFromList(values: List<*>): RemoteViewport {
    return RemoteViewport(
        scale = (values[0] as Number).toDouble(),
        offsetX = (values[1] as Number).toDouble(),
        offsetY = (values[2] as Number).toDouble()
    )
}

internal fun newViewportState(): MutableState<RemoteViewport> {
    return mutableStateOf(RemoteViewport())
}

internal fun SaverScope.viewportToList(viewport: RemoteViewport): List<Double> {
    return listOf(
        viewport.scale,
        viewport.offsetX,
        viewport.offsetY
    )
}

private fun readControlPanel(state: MutableState<RemoteControlPanel?>): RemoteControlPanel? {
    return state.value
}

private fun readKeyboardPresentation(state: MutableState<RemoteKeyboardPresentation>): RemoteKeyboardPresentation {
    return state.value
}

private fun readIntState(state: MutableIntState): Int {
    return state.intValue
}

internal fun newFlagState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean): Unit {
    state.value = value
}

internal fun newPrivacySheetState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readPrivacySheetShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePrivacySheetShown(state: MutableState<Boolean>, value: Boolean): Unit {
    state.value = value
}

private fun readPrivacyNotice(state: MutableState<RemotePrivacyNotice?>): RemotePrivacyNotice? {
    return state.value
}

private fun writePrivacyNotice(state: MutableState<RemotePrivacyNotice?>, value: RemotePrivacyNotice?) {
    state.value = value
}

private fun writeKeyboardPresentation(state: MutableState<RemoteKeyboardPresentation>, value: RemoteKeyboardPresentation) {
    state.value = value
}

private fun writeControlPanel(state: MutableState<RemoteControlPanel?>, value: RemoteControlPanel?) {
    state.value = value
}

private fun setPanel(state: MutableState<RemoteControlPanel?>, value: RemoteControlPanel?) = writeControlPanel(state, value)

private fun panelOf(state: MutableState<RemoteControlPanel?>): RemoteControlPanel? = readControlPanel(state)

private fun keyboardOf(state: MutableState<RemoteKeyboardPresentation>): RemoteKeyboardPresentation = readKeyboardPresentation(state)

private fun keyboardVisibleOf(state: MutableState<Boolean>): Boolean = readFlag(state)

private fun setKeyboardVisible(state: MutableState<Boolean>, value: Boolean) = writeFlag(state, value)

private fun setContentHeight(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writePixelSize(state: MutableState<RemotePixelSize>, value: RemotePixelSize) {
    state.value = value
}

private fun writeViewport(state: MutableState<RemoteViewport>, value: RemoteViewport) {
    state.value = value
}

private fun readMediaState(state: State<RemoteMediaState>): RemoteMediaState = state.value

private fun mediaStateOf(state: State<RemoteMediaState>): RemoteMediaState = readMediaState(state)

private fun interactionModeOf(state: State<RemoteInteractionMode>): RemoteInteractionMode = state.value

private fun voiceStateOf(state: State<RemoteVoiceState>): RemoteVoiceState = state.value

private fun readDictationState(state: State<RemoteDictationState>): RemoteDictationState = state.value

/**
 * Writes the closed presentation and then cancels gestures every time, even when the keyboard was
 * already closed. Unlike updateKeyboard, it has no equality check and leaves voice input alone.
 */
private fun hideKeyboard(
    controller: RemoteSessionController,
    state: MutableState<RemoteKeyboardPresentation>,
) {
    writeKeyboardPresentation(state, readKeyboardPresentation(state).close())
    controller.cancelGestures()
}

// Closing the keyboard cancels pending gestures; opening it cancels voice input.
private fun updateKeyboard(
    controller: RemoteSessionController,
    coordinator: RemoteVoiceInputCoordinator,
    state: MutableState<RemoteKeyboardPresentation>,
    presentation: RemoteKeyboardPresentation,
) {
    // An unchanged presentation returns early, so repeated writes cancel nothing.
    if (presentation == readKeyboardPresentation(state)) {
        return
    }
    // Both flags are computed from the old value before the write, since the old value is gone
    // once writeKeyboardPresentation runs.
    val cancelGestures = readKeyboardPresentation(state).isOpen && !presentation.isOpen
    val cancelDictation = !readKeyboardPresentation(state).isOpen && presentation.isOpen
    writeKeyboardPresentation(state, presentation)
    if (cancelGestures) {
        controller.cancelGestures()
    }
    if (cancelDictation) {
        coordinator.cancel()
    }
}

/**
 * On ON_STOP it moves the presentation to leftForeground() through updateKeyboard, and every other
 * event is ignored. It returns the onDispose result, so it must be the last expression of a
 * DisposableEffect block.
 */
internal fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    keyboardState: MutableState<RemoteKeyboardPresentation>,
    controller: RemoteSessionController,
    dictationCoordinator: RemoteVoiceInputCoordinator,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                updateKeyboard(
                    controller = controller,
                    coordinator = dictationCoordinator,
                    state = keyboardState,
                    presentation = readKeyboardPresentation(keyboardState).leftForeground(),
                )
            }

            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    return onDispose {
        lifecycle.removeObserver(observer)
    }
}

/**
 * A back press closes an open panel first. Only with no panel does it hide the keyboard, which
 * also cancels gestures.
 */
internal fun onBackPressed(
    panelState: MutableState<RemoteControlPanel?>,
    controller: RemoteSessionController,
    keyboardState: MutableState<RemoteKeyboardPresentation>,
): Unit {
    if (readControlPanel(panelState) != null) {
        writeControlPanel(panelState, null)
    } else {
        hideKeyboard(
            controller = controller,
            state = keyboardState,
        )
    }
}

/**
 * The && short-circuits, so begin is never called when isEnabled returns false. Otherwise the
 * result is whatever begin returns.
 */
internal fun canBeginDictation(
    isEnabled: () -> Boolean,
    coordinator: RemoteDictationCoordinator,
): Boolean =
    isEnabled() && coordinator.begin()

/**
 * The callbacks are remembered against their inputs so the bubble gets stable lambdas. Dismiss
 * runs onInsert before coordinator.dismiss. Open settings is mapped to
 * coordinator.microphoneDenied.
 */
@Composable
private fun dictationBubbleContent(
    coordinator: RemoteDictationCoordinator,
    onInsert: () -> Unit,
    state: State<RemoteDictationState>,
) {
    RemoteDictationBubble(
        state = readDictationState(state),
        onDismiss = remember(onInsert, coordinator) {
            {
                onInsert()
                coordinator.dismiss()
            }
        },
        onRestore = remember(coordinator) { coordinator::restoreOriginal },
        onOpenSettings = remember(coordinator) { coordinator::microphoneDenied },
        onUpgrade = remember(coordinator) { coordinator::upgrade },
    )
}

internal fun onPixelSizeChanged(
    state: MutableState<RemotePixelSize>,
    size: IntSize,
): Unit {
    writePixelSize(state, RemotePixelSize(size.width.toDouble(), size.height.toDouble()))
}

internal fun applyViewportTransform(
    viewport: RemoteViewport,
    graphicsLayer: GraphicsLayerScope,
): Unit {
    graphicsLayer.apply {
        this.scaleX = viewport.scale.toFloat()
        this.scaleY = viewport.scale.toFloat()
        this.translationX = viewport.offsetX.toFloat()
        this.translationY = viewport.offsetY.toFloat()
    }
}

internal fun onViewportChanged(
    state: MutableState<RemoteViewport>,
    viewport: RemoteViewport,
): Unit {
    writeViewport(state, viewport)
}

internal fun clearControlPanel(state: MutableState<RemoteControlPanel?>): Unit {
    writeControlPanel(state, null)
}

/**
 * Horizontal scroll is always sent as 0.0, so only the vertical delta reaches the host.
 */
internal fun scrollBy(controller: RemoteSessionController, deltaY: Double): Unit {
    controller.scroll(0.0, deltaY)
}

/**
 * The new presentation comes from captureFocusLost with the given time and still goes through
 * updateKeyboard's change checks.
 */
internal fun onFocusLost(
    state: MutableState<RemoteKeyboardPresentation>,
    controller: RemoteSessionController,
    dictationCoordinator: RemoteVoiceInputCoordinator,
    time: Long,
): Unit {
    updateKeyboard(
        controller = controller,
        coordinator = dictationCoordinator,
        state = state,
        presentation = readKeyboardPresentation(state).captureFocusLost(time),
    )
}

/**
 * When the privacy pill is Unsupported, the click toggles the privacy screen directly. Otherwise
 * it opens the sheet instead.
 */
internal fun onPrivacyClicked(
    controller: RemoteSessionController,
    mediaState: State<RemoteMediaState>,
    sheetState: MutableState<Boolean>,
): Unit {
    if (readMediaState(mediaState).privacy.pill == RemotePrivacyPill.Unsupported) {
        controller.togglePrivacyScreen()
    } else {
        writePrivacySheetShown(sheetState, true)
    }
}

/**
 * Clears the notice before asking the controller to set the privacy state with screen = true,
 * built from the current media snapshot.
 */
internal fun onPrivacyConfirmed(
    controller: RemoteSessionController,
    noticeState: MutableState<RemotePrivacyNotice?>,
    mediaState: State<RemoteMediaState>,
): Unit {
    writePrivacyNotice(noticeState, null)
    controller.setPrivacy(
        readMediaState(mediaState).privacy.with(
            screen = true
        )
    )
}

internal fun onPrivacyDismissed(
    controller: RemoteSessionController,
    noticeState: MutableState<RemotePrivacyNotice?>,
): Unit {
    writePrivacyNotice(noticeState, null)
    controller.togglePrivacyScreen()
}

internal fun hidePrivacySheet(state: MutableState<Boolean>): Unit {
    writePrivacySheetShown(state, false)
}

internal fun clearSemantics(semantics: SemanticsPropertyReceiver): Unit {
}

// When hidden, the layer is pushed down by its own height and made transparent.
internal fun applyVisibility(
    visible: Boolean,
    graphicsLayer: GraphicsLayerScope,
): Unit {
    graphicsLayer.translationY = if (visible) {
        0f
    } else {
        // The layer's own height in pixels. A 300 px tall layer moves 300 px down, fully out of
        // its slot.
        graphicsLayer.size.height
    }
    graphicsLayer.alpha = if (visible) {
        1f
    } else {
        0f
    }
}

internal fun noOpAction(): Unit {
}

/**
 * Reads the current state snapshots, builds remembered callbacks over the same MutableState
 * holders and hands everything to RemoteControlCluster. keyboardSuppressed drives both the
 * keyboard button state and the send button. The microphone begins only when voiceInputEnabled is
 * true, and requestMicrophone simply returns that flag.
 */
@Composable
internal fun remoteSessionPanels(
    controller: RemoteSessionController,
    metrics: RemoteChromeMetrics,
    keyboardDocked: Boolean,
    voiceInputEnabled: Boolean,
    voiceCoordinator: RemoteVoiceInputCoordinator,
    keyboardSuppressed: MutableState<Boolean>,
    onBack: () -> Unit,
    interactionMode: State<RemoteInteractionMode>,
    controlPanel: MutableState<RemoteControlPanel?>,
    mediaState: State<RemoteMediaState>,
    voiceState: State<RemoteVoiceState>,
    keyboard: MutableState<RemoteKeyboardPresentation>,
    chromeOverlay: @Composable (
        visible: Boolean,
        keyboardHeight: Double?,
        toggleKeyboard: () -> Unit,
    ) -> Unit,
) {
    val currentInteractionMode = interactionModeOf(interactionMode)
    val currentControlPanel = panelOf(controlPanel)
    val currentMediaState = mediaStateOf(mediaState)
    val currentVoiceState = voiceStateOf(voiceState)
    val keyboardVisible = keyboardVisibleOf(keyboardSuppressed)
    // Remembered per controller, so the cluster gets the same disconnect reference across
    // recompositions.
    // With no keys, this captures the controlPanel state from the first composition.
    val onInteractionToggle = remember { { togglePanelMode(controlPanel) } }
    // Closes any panel and toggles the keyboard through toggleFromUser, so the usual gesture and
    // voice cancellation still applies.
    val onKeyboardToggle = remember(controller, voiceCoordinator) {
        {
            toggleKeyboardFromUser(controlPanel, keyboard, controller, voiceCoordinator)
        }
    }
    val onDisplayToggle = remember { { toggleDisplayPanel(controlPanel) } }
    // Keyed on the flag holder, so a new holder gets a new callback that writes to it.
    val onKeyboardShow = remember(keyboardSuppressed) {
        {
            closePanelAndShowKeyboard(controlPanel, keyboardSuppressed)
        }
    }
    RemoteControlCluster(
        metrics = metrics,
        vertical = keyboardDocked,
        mode = currentInteractionMode,
        panel = currentControlPanel,
        keyboard = keyboardVisible,
        media = currentMediaState,
        speech = currentVoiceState,
        voice = voiceCoordinator,
        sendVisible = keyboardVisible,
        onMode = onInteractionToggle,
        onKeyboard = onKeyboardToggle,
        onDisplay = onDisplayToggle,
        onMic = { if (voiceInputEnabled) voiceCoordinator.begin() },
        onReturn = { controller.voiceReturn() },
        requestMicrophone = { voiceInputEnabled },
        agentEntry = {
            remoteChromeContent(
                chromeOverlay = chromeOverlay,
                metrics = metrics,
                controller = controller,
                controlPanel = controlPanel,
                voiceState = voiceState,
                keyboard = keyboard,
            )
        },
        panelContent = {
            remoteControlPanelContent(
                controlPanel = controlPanel,
                controller = controller,
                interactionMode = interactionMode,
                mediaState = mediaState,
            )
        },
    )
}

/**
 * Mode closes to null. Any other value, including Display, switches straight to Mode.
 */
internal fun togglePanelMode(state: MutableState<RemoteControlPanel?>) {
    setPanel(
        state,
        if (panelOf(state) == RemoteControlPanel.Mode) {
            null
        } else {
            RemoteControlPanel.Mode
        },
    )
}

internal fun toggleKeyboardFromUser(
    controlPanel: MutableState<RemoteControlPanel?>,
    keyboard: MutableState<RemoteKeyboardPresentation>,
    controller: RemoteSessionController,
    voiceCoordinator: RemoteVoiceInputCoordinator,
) {
    // The panel is cleared before the keyboard changes, so the two never show at once.
    setPanel(controlPanel, null)
    updateKeyboard(
        controller = controller,
        coordinator = voiceCoordinator,
        state = keyboard,
        presentation = keyboardOf(keyboard).toggleFromUser(),
    )
}

/**
 * Same toggle as togglePanelMode, for the Display panel.
 */
internal fun toggleDisplayPanel(state: MutableState<RemoteControlPanel?>) {
    setPanel(
        state,
        if (panelOf(state) == RemoteControlPanel.Display) {
            null
        } else {
            RemoteControlPanel.Display
        },
    )
}

internal fun closePanelAndShowKeyboard(
    controlPanel: MutableState<RemoteControlPanel?>,
    keyboardVisible: MutableState<Boolean>,
) {
    setPanel(controlPanel, null)
    setKeyboardVisible(keyboardVisible, true)
}

/**
 * Shows the overlay only when no panel is open and voice input is idle. It passes metrics.button
 * as the keyboard height and a toggle that closes both the panel and the keyboard.
 */
@Composable
internal fun remoteChromeContent(
    chromeOverlay: @Composable (
        visible: Boolean,
        keyboardHeight: Double?,
        toggleKeyboard: () -> Unit,
    ) -> Unit,
    metrics: RemoteChromeMetrics,
    controller: RemoteSessionController,
    controlPanel: MutableState<RemoteControlPanel?>,
    voiceState: State<RemoteVoiceState>,
    keyboard: MutableState<RemoteKeyboardPresentation>,
) {
    val visible = panelOf(controlPanel) == null &&
        voiceStateOf(voiceState).phase == RemoteVoicePhase.Idle
    val keyboardHeight = metrics.button
    val toggleKeyboard = remember(controller) {
        {
            hidePanelAndKeyboard(controlPanel, controller, keyboard)
        }
    }
    chromeOverlay(visible, keyboardHeight, toggleKeyboard)
}

internal fun hidePanelAndKeyboard(
    controlPanel: MutableState<RemoteControlPanel?>,
    controller: RemoteSessionController,
    keyboard: MutableState<RemoteKeyboardPresentation>,
) {
    setPanel(controlPanel, null)
    hideKeyboard(controller, keyboard)
}

/**
 * Draws nothing when no panel is open. Each picker action runs on the controller first and then
 * closes the panel, so a choice always dismisses the picker.
 */
@Composable
internal fun remoteControlPanelContent(
    controlPanel: MutableState<RemoteControlPanel?>,
    controller: RemoteSessionController,
    interactionMode: State<RemoteInteractionMode>,
    mediaState: State<RemoteMediaState>,
) {
    controlPanel.value?.let { panel ->
        val currentInteractionMode = interactionModeOf(interactionMode)
        val currentMediaState = mediaStateOf(mediaState)
        val onController: (RemoteInteractionMode) -> Unit = remember(controller) {
            {
                controller.interactionMode(it)
                setPanel(controlPanel, null)
            }
        }
        val onDisplay: (String) -> Unit = remember(controller) {
            {
                controller.selectDisplay(it)
                setPanel(controlPanel, null)
            }
        }
        val onSystem: (Boolean) -> Unit = remember(controller) {
            {
                remoteSystemAction(controller, it)
                setPanel(controlPanel, null)
            }
        }
        RemoteControlPicker(
            panel = panel,
            mode = currentInteractionMode,
            media = currentMediaState,
            onMode = onController,
            onDisplay = onDisplay,
            onSystemAction = onSystem,
        )
    }
}

/**
 * Records the height only while keyboardVisible is true. Otherwise the last recorded value is
 * kept.
 */
internal fun updateContentHeight(
    keyboardVisible: Boolean,
    state: MutableIntState,
    size: IntSize,
) {
    if (keyboardVisible) {
        setContentHeight(state, size.height)
    }
}

/**
 * Picks the surface through select and applies it via updateKeyboard, so switching surfaces alone
 * triggers no cancellation unless isOpen changes.
 */
internal fun selectKeyboardSurface(
    state: MutableState<RemoteKeyboardPresentation>,
    controller: RemoteSessionController,
    coordinator: RemoteVoiceInputCoordinator,
    surface: RemoteKeyboardSurface,
) {
    updateKeyboard(
        controller = controller,
        coordinator = coordinator,
        state = state,
        presentation = keyboardOf(state).select(surface),
    )
}

// Raw key codes and modifier masks sent to the remote host.
internal fun remoteSystemAction(
    controller: RemoteSessionController,
    missionControl: Boolean,
) {
    // True sends two presses in this order, false sends a single press. The host receives them in
    // call order.
    if (missionControl) {
        controller.pressKey(99, 32)
        controller.pressKey(126, 2)
    } else {
        controller.pressKey(103, 32)
    }
}

/**
 * A single pill-shaped line of white text on a translucent dark background. Callers supply the
 * position through the modifier.
 */
@Composable
private fun RemoteNotice(
    text: String,
    modifier: Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xDA2C2C2E))
            .padding(12.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

// Control cluster of the remote session screen: the mode, keyboard, microphone and display
// buttons, the voice status, the panel content and an optional send button aligned with the
// microphone slot.
@Composable
internal fun RemoteControlCluster(
    metrics: RemoteChromeMetrics,
    vertical: Boolean,
    mode: RemoteInteractionMode,
    panel: RemoteControlPanel?,
    keyboard: Boolean,
    media: RemoteMediaState,
    speech: RemoteVoiceState,
    voice: RemoteVoiceInputCoordinator,
    sendVisible: Boolean,
    onMode: () -> Unit,
    onKeyboard: () -> Unit,
    onDisplay: () -> Unit,
    onMic: () -> Unit,
    onReturn: () -> Unit,
    requestMicrophone: () -> Boolean,
    agentEntry: @Composable () -> Unit,
    panelContent: @Composable () -> Unit,
) {
    // The icons, labels and active lists are indexed in the same order (0 mode, 1 keyboard, 2
    // microphone, 3 display) and must all stay four long. The mode icon shows the current mode,
    // and the keyboard icon and label flip while the keyboard is shown.
    val icons = listOf(if (mode == RemoteInteractionMode.Trackpad) LucideIcons.Mouse else LucideIcons.Hand, if (keyboard) LucideIcons.KeyboardOff else LucideIcons.Keyboard, LucideIcons.Mic, LucideIcons.Monitor)
    val labels = listOf(
        remoteCopy("Control Mode", "\u63a7\u5236\u6a21\u5f0f"),
        if (keyboard) remoteCopy("Hide Keyboard", "\u9690\u85cf\u952e\u76d8") else remoteCopy("Show Keyboard", "\u663e\u793a\u952e\u76d8"),
        remoteCopy("Hold to Type with Voice", "\u6309\u4f4f\u8bed\u97f3\u8f93\u5165"),
        remoteCopy("Screen", "\u5c4f\u5e55"),
    )
    // The microphone counts as active while Listening or Finishing, so it stays highlighted until
    // recognition ends.
    val active = listOf(
        panel == RemoteControlPanel.Mode,
        keyboard,
        speech.phase in setOf(RemoteVoicePhase.Listening, RemoteVoicePhase.Finishing),
        panel == RemoteControlPanel.Display,
    )
    // Maps a slot index to its callback. Any index other than 0, 1 or 2 goes to onDisplay.
    val button: @Composable (Int) -> Unit = { index ->
        RemoteToolButton(icons[index], labels[index], active[index], metrics, when (index) { 0 -> onMode; 1 -> onKeyboard; 2 -> onMic; else -> onDisplay })
    }
    // Enabled by media.canRequestSend. Pressing it calls onReturn.
    val sendButton: @Composable () -> Unit = {
        RemoteActionButton(
            remoteCopy("Send", "\u53d1\u9001"), LucideIcons.ArrowUp, metrics, media.canRequestSend, onReturn,
            contentDescription = remoteCopy("Send Return", "\u53d1\u9001 Return"),
        )
    }
    // Vertical gives a rounded rail. Horizontal gives a square-cornered dock that scrolls sideways
    // when the buttons do not fit.
    val cluster: @Composable () -> Unit = {
        if (vertical) {
            Column(
                modifier = Modifier.testTag(RemoteTestTags.ControlCluster)
                    .remoteMetricScrim(metrics, RoundedCornerShape(22.dp), "control_rail")
                    .padding(horizontal = metrics.padding.dp, vertical = metrics.padding.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
            ) {
                button(0)
                button(1)
                button(2)
                button(3)
                agentEntry()
            }
        } else {
            Row(
                modifier = Modifier.testTag(RemoteTestTags.ControlCluster)
                    .remoteMetricScrim(metrics, RoundedCornerShape(0.dp), "control_dock")
                    .padding(horizontal = metrics.padding.dp, vertical = metrics.padding.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                button(0)
                button(1)
                button(2)
                button(3)
                agentEntry()
            }
        }
    }
    // Vertical places the status, the panel and the send slot to the left of the rail,
    // bottom-aligned. Horizontal stacks them above the dock.
    if (vertical) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            if (speech.phase != RemoteVoicePhase.Idle) RemoteVoiceStatus(speech)
            panelContent()
            if (sendVisible) {
                // Placeholders keep the send button level with the microphone slot.
                Column(
                    modifier = Modifier.padding(vertical = metrics.padding.dp),
                    verticalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Spacers are metrics.button long along the stacking axis and use the rail's
                    // padding and spacing, so slot 2 lines up with button(2).
                    for (index in 0 until 4) {
                        if (index == 2) sendButton() else Spacer(Modifier.width(1.dp).height(metrics.button.dp))
                    }
                }
            }
            cluster()
        }
    } else {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (speech.phase != RemoteVoicePhase.Idle) RemoteVoiceStatus(speech)
            panelContent()
            if (sendVisible) {
                // Placeholders keep the send button level with the microphone slot.
                Row(
                    modifier = Modifier.padding(horizontal = metrics.padding.dp),
                    horizontalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    for (index in 0 until 4) {
                        if (index == 2) sendButton() else Spacer(Modifier.width(metrics.button.dp).height(1.dp))
                    }
                }
            }
            cluster()
        }
    }
}

@Composable
internal fun RemoteControlButton(
    state: RemoteMediaState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onCycleDisplay: () -> Unit,
    voiceInputCoordinator: RemoteVoiceInputCoordinator,
    onVoiceHoldStart: () -> Unit,
    onVoiceHoldEnd: () -> Unit,
    metrics: RemoteChromeMetrics,
    activeStates: List<Boolean>,
    descriptions: List<String>,
    icons: List<ImageVector>,
    index: Int,
) {
    // Index 2 is the hold-to-talk voice button, usable only while input is accepted;
    // index 3 cycles displays and shows the active display number.
    val enabled = index != 2 || state.canAcceptInput
    // Index 2 gets a no-op click action because its hold gesture is handled by pointerInput.
    val onPrimaryAction: () -> Unit = when (index) {
        0 -> onPrimary
        1 -> onSecondary
        3 -> onCycleDisplay
        else -> { {} }
    }
    val clickModifier = when {
        // Keyed on the coordinator and enabled, so gesture detection restarts when either changes.
        // tryAwaitRelease returns on release or cancellation, so onVoiceHoldEnd runs after every
        // started hold.
        index == 2 -> Modifier.pointerInput(voiceInputCoordinator, enabled) {
            detectTapGestures(
                onPress = {
                    if (enabled) {
                        onVoiceHoldStart()
                        tryAwaitRelease()
                        onVoiceHoldEnd()
                    }
                },
            )
        }

        else -> Modifier.clickable(enabled = enabled, onClick = onPrimaryAction)
    }
    // Active slots get a translucent white circle, and disabled ones drop to 45% opacity.
    Box(
        modifier = Modifier
            .size(metrics.button.dp)
            .clip(CircleShape)
            .background(if (activeStates[index]) Color.White.copy(alpha = 0.20f) else Color.Transparent)
            .then(clickModifier)
            .semantics { contentDescription = descriptions[index] }
            .alpha(if (enabled) 1f else 0.45f),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icons[index], contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
        if (index == 3) {
            // 1-based position of the active display, falling back to 1 when it is not found. For
            // example, an id missing from the list gives index −1, then 0, which shows "1".
            val activeDisplayPosition = state.displays
                .indexOfFirst { it.id == state.activeDisplayId }
                .takeIf { it >= 0 } ?: 0
            Text(
                text = (activeDisplayPosition + 1).toString(),
                color = Color.White,
                fontSize = if (metrics.button >= 40) 12.sp else 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(start = 0.dp, top = 0.dp, end = 2.dp, bottom = 1.dp)
                    .background(Color.Black.copy(alpha = 0.80f), CircleShape)
                    .padding(horizontal = 3.dp, vertical = 0.dp),
            )
        }
    }
}

@Composable
internal fun RemoteSendButton(state: RemoteMediaState, onSend: () -> Unit) {
    // Dims and disables together when the session does not accept input.
    Text(
        text = remoteCopy("Send", "发送"),
        color = Color.White.copy(alpha = if (state.canAcceptInput) 1f else 0.45f),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.18f))
            .clickable(enabled = state.canAcceptInput, onClick = onSend)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

// Body of the remote control cluster: lays out the four cells in rows or columns, depending on the
// layout flag, and places the footer at the bottom start of the cluster.
@Composable
fun RemoteControlClusterBody(
    metrics: RemoteChromeMetrics,
    columnsFirst: Boolean,
    cell: @Composable (Int) -> Unit,
    footer: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // tracks == 1 gives one group [0, 1, 2, 3]. Any other value gives [0, 1] and [2, 3]. With
        // columnsFirst the groups become side-by-side columns, otherwise stacked rows, so two
        // tracks form a 2×2 grid either way.
        val columns = (0..3).chunked(if (metrics.tracks == 1) 4 else 2)
        val body =
            Modifier
                .remoteChrome(RoundedCornerShape((metrics.button / 2.0 + metrics.padding).dp))
                .padding(metrics.padding.dp)
        if (columnsFirst) {
            Row(
                modifier = body,
                horizontalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                verticalAlignment = Alignment.Top,
            ) {
                columns.forEach { column ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                        horizontalAlignment = Alignment.Start,
                    ) { column.forEach { index -> cell(index) } }
                }
            }
        } else {
            Column(
                modifier = body,
                verticalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                columns.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(metrics.spacing.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { index -> cell(index) }
                    }
                }
            }
        }
        // Places the footer to the left of the body, offset by one button plus 12 dp and by 60 dp
        // more when columnsFirst. For example, a 44 dp button gives −56 dp or −116 dp.
        Box(
            modifier = Modifier.align(Alignment.BottomStart)
                .offset(x = (-metrics.button - 12.0 - (if (columnsFirst) 60 else 0)).dp)
                .padding(bottom = metrics.padding.dp),
        ) {
            footer()
        }
    }
}

@Composable
private fun RemoteVoiceStatus(state: RemoteVoiceState) {
    val foreground = Color.White
    Column(
        modifier = Modifier
            .widthIn(max = 280.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xDA2C2C2E))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A failure message takes precedence. With no failure, Finishing reads as recognizing and
        // every other phase as listening.
        Text(
            text = when (state.failure) {
                RemoteVoiceFailure.MicrophoneUnavailable -> remoteCopy(
                    en = "Microphone unavailable",
                    zh = "麦克风暂不可用"
                )
                RemoteVoiceFailure.RecognitionUnavailable -> remoteCopy(
                    en = "Recognition unavailable. Try again.",
                    zh = "语音识别暂不可用，请重试"
                )
                RemoteVoiceFailure.NoSpeech -> remoteCopy(
                    en = "No speech detected. Try again.",
                    zh = "没听清，请重试"
                )
                RemoteVoiceFailure.ConnectionLost -> remoteCopy(
                    en = "Disconnected. Text was not entered.",
                    zh = "连接已断开，未输入"
                )
                null -> if (state.phase == RemoteVoicePhase.Finishing) {
                    remoteCopy(
                        en = "Recognizing…",
                        zh = "识别中…"
                    )
                } else {
                    remoteCopy(
                        en = "Listening…",
                        zh = "聆听中…"
                    )
                }
            },
            color = foreground,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The transcript appears only once it has text and is capped at two lines within the 280
        // dp width.
        if (state.transcript.isNotEmpty()) {
            Text(
                text = state.transcript,
                color = foreground.copy(alpha = 0.88f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2
            )
        }
    }
}
