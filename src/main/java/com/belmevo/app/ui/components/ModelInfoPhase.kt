/*
 * String constants naming the refresh phases of model information.
 */
package com.belmevo.app.ui.components

object ModelInfoPhase {
    const val FRESH = "fresh"
    const val REFRESHING = "refreshing"
    const val STALE = "stale"
    const val IDLE = "idle"
}
