package com.belmevo.app.ui.cursor

/** Pure send rules for the composer. */
object CursorComposerSendPolicy {

  /** While a send is in flight the composer stays open: sending must not close it. */
  fun composerOpenWhileSending(sessionSendable: Boolean): Boolean = sessionSendable

  fun sendEnabled(enabled: Boolean, hasContent: Boolean, sending: Boolean = false): Boolean =
    enabled && hasContent && !sending

  fun sessionSendable(
    composerOpen: Boolean,
    isProvisional: Boolean,
    isContinuation: Boolean,
    hasCapabilityRevision: Boolean,
    canCreateTask: Boolean,
    isDesktop: Boolean,
    targetCanSend: Boolean
  ): Boolean =
    when {
      // A closed composer is never sendable, whatever the other flags say.
      !composerOpen -> false
      // A provisional continuation depends only on a capability revision; other provisional
      // sessions need canCreateTask.
      isProvisional && isContinuation -> hasCapabilityRevision
      isProvisional -> canCreateTask
      else -> isDesktop || targetCanSend
    }
}
