package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    val clusterFunction = remember(controller) { controller::disconnect }
    // With no keys, this captures the controlPanel state from the first composition.
    val onInteractionToggle = remember { { togglePanelMode(controlPanel) } }
    val onKeyboardToggle = remember(controller, voiceCoordinator) {
        {
            toggleKeyboardFromUser(controlPanel, keyboard, controller, voiceCoordinator)
        }
    }
    val onDisplayToggle = remember { { toggleDisplayPanel(controlPanel) } }
    val onKeyboardShow = remember(keyboardSuppressed) {
        {
            closePanelAndShowKeyboard(controlPanel, keyboardSuppressed)
        }
    }
    RemoteControlCluster(
        metrics = metrics,
        keyboardDocked = keyboardDocked,
        currentInteractionMode = currentInteractionMode,
        currentControlPanel = currentControlPanel,
        voiceInputEnabled = voiceInputEnabled,
        currentMediaState = currentMediaState,
        currentVoiceState = currentVoiceState,
        voiceCoordinator = voiceCoordinator,
        keyboardVisible = keyboardVisible,
        onInteractionToggle = onInteractionToggle,
        onKeyboardToggle = onKeyboardToggle,
        onDisplayToggle = onDisplayToggle,
        onKeyboardShow = onKeyboardShow,
        onClusterAction = clusterFunction,
        onBack = onBack,
        chromeOverlay = {
            remoteChromeContent(
                chromeOverlay = chromeOverlay,
                metrics = metrics,
                controller = controller,
                controlPanel = controlPanel,
                voiceState = voiceState,
                keyboard = keyboard,
            )
        },
        panelOverlay = {
            remoteControlPanelContent(
                controlPanel = controlPanel,
                controller = controller,
                interactionMode = interactionMode,
                mediaState = mediaState,
            )
        },
    )
}

internal fun togglePanelMode(state: MutableState<RemoteControlPanel?>) {
    // Tapping Mode again closes it. If another panel is open, Mode replaces it.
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
    // The panel is closed before the keyboard changes, so a picker and the keyboard are never open
    // together. The next presentation is derived from the current one.
    setPanel(controlPanel, null)
    updateKeyboard(
        controller = controller,
        coordinator = voiceCoordinator,
        state = keyboard,
        presentation = keyboardOf(keyboard).toggleFromUser(),
    )
}

internal fun toggleDisplayPanel(state: MutableState<RemoteControlPanel?>) {
    // Same toggle rule as the Mode panel: Display closes if it is already open and otherwise
    // replaces any open panel.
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
    // The panel is cleared first, so showing the keyboard never leaves a picker open underneath
    // it.
    setPanel(controlPanel, null)
    setKeyboardVisible(keyboardVisible, true)
}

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
    // The chrome overlay shows only when no picker panel is open and voice input is idle, so it
    // never draws over either.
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

@Composable
internal fun remoteControlPanelContent(
    controlPanel: MutableState<RemoteControlPanel?>,
    controller: RemoteSessionController,
    interactionMode: State<RemoteInteractionMode>,
    mediaState: State<RemoteMediaState>,
) {
    // Nothing is composed while no panel is open. The remembered callbacks below live only while a
    // panel is shown and are rebuilt when one opens again.
    controlPanel.value?.let { panel ->
        val currentInteractionMode = interactionModeOf(interactionMode)
        val currentMediaState = mediaStateOf(mediaState)
        // Keyed only on controller, so this lambda keeps the controlPanel state from the first
        // composition with that controller. Running the action before closing the panel means the
        // choice is sent even though the picker then leaves composition.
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
            interactionMode = currentInteractionMode,
            mediaState = currentMediaState,
            onInteractionMode = onController,
            onDisplay = onDisplay,
            onSystem = onSystem,
        )
    }
}

internal fun updateContentHeight(
    keyboardVisible: Boolean,
    state: MutableIntState,
    size: IntSize,
) {
    // The height is recorded only while the keyboard is visible. Once it hides, the last height
    // seen with the keyboard up is kept rather than reset.
    if (keyboardVisible) {
        setContentHeight(state, size.height)
    }
}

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
private fun remoteSystemAction(
    controller: RemoteSessionController,
    missionControl: Boolean,
) {
    if (missionControl) {
        // Mission control sends two key presses, in this order; the other choice sends one. The
        // codes and modifier masks go to the host as they stand.
        controller.pressKey(99, 32)
        controller.pressKey(126, 2)
    } else {
        controller.pressKey(103, 32)
    }
}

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
