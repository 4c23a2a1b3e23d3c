package com.belmevo.app.ui.skills

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws one skill card per index. Expanded and toggling state are read through State, so a change
 * to either redraws the card.
 */
private class SkillItemContent(
    private val items: List<SkillInfo>,
    private val viewModel: SkillsViewModel,
    private val expandedKeyState: State<String?>,
    private val togglingKeysState: State<Set<String>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        // Skip recomposition when neither the item scope nor the index changed.
        var dirty = p4
        // The item scope is compared here only when the caller has not already said whether it
        // changed.
        if ((p4 and 6) == 0) {
            dirty = dirty or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 0x30) == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        // When neither the scope nor the index changed, the earlier card output is reused.
        if (!p3.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            p3.skipToGroupEnd()
            return
        }
        // p2 must be a valid index into items.
        val it: SkillInfo = items[p2]
        p3.startReplaceGroup(-335352419)
        val expandedKey = expandedKeyState.value
        val isToggling = togglingKeysState.value.contains(it.skillKey)
        // The action is rebuilt only when the view model or skill instance changes, so the card
        // gets the same callback between redraws.
        val expandedChanged = p3.changedInstance(viewModel) or p3.changedInstance(it)
        var onExpandedAction = p3.rememberedValue()
        if (expandedChanged || onExpandedAction == Composer.Companion.Empty) {
            onExpandedAction = ToggleExpandedAction(viewModel, it)
            p3.updateRememberedValue(onExpandedAction)
        }
        // Remembered values are matched by call order, so these two lookups must stay in this
        // sequence.
        val toggleChanged = p3.changedInstance(viewModel) or p3.changedInstance(it)
        var onToggleAction = p3.rememberedValue()
        if (toggleChanged || onToggleAction == Composer.Companion.Empty) {
            onToggleAction = ToggleSkillAction(viewModel, it)
            p3.updateRememberedValue(onToggleAction)
        }
        @Suppress("UNCHECKED_CAST")
        SkillCard(
            it,
            expandedKey == it.skillKey,
            isToggling,
            onExpandedAction as () -> Unit,
            onToggleAction as (Boolean) -> Unit,
            Modifier.fillMaxWidth().padding(horizontal = 20f.dp).padding(bottom = 8f.dp),
            p3,
            196608,
            0,
        )
        p3.endReplaceGroup()
    }
}
