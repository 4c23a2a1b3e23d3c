/*
 * Groups callbacks: the first three must be supplied, four more default to doing nothing, and the
 * String-taking onOpenService defaults to null.
 */
package com.belmevo.app.ui.onboarding

data class ConnectionMethodActions(
    val onQuanemexAI: () -> Unit,
    val onMyOpenClaw: () -> Unit,
    val onMyHermes: () -> Unit,
    val onClaudeCode: () -> Unit = {},
    val onCodex: () -> Unit = {},
    val onGrok: () -> Unit = {},
    val onCursor: () -> Unit = {},
    val onOpenService: ((String) -> Unit)? = null,
)
