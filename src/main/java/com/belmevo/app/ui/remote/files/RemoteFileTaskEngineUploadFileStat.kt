/*
 * Gets the local source's stat and returns a failed Result instead of throwing when stat() fails.
 */
package com.belmevo.app.ui.remote.files

@Suppress("TooGenericExceptionCaught")
internal fun statSource(source: RemoteFileLocalSource): Result<RemoteFileLocalStat> =
    try {
        Result.success(source.stat())
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
