/*
 * Per-skill record of source URL, install/update/sync times and an enabled flag.
 */
package com.belmevo.app.ui.skills

data class FastClawSkillMeta(
    val sourceUrl: String,
    val installedAtMs: Long,
    var updatedAtMs: Long,
    var syncedAtMs: Long? = null,
    var enabled: Boolean = true,
)
