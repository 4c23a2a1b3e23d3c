/*
 * Deletes one recording of an owner, first from the vault and then from the local database by id.
 */
package com.belmevo.app.ui.settings

private class DeleteRecordingTask(
    private val model: VoiceHistoryViewModel,
    private val owner: String,
    private val id: String,
) {
    suspend operator fun invoke() {
        model.vault.remove(owner, id)
        model.voiceDao.deleteById(id)
    }
}
