/*
 * Carries one history result for a session: its messages plus optional source, push-read snapshot,
 * error, request id and upstream.
 */
package com.belmevo.app.websocket

import com.belmevo.app.service.PushReadEvidence

data class HistoryResultEvent(
    val sessionKey: String,
    val messages: List<HistoryMessage>,
    val source: String? = null,
    val pushProof: PushReadEvidence.Snapshot? = null,
    val error: String? = null,
    val requestId: String? = null,
    val upstream: String? = null,
)
