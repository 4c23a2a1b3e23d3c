/*
 * A click handler that, when invoked, writes into detailItem a detail item built from one skill,
 * using its source, with isCommand false and nulls turned into empty strings.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.MutableState

import com.belmevo.app.data.model.CCSkill

internal class SkillDetailOpener(
    private val skill: CCSkill,
    private val detailItem: MutableState<CodexSkillDetailItem?>,
) : Function0<Unit> {
    override fun invoke() {
        detailItem.value =
            CodexSkillDetailItem(
                name = skill.name,
                description = skill.description.orEmpty(),
                source = skill.source.orEmpty(),
                isCommand = false,
            )
    }
}
