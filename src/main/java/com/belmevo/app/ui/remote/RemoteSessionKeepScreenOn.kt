/*
 * Restores the view's keepScreenOn flag to the value saved before the Compose effect started, once
 * that effect is disposed.
 */
package com.belmevo.app.ui.remote

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class RemoteSessionKeepScreenOn(
    private val view: View,
    private val oldKeepScreenOn: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = oldKeepScreenOn
    }
}
