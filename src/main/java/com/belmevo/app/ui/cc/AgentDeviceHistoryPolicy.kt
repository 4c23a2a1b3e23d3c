package com.belmevo.app.ui.cc

/**
 * Keeps the top-level history source separate from the current composer's device target.
 *
 * An existing session stays pinned to its source device; a new session falls back through the
 * given candidates in order. Refreshing status never changes the user's selection.
 */
internal object AgentDeviceHistoryPolicy {

    /**
     * An existing session routes only to its own source device. An empty or null source gives
     * null.
     */
    fun routeDeviceId(
        sessionSourceDeviceId: String?,
        currentControlDeviceId: String?,
        isNewSession: Boolean,
    ): String? =
        if (isNewSession) {
            // Without recent-session or live-computer candidates, this falls back from the session
            // source to the control device.
            newSessionDeviceId(
                currentSessionSourceDeviceId = sessionSourceDeviceId,
                recentSessionSourceDeviceId = null,
                onlyLiveComputerId = null,
                currentControlDeviceId = currentControlDeviceId,
            )
        } else {
            sessionSourceDeviceId.nonEmpty()
        }

    /**
     * The first candidate that is neither null nor empty wins, in parameter order.
     */
    fun newSessionDeviceId(
        currentSessionSourceDeviceId: String?,
        recentSessionSourceDeviceId: String?,
        onlyLiveComputerId: String?,
        currentControlDeviceId: String?,
    ): String? =
        currentSessionSourceDeviceId.nonEmpty()
            ?: recentSessionSourceDeviceId.nonEmpty()
            ?: onlyLiveComputerId.nonEmpty()
            ?: currentControlDeviceId.nonEmpty()

    fun draftAfterFailedSend(originalDraft: String, currentDraft: String): String =
        AgentSendFailurePolicy.composerAfterFailedSend(currentDraft)

    /** Status refresh keeps the user's selection as is. */
    fun selectionAfterStatusRefresh(
        selectedDeviceId: String?,
        onlineDeviceIds: Set<String>,
    ): String? = selectedDeviceId

    /** Cached sessions stay visible whenever there are any. */
    fun shouldRenderHistory(cachedSessionCount: Int): Boolean = cachedSessionCount > 0

    /**
     * The not-linked empty state shows only once the catalog has loaded, no sessions are cached and
     * no engine is linked on the computer.
     */
    fun showsNotLinkedEmptyState(
        cachedSessionCount: Int,
        catalogLoaded: Boolean,
        engineLinkedOnComputer: Boolean,
    ): Boolean = cachedSessionCount == 0 && catalogLoaded && !engineLinkedOnComputer

    /**
     * Turns an empty string into null so the elvis chains skip it.
     */
    private fun String?.nonEmpty(): String? = this?.ifEmpty { null }
}
