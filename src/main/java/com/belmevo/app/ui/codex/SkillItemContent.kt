/*
 * Renders the skill at a given index as a SkillCard whose click opens that skill's detail through
 * detailItem.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.ui.cc.SkillCard
import com.belmevo.app.ui.cc.CommandCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belmevo.app.data.model.CCSkill

internal class SkillItemContent(
    private val items: List<CCSkill>,
    private val detailItem: MutableState<CodexSkillDetailItem?>,
) {
    @Composable
    fun SkillItem(index: Int) {
        // index must lie within items, or this lookup throws.
        val skill = items[index]
        // Keyed on the skill, so recompositions showing the same skill keep one opener instance.
        val onClick = remember(skill) { SkillDetailOpener(skill, detailItem) }
        SkillCard(
            skill = skill,
            onClick = onClick,
        )
    }
}
