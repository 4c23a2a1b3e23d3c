/*
 * Holds availability and online flags plus an optional last-seen time string.
 */
package com.belmevo.app.data.model

data class LoginDeviceCapability(
    val available: Boolean,
    val online: Boolean,
    val lastSeenAt: String?,
)
