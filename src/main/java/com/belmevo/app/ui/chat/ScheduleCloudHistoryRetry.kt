/*
 * Runs a delayed cloud-history retry, clearing cloudRetryJob once the delay ends and before
 * anything else.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.delay

internal suspend fun scheduleCloudHistoryRetry(
    delayMs: Long,
    vm: ChatViewModel,
    scope: String,
) {
    delay(delayMs)
    vm.cloudRetryJob = null
    // A history scope change during the delay abandons the retry.
    if (scope != vm.historyScope) return
    if (vm.upstreamNeedsSync(scope)) vm.requestUpstreamSync()
    vm.requestCloudHistoryCatchUp()
}
