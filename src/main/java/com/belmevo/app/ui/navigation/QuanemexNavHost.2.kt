package com.belmevo.app.ui.navigation

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.belmevo.app.ui.chat.ChatKeyboardOwner
import com.belmevo.app.ui.chat.hideConversationIme
import com.belmevo.app.util.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

/** Settles both drawers closed and dismisses the chat keyboard. */
fun closeDrawers(
    homeOffset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    homeDrag: MutableState<Float>,
    homeAnimating: MutableState<Boolean>,
    homeAnimJob: MutableState<Job?>,
    homeOpen: MutableState<Boolean>,
    homeVisible: MutableState<Boolean>,
    homeWidth: Float,
    settings: SpringSpec<Float>,
    settingsOffset: Animatable<Float, AnimationVector1D>,
    settingsDrag: MutableState<Float>,
    settingsAnimating: MutableState<Boolean>,
    settingsAnimJob: MutableState<Job?>,
    settingsOpen: MutableState<Boolean>,
    settingsVisible: MutableState<Boolean>,
    settingsWidth: Float,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    view: View,
) {
    // Both drawers settle with the one spring passed as settings, so home and settings close at
    // the same speed.
    settleHome(homeOffset, scope, homeDrag, homeAnimating, homeAnimJob, homeOpen, homeVisible, homeWidth, settleOpen = false, spec = settings)
    settleSettings(settingsOffset, scope, settingsDrag, settingsAnimating, settingsAnimJob, settingsOpen, settingsVisible, settingsWidth, settleOpen = false, spec = settings)
    // The keyboard is dismissed after the settle calls are issued, so it also closes when the
    // drawers were already shut.
    dismissChatKeyboard(controller, focusManager, view)
}

/**
 * Three independent routes: the controller may be null, so clearing focus and the view-level hide
 * still run without it.
 */
fun dismissChatKeyboard(
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    view: View,
) {
    controller?.hide()
    focusManager.clearFocus()
    view.hideConversationIme()
}

private fun openHome(
    view: View,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    homeOpen: MutableState<Boolean>,
    settingsOffset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    settingsDrag: MutableState<Float>,
    settingsAnimating: MutableState<Boolean>,
    settingsAnimJob: MutableState<Job?>,
    settingsOpen: MutableState<Boolean>,
    settingsVisible: MutableState<Boolean>,
    settingsWidth: Float,
    settings: SpringSpec<Float>,
    homeOffset: Animatable<Float, AnimationVector1D>,
    homeDrag: MutableState<Float>,
    homeAnimating: MutableState<Boolean>,
    homeAnimJob: MutableState<Job?>,
    homeVisible: MutableState<Boolean>,
    homeWidth: Float,
) {
    ChatKeyboardOwner.shared.setDrawerOpen(true)
    // The haptic check below reads homeOpen before settleHome runs, so it sees the state from
    // before this call.
    dismissChatKeyboard(controller, focusManager, view)
    // Only give haptic feedback when the drawer was not already open.
    if (!homeOpen.value) Haptics.light(view)
    // Settings is settled closed before home is settled open, so one call leaves only the home
    // drawer targeted open.
    settleSettings(settingsOffset, scope, settingsDrag, settingsAnimating, settingsAnimJob, settingsOpen, settingsVisible, settingsWidth, settleOpen = false, spec = settings)
    settleHome(homeOffset, scope, homeDrag, homeAnimating, homeAnimJob, homeOpen, homeVisible, homeWidth, settleOpen = true, spec = settings)
}

private fun openSettings(
    view: View,
    controller: SoftwareKeyboardController?,
    focusManager: FocusManager,
    settingsOpen: MutableState<Boolean>,
    homeOffset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    homeDrag: MutableState<Float>,
    homeAnimating: MutableState<Boolean>,
    homeAnimJob: MutableState<Job?>,
    homeOpen: MutableState<Boolean>,
    homeVisible: MutableState<Boolean>,
    homeWidth: Float,
    settings: SpringSpec<Float>,
    settingsOffset: Animatable<Float, AnimationVector1D>,
    settingsDrag: MutableState<Float>,
    settingsAnimating: MutableState<Boolean>,
    settingsAnimJob: MutableState<Job?>,
    settingsVisible: MutableState<Boolean>,
    settingsWidth: Float,
) {
    ChatKeyboardOwner.shared.setDrawerOpen(true)
    dismissChatKeyboard(controller, focusManager, view)
    // Only give haptic feedback when the drawer was not already open.
    if (!settingsOpen.value) Haptics.light(view)
    // Home is settled closed before settings is settled open, so one call leaves only the settings
    // drawer targeted open.
    settleHome(homeOffset, scope, homeDrag, homeAnimating, homeAnimJob, homeOpen, homeVisible, homeWidth, settleOpen = false, spec = settings)
    settleSettings(settingsOffset, scope, settingsDrag, settingsAnimating, settingsAnimJob, settingsOpen, settingsVisible, settingsWidth, settleOpen = true, spec = settings)
}

@Composable
fun ErrorTitle(result: JSONObject) {
    // optString gives an empty string for a missing title, so the title row then shows no text.
    Text(result.optString("title"))
}

@Composable
fun ErrorBody(result: JSONObject) {
    // A blank or literal "null" detail falls back to the body text.
    val detail = result.optString("detail").takeUnless { it.isBlank() || it == "null" }
    // The body also falls back to an empty string when missing, and vertical scroll keeps long
    // error text readable.
    Text(detail ?: result.optString("body"), modifier = Modifier.verticalScroll(rememberScrollState()))
}

@Composable
fun DismissButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("OK") }
}
