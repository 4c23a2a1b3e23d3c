package com.belmevo.app.ui.skills

/** Loaded FastClaw skill package metadata. */
data class FastClawSkillDefinition(
    val id: String,
    val name: String,
    val description: String,
    val version: String = "",
    val author: String = "",
    val soul: String? = null,
    val tools: List<FastClawSkillTool> = emptyList(),
    val config: Map<String, FastClawSkillConfigField> = emptyMap(),
    /** "built-in" for a bundled gateway skill. */
    val category: String = "",
    val source: String = "",
)
