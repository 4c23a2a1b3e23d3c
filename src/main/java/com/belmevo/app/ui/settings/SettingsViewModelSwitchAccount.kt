/*
 * Lets settings code ask the connection gate to refresh itself.
 */
package com.belmevo.app.ui.settings

internal suspend fun SettingsViewModel.refreshConnectionGate() {
    connectionGate.refresh()
}
