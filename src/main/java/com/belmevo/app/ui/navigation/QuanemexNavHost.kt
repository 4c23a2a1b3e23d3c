package com.belmevo.app.ui.navigation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

// Keeps the resumed flag in sync with the owner's lifecycle while the effect is active.
internal fun DisposableEffectScope.lifecycleEffect(
    owner: LifecycleOwner,
    resumed: MutableState<Boolean>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) resumed.value = true
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) resumed.value = false
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it writing to resumed after the effect leaves.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

// A drag in progress takes precedence over the animated offset.
private fun homeOffset(
    homeTx: Animatable<Float, AnimationVector1D>,
    homeDragOffset: MutableState<Float?>,
): Float = homeDragOffset.value ?: homeTx.value

private fun settingsOffset(
    settingsTx: Animatable<Float, AnimationVector1D>,
    settingsDragOffset: MutableState<Float?>,
): Float = settingsDragOffset.value ?: settingsTx.value

// True once home is open and resting at its final position.
internal fun homeSettled(
    homeTx: Animatable<Float, AnimationVector1D>,
    homeOpen: MutableState<Boolean>,
    homeDragOffset: MutableState<Float?>,
): Boolean =
    homeOpen.value && homeDragOffset.value == null && !homeTx.isRunning && abs(homeTx.value) < 1f

// True once settings is open and resting at its final position.
internal fun settingsSettled(
    settingsTx: Animatable<Float, AnimationVector1D>,
    settingsOpen: MutableState<Boolean>,
    settingsDragOffset: MutableState<Float?>,
): Boolean =
    settingsOpen.value && settingsDragOffset.value == null && !settingsTx.isRunning && abs(settingsTx.value) < 1f

// Waits two frames so freshly mounted content has been measured and laid out.
private suspend fun awaitFirstLayout() {
    withFrameNanos { }
    withFrameNanos { }
}

internal fun settleHome(
    homeTx: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    homeDragOffset: MutableState<Float?>,
    homeEntered: MutableState<Boolean>,
    homeAnimJob: MutableState<Job?>,
    homeOpen: MutableState<Boolean>,
    homeMounted: MutableState<Boolean>,
    homeHidden: Float,
    springSpec: SpringSpec<Float>,
    open: Boolean,
) {
    // Read before the old job is cancelled, so the spring starts where the finger or the
    // interrupted animation left off. For example, a release at 120 snaps to 120 and then springs
    // to 0 or homeHidden.
    val from = homeDragOffset.value ?: homeTx.value
    // Must be computed before homeEntered is set below, so the layout wait runs only on the first
    // open.
    val runEntryLayout = open && !homeEntered.value
    homeAnimJob.value?.cancel()
    homeOpen.value = open
    if (open) {
        homeMounted.value = true
        homeEntered.value = true
    }
    homeAnimJob.value = scope.launch {
        // Snap first, then clear the drag offset, so homeOffset never falls back to a stale homeTx
        // value for a frame.
        homeTx.snapTo(from)
        homeDragOffset.value = null
        // The layout wait lets newly mounted content be measured before it starts moving.
        if (runEntryLayout) awaitFirstLayout()
        homeTx.animateTo(if (open) 0f else homeHidden, springSpec)
        // Unmount only after the close finishes. A newer settle cancels this job inside animateTo,
        // so this line is skipped and home stays mounted.
        if (!open) homeMounted.value = false
    }
}

/**
 * Same sequence as settleHome, applied to the settings panel.
 */
internal fun settleSettings(
    settingsTx: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    settingsDragOffset: MutableState<Float?>,
    settingsEntered: MutableState<Boolean>,
    settingsAnimJob: MutableState<Job?>,
    settingsOpen: MutableState<Boolean>,
    settingsMounted: MutableState<Boolean>,
    settingsHidden: Float,
    springSpec: SpringSpec<Float>,
    open: Boolean,
) {
    val from = settingsDragOffset.value ?: settingsTx.value
    val runEntryLayout = open && !settingsEntered.value
    settingsAnimJob.value?.cancel()
    settingsOpen.value = open
    if (open) {
        settingsMounted.value = true
        settingsEntered.value = true
    }
    settingsAnimJob.value = scope.launch {
        settingsTx.snapTo(from)
        settingsDragOffset.value = null
        if (runEntryLayout) awaitFirstLayout()
        settingsTx.animateTo(if (open) 0f else settingsHidden, springSpec)
        if (!open) settingsMounted.value = false
    }
}
