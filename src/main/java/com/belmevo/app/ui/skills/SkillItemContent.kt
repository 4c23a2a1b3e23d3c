/*
 * Draws one row of a lazy skill list as a skill card, looking up the skill by index in the given
 * items. The row reads the shared expanded key and toggling-key set from state, so it redraws when
 * either changes. A card is expanded only when its key equals the expanded key.
 */
package com.belmevo.app.ui.skills

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SkillItemContent(
    private val items: List<SkillInfo>,
    private val viewModel: SkillsViewModel,
    private val expandedKeyState: State<String?>,
    private val togglingKeysState: State<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or the lookup throws.
        val it: SkillInfo = items[index]
        val expandedKey = expandedKeyState.value
        // Any key in this set marks the skill as being toggled.
        val isToggling = togglingKeysState.value.contains(it.skillKey)
        // The actions are rebuilt only when the view model or skill instance changes, so the card
        // gets the same callback between redraws.
        val onExpandedAction = remember(viewModel, it) { ToggleExpandedAction(viewModel, it) }
        val onToggleAction = remember(viewModel, it) { ToggleSkillAction(viewModel, it) }
        SkillCard(
            it,
            expandedKey == it.skillKey,
            isToggling,
            onExpandedAction,
            onToggleAction,
            Modifier.fillMaxWidth().padding(horizontal = 20f.dp).padding(bottom = 8f.dp),
        )
    }
}
