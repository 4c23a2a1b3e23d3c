package com.belmevo.app.ui.computer

import kotlin.jvm.internal.Ref

internal class ComputerPaperManualRetry(
    private val manualRetry: Ref.BooleanRef,
    private val viewModel: ComputerViewModel,
) {
    suspend fun run() {
        // The manual flag applies to a single observation only.
        val wasManual = manualRetry.element
        // Cleared before the suspending call, so a retry requested meanwhile is kept for the next
        // run.
        manualRetry.element = false
        viewModel.observeCurrentPaper(wasManual)
    }
}
