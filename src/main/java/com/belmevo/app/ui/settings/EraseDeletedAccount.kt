package com.belmevo.app.ui.settings

/** Device-local erase of the deleted account's voice data. */
internal suspend fun SettingsViewModel.eraseDeletedAccount(userId: String) {
    // Erases only data on this device for the given userId.
    voiceVault.eraseAccount(userId)
}
