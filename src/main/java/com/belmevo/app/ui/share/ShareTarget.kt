package com.belmevo.app.ui.share

/**
 * One thing the user can share content to: an existing session, a main
 * session, or a brand-new session for a specific engine.
 *
 * Identity is delegated to [ShareToAgentPolicy.targetId].
 */
data class ShareTarget(
    val engine: String,
    /** Null for create-new targets. */
    val sessionKey: String? = null,
    val deviceId: String? = null,
    val title: String = "",
    val deviceName: String? = null,
    val updatedAtMs: Long = 0L,
    val cwd: String? = null,
) {
    /**
     * The id depends only on engine, sessionKey and deviceId. Title, device name, cwd and
     * timestamp can change without changing it, though data-class equality still compares them.
     */
    val id: String
        get() = ShareToAgentPolicy.targetId(engine, sessionKey, deviceId)

    /** True for the create-a-new-session affordance, false for an existing target. */
    val isNewSession: Boolean
        get() = engine != "main" && sessionKey == null
}
