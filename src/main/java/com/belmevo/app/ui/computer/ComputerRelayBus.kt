/*
 * Broadcasts session events live only, so subscribers miss anything emitted before they start
 * collecting.
 */
package com.belmevo.app.ui.computer

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 计算机会话事件总线。replay=0：只转发实时事件。
 */
object ComputerRelayBus {
    private val _events = MutableSharedFlow<ComputerRelayEvent>(replay = 0, extraBufferCapacity = 64)
    val events: SharedFlow<ComputerRelayEvent> = _events.asSharedFlow()

    fun emit(event: ComputerRelayEvent) {
        // Never suspends: once a slow collector leaves 64 events waiting, further events are
        // dropped.
        _events.tryEmit(event)
    }
}
