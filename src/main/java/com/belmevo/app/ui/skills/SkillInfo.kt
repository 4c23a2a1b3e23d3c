package com.belmevo.app.ui.skills

/** One skill of the agent gateway, as the Cloud tab lists it. */
data class SkillInfo(
    val skillKey: String,
    val name: String,
    val description: String = "",
    val source: String = "",
    val bundled: Boolean = false,
    val enabled: Boolean = true,
    val eligible: Boolean = true,
    val always: Boolean = false,
    val disabled: Boolean = false,
)
