/*
 * Keys drafts by account, device, source, server, start time, session and engine.
 */
package com.belmevo.app.ui.kimi

data class KimiDraftScope(
    val account: String,
    val device: String,
    val source: String,
    val server: String,
    val startedAt: String,
    val session: String?,
    val engine: ManagedAgentEngine = ManagedAgentEngine.KIMI,
)
