package com.belmevo.app.ui.remote.files

/** A host operation failure carrying its reason and the names that failed. */
class RemoteFileOperationException(
    val reason: RemoteFileFailure,
    val failedNames: List<String> = emptyList(),
) : Exception(reason.raw)
