/*
 * Passes enter requests from requestEnter to collectors of enterRequests as bare Unit signals,
 * with nothing replayed to collectors that subscribe later.
 */
package com.belmevo.app.ui.codex

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class CodexEntryBus @Inject constructor() {
    private val _enterRequests =
        MutableSharedFlow<Unit>(
            replay = 0,
            extraBufferCapacity = 1,
        )
    val enterRequests: SharedFlow<Unit> = _enterRequests.asSharedFlow()

    fun requestEnter() {
        // tryEmit never suspends; with one buffer slot, a request made while one is still
        // undelivered is dropped.
        _enterRequests.tryEmit(Unit)
    }
}
