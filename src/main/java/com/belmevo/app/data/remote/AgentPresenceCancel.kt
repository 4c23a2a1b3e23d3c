/*
 * Cancels the wrapped OkHttp call when invoked, fitting a cancellation-handler signature.
 */
package com.belmevo.app.data.remote

internal class AgentPresenceCancel(private val call: okhttp3.Call) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) = call.cancel()
}
