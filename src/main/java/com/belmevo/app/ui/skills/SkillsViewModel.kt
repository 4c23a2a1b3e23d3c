package com.belmevo.app.ui.skills

import com.belmevo.app.util.L10n

/** Skill groups: id, the skill sources that belong to it, and its display name. */
private val SOURCE_GROUPS = listOf(
    Triple("workspace", listOf("openclaw-workspace"), L10n.skillsGroupWorkspace),
    Triple("built-in", listOf("openclaw-bundled"), L10n.skillsGroupBuiltIn),
    Triple("installed", listOf("openclaw-managed"), L10n.skillsGroupInstalled),
    Triple("extra", listOf("openclaw-extra"), L10n.skillsGroupExtra),
)

/**
 * Groups skills by source in [SOURCE_GROUPS] order, skipping empty groups.
 * Bundled skills always go to the built-in group; skills with an unknown
 * source end up in a trailing "other" group.
 */
fun groupSkills(skills: List<SkillInfo>): List<Pair<String, List<SkillInfo>>> {
    // One empty bucket per group id, filled in place below.
    val buckets = SOURCE_GROUPS.associateBy(
        keySelector = { it.first },
        valueTransform = { mutableListOf<SkillInfo>() },
    )
    val uncategorized = mutableListOf<SkillInfo>()
    for (skill in skills) {
        // Checked before source, so a bundled skill lands in built-in whatever its source.
        if (skill.bundled) {
            buckets.getValue("built-in").add(skill)
            continue
        }
        // If a source were listed in two groups, the first group wins.
        val group = SOURCE_GROUPS.find { skill.source in it.second }
        if (group != null) {
            buckets.getValue(group.first).add(skill)
        } else {
            uncategorized.add(skill)
        }
    }
    // Keeps SOURCE_GROUPS order. For example, one managed skill and one unknown-source skill give
    // the installed group, then other.
    return SOURCE_GROUPS.mapNotNull { (id, _, displayName) ->
        buckets.getValue(id).takeIf { it.isNotEmpty() }
            ?.let { displayName to it }
    } + if (uncategorized.isNotEmpty()) {
        listOf(L10n.skillsGroupOther to uncategorized)
    } else {
        emptyList()
    }
}
