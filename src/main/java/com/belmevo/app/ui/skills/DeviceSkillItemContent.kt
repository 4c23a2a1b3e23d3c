/*
 * Renders the device skill at a given list index as a DeviceSkillCard that is never swipeable, is
 * always marked as last, and whose four callbacks do nothing.
 */
package com.belmevo.app.ui.skills

import androidx.compose.runtime.remember

/**
 * Item content for the device skills list. Each skill is shown as a card
 * whose callbacks do nothing.
 */
class DeviceSkillItemContent(
    private val items: List<com.belmevo.app.ui.skills.DeviceSkill>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // remember with no keys keeps one lambda instance per callback across recompositions, so
        // the card is not handed new callbacks on each pass.
        val onClickState = remember<() -> Unit> { {} }
        val onToggleState = remember<(Boolean) -> Unit> { {} }
        val onInstallState = remember<() -> Unit> { {} }
        val onInstallBareState = remember<() -> Unit> { {} }
        com.belmevo.app.ui.skills.DeviceSkillCard(
            skill = item,
            swipeable = false,
            onClick = onClickState,
            onToggle = onToggleState,
            onInstall = onInstallState,
            onInstallBare = onInstallBareState,
            isLast = true,
        )
    }
}
