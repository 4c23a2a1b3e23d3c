package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belmevo.app.data.model.CCSkill

/**
 * Item content for the skills list: a card that opens the skill's detail when tapped.
 */
internal class SkillItemContent(
    private val items: List<Any?>,
    private val detailItem: MutableState<CCSkillDetailItem?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // items must hold only CCSkill here; any other item throws on this cast.
        val skill = items[i] as CCSkill
        // A missing description or source becomes an empty string; false marks a skill, where
        // commands pass true.
        SkillCard(skill = skill, onShowDetail = {
            detailItem.value = CCSkillDetailItem(skill.name, skill.description ?: "", skill.source ?: "", false)
        })
    }
}
