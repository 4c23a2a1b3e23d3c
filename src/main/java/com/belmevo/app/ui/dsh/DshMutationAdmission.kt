package com.belmevo.app.ui.dsh

import java.util.concurrent.atomic.AtomicBoolean

internal class DshMutationAdmission(val operationId: String) {
    private val handedOff = AtomicBoolean(false)

    /**
     * Once set, this flag never resets, so later failures report "unconfirmed" unless definitively
     * rejected.
     */
    fun handoff() {
        handedOff.set(true)
    }

    // Once handed off, a failure that was not definitively rejected may still have been applied.
    fun failureState(definitivelyRejected: Boolean): String =
        if (definitivelyRejected || !handedOff.get()) "rejected" else "unconfirmed"
}
