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
