/*
 * Failed remote request error with an optional status, a required reason and a fixed message.
 */
package com.belmevo.app.ui.remote

class RemoteApiException(
    val status: Int? = null,
    val reason: String,
    cause: Throwable? = null
) : Exception("remote_request_failed", cause)
