package com.belmevo.app.ui.cc

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * SharedFlow bus carrying Cc entry requests.
 *
 * Each request emits a fresh [Unit]; collectors react by entering Cc.
 */
@Singleton
class CcEntryBus @Inject constructor() {

    /**
     * No replay, so a collector that starts later never sees earlier requests. The single buffer
     * slot lets tryEmit succeed without suspending when no one is collecting.
     */
    private val _enterRequests = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1
    )

    val enterRequests: SharedFlow<Unit> = _enterRequests.asSharedFlow()

    /** Fire an entry request. It is dropped if the buffer is already full. */
    fun requestEnter() {
        _enterRequests.tryEmit(Unit)
    }
}
