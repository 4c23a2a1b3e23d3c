package com.belmevo.app.util

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * App-wide announcements that an agent screen adopted a real session id (a new session got its id
 * from the computer). delivered tells whether the message that created it was delivered.
 */
object AgentSessionAdoptedEvents {
    data class Event(
        val engine: String,
        val sessionId: String,
        val delivered: Boolean,
        val requireVisibleSession: Boolean,
    )

    private val _events = MutableSharedFlow<Event>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<Event> = _events.asSharedFlow()

    /** Never suspends; collectors that are not running miss the event. */
    fun emit(
        engine: String,
        sessionId: String,
        delivered: Boolean = false,
        requireVisibleSession: Boolean = false,
    ) {
        _events.tryEmit(Event(engine, sessionId, delivered, requireVisibleSession))
    }
}
