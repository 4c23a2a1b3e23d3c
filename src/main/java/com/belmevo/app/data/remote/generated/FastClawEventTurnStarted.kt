/*
 * Marks a started turn and carries nothing beyond its kind tag.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventTurnStarted(
    val kind: String,
)
