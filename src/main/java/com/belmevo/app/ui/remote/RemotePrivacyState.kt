package com.belmevo.app.ui.remote

data class RemotePrivacyState(
    val settings: RemotePrivacySettings,
    /** Screen posture, see [RemotePrivacyScreen]. */
    val screen: String,
    val coveredDisplays: Int,
    val muted: Boolean,
    /** Optional reason code, see [RemotePrivacyReason]. */
    val reason: String? = null,
    /** Echo of the request ID this state answers. */
    val requestId: Long? = null,
) {
    /** State readback is protocol input; reject malformed numeric facts and
     * oversized diagnostic tokens. */
    fun validate() {
        // All checks form one condition, so any single failure rejects the whole state.
        RemoteWireJson.requireWire(
            coveredDisplays in 0..16 &&
                (reason == null || reason.isNotEmpty() && RemoteWireJson.bytes(reason) <= 64) &&
                // Request IDs stay within the range exactly representable as IEEE-754 doubles.
                (requestId == null || requestId in 0..9_007_199_254_740_991) &&
                RemoteWireJson.bytes(screen) <= 32,
        )
    }
}
