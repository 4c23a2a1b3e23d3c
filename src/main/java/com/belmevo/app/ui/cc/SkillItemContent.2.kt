package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.belmevo.app.data.model.CCSkill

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
                // Inserts a plain-language request instead of a slash command; the trailing space
                // leaves room to keep typing.
                val insertion = "use the ${skill.name} skill "
                onPick(insertion)
                onDismiss()
            },
        )
    }
}
