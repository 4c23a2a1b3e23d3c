package com.belmevo.app.ui.skills

/** A FastClaw skill package with its config values and install metadata. */
data class InstalledFastClawSkill(
    val definition: FastClawSkillDefinition,
    val config: Map<String, String>,
    val meta: FastClawSkillMeta,
) {
    val id: String get() = definition.id

    /** Every required config field has a non-blank value. */
    val configComplete: Boolean
        get() = definition.config.all { (key, field) -> !field.required || !config[key].isNullOrBlank() }
}
