package com.belmevo.app.ui.cc

/**
 * An in-flight working turn. Carries the live token count + start time and,
 * once reported, an activity label, verb and tip.
 */
data class CCWorking(
    val tokens: Int,
    val sinceMs: Long,
    val activity: String? = null,
    val officialVerb: String? = null,
    val officialTip: String? = null,
)
