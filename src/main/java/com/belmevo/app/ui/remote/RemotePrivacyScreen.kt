package com.belmevo.app.ui.remote

/** Screen posture values reported by the host. */
object RemotePrivacyScreen {
    /**
     * These are the host's strings. validate caps their length but accepts values outside this
     * list.
     */
    const val ON = "on"
    const val OFF = "off"
    const val APPLYING = "applying"
    const val FAILED = "failed"
}
