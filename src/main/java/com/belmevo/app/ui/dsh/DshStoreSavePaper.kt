package com.belmevo.app.ui.dsh

import org.json.JSONObject

/** Writes the paper to disk, or into the archive's history when an archive is given. */
internal suspend fun DshStore.savePaper(
    archive: String?,
    owner: String,
    value: DshState,
    paper: JSONObject
) {
    // Both paths are keyed by owner and the state's deviceId, and only history adds the archive.
    if (archive == null) disk.write(owner, value.deviceId, paper.toString())
    else disk.writeHistory(owner, value.deviceId, archive, paper.toString())
}
