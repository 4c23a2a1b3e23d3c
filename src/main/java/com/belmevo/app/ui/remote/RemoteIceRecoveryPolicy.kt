/*
 * Allows one ICE restart at a time: onIceFailed returns true once, until onRestartAnswer or reset
 * clears the wait.
 */
package com.belmevo.app.ui.remote

class RemoteIceRecoveryPolicy {
    var awaitingAnswer = false
        private set

    fun onIceFailed(): Boolean {
        if (awaitingAnswer) return false
        awaitingAnswer = true
        return true
    }

    fun onRestartAnswer(): Boolean {
        if (!awaitingAnswer) return false
        awaitingAnswer = false
        return true
    }

    fun reset() { awaitingAnswer = false }
}
