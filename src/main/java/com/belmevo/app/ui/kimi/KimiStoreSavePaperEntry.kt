/*
 * Saves paper text for the state's device: as current when archive is null, else into that
 * archive's history.
 */
package com.belmevo.app.ui.kimi

internal fun KimiStore.savePaperEntry(
    archive: String?,
    owner: String,
    value: KimiState,
    paper: String,
) {
    if (archive == null) {
        paperDisk.write(owner, value.deviceId, paper)
        return
    }
    paperDisk.writeHistory(owner, value.deviceId, archive, paper)
}
