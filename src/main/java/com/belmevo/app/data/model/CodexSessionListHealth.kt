/*
 * Holds a source label, an observation time, and an optional last-official time and age.
 */
package com.belmevo.app.data.model

data class CodexSessionListHealth(
    val source: String,
    val observedAt: Long,
    val lastOfficialAt: Long?,
    val ageMs: Long?,
)
