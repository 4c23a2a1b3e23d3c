/*
 * Builds skill-list entries in two ways: a class invoked per index that writes a detail entry,
 * including the skill's source, into shared state on tap, and a LazyListScope extension that adds
 * one keyed row per skill, picking and then dismissing on tap.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belmevo.app.data.model.CCSkill
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/**
 * Item content for the skills list: a card that opens the skill's detail when tapped.
 */
internal class SkillItemContent(
    private val items: List<Any?>,
    private val detailItem: MutableState<CCSkillDetailItem?>,
){
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The item at i must be a CCSkill, or the cast throws.
        val skill = items[i] as CCSkill
        SkillCard(skill = skill, onClick = {
            detailItem.value = CCSkillDetailItem(skill.name, skill.description ?: "", skill.source ?: "", false)
        })
    }
}

internal fun LazyListScope.SkillItemContent(
    items: List<CCSkill>,
    key: (CCSkill) -> Any,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    items(items, key = key) { skill ->
        SkillRow(
            skill,
            {
                // A skill named review yields "use the review skill " with a trailing space.
                val insertion = "use the ${skill.name} skill "
                onPick(insertion)
                onDismiss()
            },
        )
    }
}
