/*
 * Removes an owner's pending entry by id, archiving local inputs first when asked; if that archive
 * write fails, the entry stays.
 */
package com.belmevo.app.ui.kimi

internal fun KimiStore.removeJournalEntry(
    needsArchive: Boolean,
    owner: String,
    archive: String,
    value: KimiState,
    id: String,
): Boolean {
    if (needsArchive && !paperDisk.writeInputs(owner, archive, value.localInputs)) {
        return false
    }
    return pending.remove(owner, engine.wire, id)
}
