/*
 * Wraps coroutine delay as a function object taking milliseconds.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.delay

internal class DelayOnce : suspend (Long) -> Unit {
    /**
     * Zero or negative millis returns at once; cancellation ends the wait early.
     */
    override suspend fun invoke(millis: Long) = delay(millis)
}
