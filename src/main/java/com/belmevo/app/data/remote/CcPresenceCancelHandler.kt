/*
 * Cancels the OkHttp call when invoked, whatever the cancellation cause.
 */
package com.belmevo.app.data.remote

import okhttp3.Call

private class CcPresenceCancelHandler(
    private val call: Call
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        call.cancel()
    }
}
