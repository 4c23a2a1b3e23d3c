/*
 * Phases of a privacy release. Only Unlocking carries data, its start time; the other four cases
 * are singletons with no state.
 */
package com.belmevo.app.ui.remote

/** Release state. */
sealed interface RemotePrivacyRelease {
    data object Waiting : RemotePrivacyRelease

    /** Unlock started at [startedAt]. */
    data class Unlocking(val startedAt: Long) : RemotePrivacyRelease

    data object Released : RemotePrivacyRelease

    data object Failed : RemotePrivacyRelease

    data object HostOffline : RemotePrivacyRelease
}
