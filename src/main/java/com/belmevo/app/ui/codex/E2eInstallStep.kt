package com.belmevo.app.ui.codex

/**
 * Starts a new install attempt: registers and prepares the install when one is needed,
 * otherwise marks the install ready with no check or error pending.
 */
internal class E2eInstallStep(private val viewModel: CodexConnectionViewModel) {
    suspend operator fun invoke(needsInstall: Boolean) {
        // Incremented before use, so each call passes prepareE2eInstall a new attempt number.
        val attempt = ++viewModel.e2eInstallAttempt
        if (needsInstall) {
            viewModel.beginE2eInstallRegistration()
            viewModel.prepareE2eInstall(attempt)
        } else {
            // With no install needed, ready is set and checking and error are cleared.
            viewModel._e2eInstallReady.value = true
            viewModel._e2eInstallChecking.value = false
            viewModel._e2eInstallError.value = false
        }
    }
}
