/*
 * Six posture cases a privacy row can show. Because the interface is sealed, a when over them
 * needs no else branch.
 */
package com.belmevo.app.ui.remote

/** One privacy row's rendered posture. */
sealed interface RemotePrivacyRow {
    data object Active : RemotePrivacyRow

    data object Unlocking : RemotePrivacyRow

    data object Released : RemotePrivacyRow

    data object Failed : RemotePrivacyRow

    data object HostOffline : RemotePrivacyRow

    data object Waiting : RemotePrivacyRow
}
