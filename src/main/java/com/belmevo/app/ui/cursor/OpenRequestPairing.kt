package com.belmevo.app.ui.cursor

import com.belmevo.app.ui.cc.AgentOpenRequests

/**
 * Normalize multi-source flow output into one value so the collector reacts to
 * either a new request or a freshly loaded list.
 */
internal fun pairOpenRequest(
    request: AgentOpenRequests.Request?,
    list: List<CursorSession>,
): Pair<AgentOpenRequests.Request?, List<CursorSession>> = request to list
