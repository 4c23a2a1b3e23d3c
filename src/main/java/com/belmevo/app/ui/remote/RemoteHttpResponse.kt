package com.belmevo.app.ui.remote

import com.belmevo.app.data.remote.HttpPayloadException
import com.belmevo.app.data.remote.awaitBoundedHttpPayload

import okhttp3.Call

/**
 * Reads the response of this call, bounded to [maximumBytes], and maps payload failures to
 * [RemoteApiException].
 */
suspend fun Call.awaitRemoteHttpPayload(maximumBytes: Long = 4L * 1024L * 1024L): RemoteHttpPayload {
    return try {
        // The default bound is 4 MiB, that is 4,194,304 bytes.
        val payload = awaitBoundedHttpPayload(maximumBytes)
        RemoteHttpPayload(status = payload.status, raw = payload.raw)
    } catch (error: HttpPayloadException) {
        // The payload failure's code becomes httpStatus and only its cause is kept.
        throw RemoteApiException(reason = error.code, cause = error.cause)
    }
}
