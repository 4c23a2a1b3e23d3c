package com.belmevo.app.ui.codex

fun e2eInstallerReadyBeforeRegistration(e2eEnabled: Boolean): Boolean = !e2eEnabled

/**
 * Applies only with E2E on and no newer attempt started.
 */
fun shouldApplyE2eRegistrationResult(
    currentAttempt: Long,
    completedAttempt: Long,
    e2eEnabled: Boolean
): Boolean = e2eEnabled && currentAttempt == completedAttempt

/** The sidebar's order of a session catalog: the same newest-first order Claude Code lists by. */
internal fun List<com.belmevo.app.data.model.CCSession>.codexSessionListForDisplay() =
    sortedWith(com.belmevo.app.ui.cc.UpdatedAtDescendingForRefresh())
