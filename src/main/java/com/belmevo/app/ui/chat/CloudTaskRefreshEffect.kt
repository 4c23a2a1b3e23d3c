/*
 * Suspending effect that refreshes the task store with false, but only in cloud mode.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.nextingtasks.QuanemexTaskStore

internal class CloudTaskRefreshEffect(
    private val isCloudMode: Boolean,
    private val taskStore: QuanemexTaskStore
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Outside cloud mode it returns at once and does not touch the store.
        if (!isCloudMode) return
        taskStore.refresh(false)
    }
}
