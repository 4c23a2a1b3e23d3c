package com.belmevo.app.util

import android.view.HapticFeedbackConstants
import android.view.View

/** Short haptic ticks played through a view, so they follow the system's touch-feedback setting. */
object Haptics {
    /** A light tap, for sends and panels that open. */
    fun light(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    /** A selection tick, for picking an option. */
    fun selection(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
