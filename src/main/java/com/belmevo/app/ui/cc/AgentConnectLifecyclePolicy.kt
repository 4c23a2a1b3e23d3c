package com.belmevo.app.ui.cc

/**
 * Decides which connection surface the Agent page shows and how a cloud answer is reported.
 */
internal object AgentConnectLifecyclePolicy {

    /** Without cache, binding or a live engine, the page waits for the first load before choosing. */
    fun surface(
        firstLoadDone: Boolean,
        probeReachedServer: Boolean,
        engineOnline: Boolean,
        everBound: Boolean,
        cachedSessionCount: Int,
    ): AgentConnectSurface {
        // Any sign of earlier use shows content right away, even before the first load finishes.
        if (cachedSessionCount > 0 || everBound || engineOnline) return AgentConnectSurface.CONTENT
        if (!firstLoadDone) return AgentConnectSurface.LOADING
        return if (probeReachedServer) {
            AgentConnectSurface.INSTALL
        } else {
            AgentConnectSurface.UNREACHABLE
        }
    }

    /**
     * Only messages starting like "HTTP 404:" count as an answer from the server.
     */
    fun httpAnswered(message: String?): Boolean =
        message != null && Regex("""^HTTP \d{3}:""").containsMatchIn(message)

    /**
     * Only the case where both flags are false reports bridgeOffline.
     */
    fun resultAfterCloudAnswer(online: Boolean, ready: Boolean): String =
        if (!online && !ready) "bridgeOffline" else "online"

    fun everBound(persisted: Boolean, sawOnline: Boolean, sessionCount: Int): Boolean =
        persisted || sawOnline || sessionCount > 0

    /**
     * Null means no cloud answer has been recorded yet.
     */
    fun probeReachedServer(lastCloudOnline: Boolean?): Boolean = lastCloudOnline != null

}
