package com.belmevo.app.ui.chat

/** Outcome of recovering one pending row: deliver it, fail it with a reason, or skip it. */
sealed interface QuanemexSendRecovery {
    /**
     * Skip covers rows that are not pending user rows of the mode, and rows that are owned.
     */
    data object Skip : QuanemexSendRecovery
    data object Deliver : QuanemexSendRecovery
    data class Fail(val reason: QuanemexSendFailure) : QuanemexSendRecovery
}
