package com.belmevo.app.ui.skills

/** Configuration field declared by a skill package. */
data class FastClawSkillConfigField(
    val required: Boolean,
    val description: String,
    val hint: String? = null,
    val defaultValue: String? = null,
)
