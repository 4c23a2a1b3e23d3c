package com.belmevo.app.ui.chat

import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class CloudHistoryCatchUpCleanup(
    private val model: ChatViewModel,
    private val job: Job,
    private val scope: String,
    private val cause: Throwable?,
    private val followUp: Ref.BooleanRef,
) {
    /** Clears the finished catch-up job and starts a follow-up pass when one was requested for the same scope. */
    fun finish() {
        // A newer catch-up job may have replaced this one. In that case its state is left alone.
        if (model.cloudCatchUpJob != job) return
        model.cloudCatchUpJob = null
        if (model.firstPaperRetrying.value == scope) model.firstPaperRetrying.value = null

        // The follow-up pass runs only after a normal finish and only while the scope is still the
        // current history and catch-up scope.
        if (cause == null && followUp.element &&
            scope == model.historyScope && model.cloudCatchUpScope == scope) {
            model.requestCloudHistoryCatchUp()
        }
    }
}
