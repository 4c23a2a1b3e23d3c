/*
 * Unpacks the turn queue as queued then running ids and passes them, with upstream-pending ids, to
 * FastClawTurnFramePolicy.queuedStatus.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.ConnectionState

/** Queued-turn status for cloud sessions; null for any other source. */
internal fun turnQueueStatus(
    turnQueue: Pair<Set<String>, Set<String>>,
    upstreamPending: Set<String>,
    runKey: String,
    connection: ConnectionState,
    source: String,
): String? {
    val (queued, running) = turnQueue
    if (source != "cloud") return null
    // The connection state is reduced to a single connected flag.
    return FastClawTurnFramePolicy.queuedStatus(
        runKey,
        queued,
        upstreamPending,
        connection == ConnectionState.CONNECTED,
        running,
    )
}
