/*
 * Finds the row for the session a resolved context names, but only when the resolved context
 * matches the target.
 */
package com.belmevo.app.ui.remote

object RemoteAgentCurrentSession {
    fun match(target: RemoteAgentContext, resolved: RemoteAgentContext?, rows: List<RemoteAgentRow>): RemoteAgentRow? {
        // There is no row when sessionId is null or when candidateEngines is set.
        if (resolved?.sessionId == null || resolved.candidateEngines != null) return null
        if (target.engine != resolved.engine || target.sourceDeviceId != resolved.sourceDeviceId ||
            target.displayId != resolved.displayId || target.surfaceId != resolved.surfaceId) return null
        // Zero matches or duplicate matches on id and device both give null.
        return rows.filter { it.id == resolved.sessionId && it.sourceDeviceId == resolved.sourceDeviceId }.singleOrNull()
    }
}
