package com.belmevo.app.ui.settings

// Helper: prepare E2E bridge upgrade
internal fun SettingsViewModel.prepareE2eBridgeUpgradeAction() {
    // Delegates to SettingsViewModel; this helper adds no checks of its own.
    prepareE2eBridgeUpgrade()
}
