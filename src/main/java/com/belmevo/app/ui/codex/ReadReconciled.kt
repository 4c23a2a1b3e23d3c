/*
 * Yields once so other coroutines run first, then reconciles, discarding any failure.
 */
package com.belmevo.app.ui.codex

import kotlinx.coroutines.yield

internal suspend fun CodexSessionViewModel.readReconciled() {
    yield()
    runCatching { reconcile() }
}
