/*
 * Locate progress, where jumpToTop, jumpToTarget and loadOlder are requests for the UI to carry
 * out.
 */
package com.belmevo.app.ui.cc

data class AgentTranscriptLocateState(
    val targetId: String? = null,
    val awaitingLoad: Boolean = false,
    val jumpToTop: Boolean = false,
    val jumpToTarget: Boolean = false,
    val loadOlder: Boolean = false,
)
