/*
 * Fixed lowercase reason codes the host may send with a privacy state. The tracker compares them
 * as exact, case-sensitive strings.
 */
package com.belmevo.app.ui.remote

/**
 * Host's fixed lowercase reason codes.
 */
object RemotePrivacyReason {
    const val DISPLAY_UNCOVERED = "display_uncovered"
    const val SCREEN_LOCKED = "screen_locked"
    const val RELEASED_LOCALLY = "released_locally"
    const val MUTE_UNAVAILABLE = "mute_unavailable"
    const val CAPTURE_EXCLUSION_UNAVAILABLE = "capture_exclusion_unavailable"
}
