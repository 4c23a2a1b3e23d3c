/*
 * Three outcomes: synced, pending, or failed carrying a CloudHistoryReadFailure reason.
 */
package com.belmevo.app.ui.chat

sealed interface CloudUpstreamSync {
    data object Synced : CloudUpstreamSync
    data class Failed(val reason: CloudHistoryReadFailure) : CloudUpstreamSync
    data object Pending : CloudUpstreamSync
}
