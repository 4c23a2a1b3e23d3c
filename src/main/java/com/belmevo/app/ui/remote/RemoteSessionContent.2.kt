package com.belmevo.app.ui.remote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private fun readPixelSize(state: MutableState<RemotePixelSize>): RemotePixelSize {
    return state.value
}

private fun readViewport(state: MutableState<RemoteViewport>): RemoteViewport {
    return state.value
}

/**
 * The order scale, offsetX, offsetY must match viewportToList. Fewer than three entries or a
 * non-number entry throws. For example, [2.0, 10.0, -5.0] gives scale 2 and offsets 10 and -5.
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

private fun hideKeyboard(
    controller: RemoteSessionController,
    state: MutableState<RemoteKeyboardPresentation>,
) {
    // Unlike updateKeyboard, this always cancels gestures, even when the keyboard was already
    // closed, and never cancels voice input.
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
    // Returning on an unchanged presentation keeps repeated updates from cancelling gestures or
    // voice input again.
    if (presentation == readKeyboardPresentation(state)) {
        return
    }
    // Both transitions must be read before the write below, because the old open flag is lost once
    // the new presentation is stored.
    val cancelGestures = readKeyboardPresentation(state).isOpen && !presentation.isOpen
    val cancelDictation = !readKeyboardPresentation(state).isOpen && presentation.isOpen
    // The new presentation is stored before any cancel call, so those calls already see the
    // updated keyboard state.
    writeKeyboardPresentation(state, presentation)
    if (cancelGestures) {
        controller.cancelGestures()
    }
    if (cancelDictation) {
        coordinator.cancel()
    }
}

internal fun DisposableEffectScope.observeLifecycle(
    lifecycle: Lifecycle,
    keyboardState: MutableState<RemoteKeyboardPresentation>,
    controller: RemoteSessionController,
    dictationCoordinator: RemoteVoiceInputCoordinator,
): DisposableEffectResult {
    // Only ON_STOP is acted on; the keyboard moves to its left-foreground presentation through
    // updateKeyboard, so closing it also cancels gestures.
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
    // Removing the observer on dispose keeps it from outliving the effect or being added twice
    // when the effect restarts.
    return onDispose {
        lifecycle.removeObserver(observer)
    }
}

internal fun onBackPressed(
    panelState: MutableState<RemoteControlPanel?>,
    controller: RemoteSessionController,
    keyboardState: MutableState<RemoteKeyboardPresentation>,
): Unit {
    // Back closes an open control panel first; the keyboard is hidden only when no panel is shown.
    if (readControlPanel(panelState) != null) {
        writeControlPanel(panelState, null)
    } else {
        hideKeyboard(
            controller = controller,
            state = keyboardState,
        )
    }
}

internal fun canBeginDictation(
    isEnabled: () -> Boolean,
    coordinator: RemoteDictationCoordinator,
): Boolean =
    isEnabled() && coordinator.begin()

@Composable
private fun dictationBubbleContent(
    coordinator: RemoteDictationCoordinator,
    onInsert: () -> Unit,
    state: State<RemoteDictationState>,
) {
    RemoteDictationBubble(
        state = readDictationState(state),
        onPrimary = remember(coordinator) { coordinator::onPrimaryAction },
        onReset = remember(coordinator) { coordinator::reset },
        onInsert = remember(onInsert, coordinator) {
            {
                // The insert callback runs before dismiss, while the dictation is still present.
                onInsert()
                coordinator.dismiss()
            }
        },
        onClose = remember(coordinator) { coordinator::cancel },
    )
}

internal fun onPixelSizeChanged(
    state: MutableState<RemotePixelSize>,
    size: IntSize,
): Unit {
    writePixelSize(state, RemotePixelSize(size.width, size.height))
}

internal fun applyViewportTransform(
    viewport: RemoteViewport,
    graphicsLayer: GraphicsLayerScope,
): Unit {
    graphicsLayer.apply {
        // The same scale is used on both axes, so the aspect ratio is kept; the Double values are
        // narrowed to Float.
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

internal fun scrollBy(controller: RemoteSessionController, deltaY: Double): Unit {
    // Only vertical scrolling is sent; the horizontal delta is always zero.
    controller.scroll(0.0, deltaY)
}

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

internal fun onPrivacyClicked(
    controller: RemoteSessionController,
    mediaState: State<RemoteMediaState>,
    sheetState: MutableState<Boolean>,
): Unit {
    // When the pill is Unsupported, no sheet is shown and the privacy screen is toggled directly.
    if (readMediaState(mediaState).privacy.pill == RemotePrivacyPill.Unsupported) {
        controller.togglePrivacyScreen()
    } else {
        writePrivacySheetShown(sheetState, true)
    }
}

internal fun onPrivacyConfirmed(
    controller: RemoteSessionController,
    noticeState: MutableState<RemotePrivacyNotice?>,
    mediaState: State<RemoteMediaState>,
): Unit {
    // The notice is cleared first; the current privacy settings are then sent again with only
    // screenOn set to true.
    writePrivacyNotice(noticeState, null)
    controller.setPrivacy(
        readMediaState(mediaState).privacy.with(
            screenOn = true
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
        // For example, a layer 300 pixels tall moves 300 pixels down.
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
