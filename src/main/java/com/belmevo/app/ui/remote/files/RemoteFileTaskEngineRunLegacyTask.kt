/*
 * Stages the local source, capturing anything thrown as a failed Result.
 */
package com.belmevo.app.ui.remote.files

internal fun RemoteFileTaskEngine.runLegacyTask(
    source: RemoteFileLocalSource,
): Result<RemoteFileTransferSource?> = runCatching {
    source.stage()
}
