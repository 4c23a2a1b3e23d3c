/*
 * Passes all recent DAO recordings to the vault for quarantine, then runs its legacy recovery for
 * the owner.
 */
package com.belmevo.app.ui.settings

import kotlinx.coroutines.flow.first

internal suspend fun recoverLegacy(
    model: VoiceHistoryViewModel,
    owner: String,
) {
    model.vault.quarantineLegacy(
        model.voiceDao.getAllRecent(Int.MAX_VALUE).first())
    model.vault.recoverLegacy(owner)
}
