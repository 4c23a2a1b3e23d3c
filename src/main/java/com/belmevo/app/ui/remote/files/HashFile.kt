package com.belmevo.app.ui.remote.files

import java.io.File

/** Hash a send source, capturing any failure in the result. */
internal fun hashFile(file: File): Result<Pair<String, Long>> = runCatching {
    // Any throw from the digest, errors included, becomes a failed Result.
    RemoteFileTransferEngine.digestOf(file)
}
