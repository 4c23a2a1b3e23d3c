/*
 * Paints the retry card once delivery is proven unsent or three 20-second windows, 60 seconds in
 * all, have passed since start.
 */
package com.belmevo.app.ui.codex

internal object CodexDeliveryConfirmPolicy {
    const val WINDOW_COUNT = 3
    const val WINDOW_MS = 20_000L
    const val BUDGET_MS = WINDOW_COUNT * WINDOW_MS

    fun shouldPaintRetryCard(
        startedAtMs: Long,
        nowMs: Long = System.currentTimeMillis(),
        provenUnsent: Boolean,
    ): Boolean = provenUnsent || nowMs - startedAtMs >= BUDGET_MS
}
