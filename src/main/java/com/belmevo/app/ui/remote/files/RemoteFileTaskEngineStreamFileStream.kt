/*
 * Opens the local source's stream and returns any Throwable thrown by open() as a failed Result
 * instead of letting it propagate.
 */
package com.belmevo.app.ui.remote.files

import java.io.InputStream

@Suppress("TooGenericExceptionCaught")
internal fun openStream(source: RemoteFileLocalSource): Result<InputStream> =
    try {
        Result.success(source.open())
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
