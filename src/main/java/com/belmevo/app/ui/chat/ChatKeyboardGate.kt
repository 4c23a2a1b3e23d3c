/*
 * Coordinates the soft keyboard between chat overlays and the conversation input through the
 * shared ChatKeyboardOwner. Overlays report open or closed under a key, and the conversation
 * modifier collects the shared occupied state. When that state turns true, the modifier hides the
 * keyboard, clears focus and blocks focus. A separate modifier hides the keyboard after a short
 * single-pointer tap.
 */
package com.belmevo.app.ui.chat

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.delay

@Composable
fun OccupyChatKeyboardOverlay(key: String, open: Boolean) {
    LaunchedEffect(key, open) {
        if (open) {
            ChatKeyboardOwner.shared.setOverlayOpen(true, key)
        } else {
            // Closing is reported 120 ms late. If open turns true again within that window, the
            // effect restarts and cancels this delay, so the close report is skipped.
            delay(120)
            ChatKeyboardOwner.shared.setOverlayOpen(false, key)
        }
    }
    DisposableEffect(key) {
        // When the overlay leaves composition or its key changes, the old key is reported closed
        // at once, without the delay.
        onDispose { ChatKeyboardOwner.shared.setOverlayOpen(false, key) }
    }
}

@Composable
fun Modifier.conversationKeyboardAware(): Modifier {
    val occupied by ChatKeyboardOwner.shared.occupied.collectAsState()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val view = LocalView.current

    // This runs on every change of occupied, but only the change to true acts. It hides the
    // keyboard three ways: through the controller, by clearing focus, and through the input method
    // manager for the view's window.
    LaunchedEffect(occupied) {
        if (occupied) {
            keyboardController?.hide()
            focusManager.clearFocus()
            hideConversationIme(view)
        }
    }

    return focusProperties {
        // The conversation input cannot take focus while an overlay owns the keyboard.
        canFocus = !occupied
    }
}

@Composable
fun Modifier.dismissKeyboardOnTap(): Modifier {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    return pointerInput(focusManager, keyboardController) {
        awaitEachGesture {
            // Reading the Final pass without requiring an unconsumed down still sees touches that
            // child elements such as buttons consumed.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            // A tap is a single pointer released within touch slop before the long-press timeout.
            val tapped = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                var result: Boolean? = null
                while (result == null) {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    val change = event.changes.firstOrNull { it.id == down.id }
                    // A lost pointer or a second finger ends the gesture as not a tap.
                    result = if (change == null || event.changes.size > 1) {
                        false
                    } else if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                        false
                    } else if (!change.pressed) {
                        true
                    } else {
                        // Null keeps the loop waiting while the finger stays down within slop.
                        null
                    }
                }
                // If the long-press timeout expires first, the block yields null and the elvis
                // turns it into false, so a long press does not dismiss the keyboard.
                result
            } ?: false

            if (tapped) {
                keyboardController?.hide()
                focusManager.clearFocus()
            }
        }
    }
}

/** Hides the soft keyboard opened for [view]'s window. */
fun hideConversationIme(view: View) {
    view.context.getSystemService(InputMethodManager::class.java)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}
