/*
 * One tool parameter: its name, type string, required flag and optional description.
 */
package com.belmevo.app.ui.skills

data class FastClawSkillToolParam(
    val name: String,
    val type: String,
    val required: Boolean,
    val description: String? = null,
)
