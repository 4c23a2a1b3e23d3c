/*
 * Stores a skill id with its enabled flag and mode string.
 */
package com.belmevo.app.data.model

data class SkillPreference(
    val skillId: String,
    val enabled: Boolean,
    val mode: String,
)
