/*
 * Reads the first e2eEnabled value emitted by the preferences flow, suspending until it arrives.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.PreferencesManager

import kotlinx.coroutines.flow.first

internal class InitialE2eEnabledLoader(
    private val preferencesManager: PreferencesManager
) {
    suspend fun load(): Boolean = preferencesManager.e2eEnabled.first()
}
