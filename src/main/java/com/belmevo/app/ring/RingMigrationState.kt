/*
 * Immutable snapshot of a migration's phase, which starts as "idle", with an optional code,
 * endpoint and hardware.
 */
package com.belmevo.app.ring

data class RingMigrationState(
    val phase: String = "idle",
    val code: String? = null,
    val endpoint: Int? = null,
    val hardware: String? = null,
)
