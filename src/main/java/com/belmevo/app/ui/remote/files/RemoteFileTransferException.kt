package com.belmevo.app.ui.remote.files

/** Thrown when a file transfer fails, carrying the [RemoteFileFailure] reason. */
class RemoteFileTransferException(val reason: RemoteFileFailure, cause: Throwable? = null) : Exception(reason.raw, cause)
