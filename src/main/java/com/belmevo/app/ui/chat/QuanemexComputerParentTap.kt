package com.belmevo.app.ui.chat

/** Outcome of tapping the parent notch. */
sealed class QuanemexComputerParentTap {
    /** Restore the last harness the user had open. */
    data class RestoreLast(val harness: QuanemexHarness) : QuanemexComputerParentTap()

    /** Dismissal only. */
    object DismissOnly : QuanemexComputerParentTap()
}
