/*
 * Completes a push switch by opening the target through the push view model, closing both drawers
 * only when that open succeeds, and then reporting the outcome to the focus hint view model. The
 * drawer animation handles and state holders are only forwarded to closeDrawers.
 */
package com.belmevo.app.ui.navigation

import android.view.View

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.ui.computerfocus.ComputerFocusHintViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun finishPushSwitch(
    pushViewModel: PushNavigationViewModel,
    target: PushSessionPolicy.Target,
    focusHintViewModel: ComputerFocusHintViewModel,
    id: String,
    homeTx: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    homeDrag: MutableState<Float?>,
    homeComposed: MutableState<Boolean>,
    homeJob: MutableState<Job?>,
    homeOpen: MutableState<Boolean>,
    homeMounted: MutableState<Boolean>,
    homeHidden: Float,
    springSpec: SpringSpec<Float>,
    settingsTx: Animatable<Float, AnimationVector1D>,
    settingsDrag: MutableState<Float?>,
    settingsComposed: MutableState<Boolean>,
    settingsJob: MutableState<Job?>,
    settingsOpen: MutableState<Boolean>,
    settingsMounted: MutableState<Boolean>,
    settingsHidden: Float,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    view: View,
    focusOpenFailed: MutableState<Boolean>,
) {
    val success = pushViewModel.open(target)
    if (success) {
        // When the open fails, no drawer state is touched here, and only the focus hint outcome
        // below is reported.
        closeDrawers(
            homeTx, scope, homeDrag, homeComposed, homeJob, homeOpen, homeMounted, homeHidden, springSpec, settingsTx, settingsDrag, settingsComposed, settingsJob, settingsOpen, settingsMounted, settingsHidden, keyboard, focus, view,
        )
    }
    // finishSwitch receives the outcome on both paths, and a false return from it sets
    // focusOpenFailed whether or not the open succeeded.
    if (!focusHintViewModel.finishSwitch(id, success)) {
        focusOpenFailed.value = true
    }
}
