/*
 * Holds a nullable holder plus flags for still holding and a requested release.
 */
package com.belmevo.app.data.model

data class PresenceResult(
    val holder: DeviceHolder?,
    val stillHolder: Boolean,
    val releaseRequested: Boolean,
)
