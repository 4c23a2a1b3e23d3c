/*
 * Derives one availability state for the remote file sheet from the link and from whether the
 * channel is attached and its features negotiated.
 */
package com.belmevo.app.ui.remote.files

sealed interface RemoteFileAvailability {
    data object Ready : RemoteFileAvailability
    data object Opening : RemoteFileAvailability
    data object UnsupportedHost : RemoteFileAvailability
    data object NotConnected : RemoteFileAvailability
    data object FeaturesUnavailable : RemoteFileAvailability
    data object ChannelLost : RemoteFileAvailability

    companion object {
        fun resolve(link: RemoteFileSheetLink, attached: Boolean, negotiated: Boolean): RemoteFileAvailability =
            when {
                !link.connected -> NotConnected
                // This is checked before host support, so an attached, negotiated channel gives
                // Ready even when hostSupportsFiles is false.
                attached && negotiated -> Ready
                link.hostSupportsFiles == false -> UnsupportedHost
                !attached && link.channelLost -> ChannelLost
                link.featuresUnavailable -> FeaturesUnavailable
                else -> Opening
            }
    }
}
