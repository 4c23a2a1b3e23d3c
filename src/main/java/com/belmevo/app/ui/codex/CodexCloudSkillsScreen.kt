package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * LazyItemScope receiver matches the content of LazyListScope.item, so each of these can be passed
 * to item() as one shared instance.
 */
internal val skillsSectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(skillsSectionTitle())
}

internal val skillsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyRow(L10n.codexCloudSkillsEmpty)
}

internal val commandsSectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(commandsSectionTitle())
}

internal val commandsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyRow(commandsEmptyText())
}

/**
 * Set at 12.sp, unlike the other labels here, which keep the default size.
 */
internal val skillsRetryButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.retry,
        color = QuanemexColors.accent,
        fontSize =
            12.sp,
    )
}

internal val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.hgDone,
        color = QuanemexColors.accent,
    )
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.cancel,
        color = QuanemexColors.textSecondary,
    )
}

internal val installSkillTitle: @Composable () -> Unit = {
    Text(
        L10n.codexInstallSkillTitle,
        color = QuanemexColors.textPrimary,
    )
}

internal val installSkillPlaceholder: @Composable () -> Unit = {
    Text(L10n.codexInstallSkillPlaceholder)
}

private fun skillsSectionTitle(): String = L10n.codexCloudSkillsTitle
private fun commandsSectionTitle(): String = L10n.codexCommands
private fun commandsEmptyText(): String = if (L10n.isZh) "没有命令" else "No commands"

// Section title above the skills and commands groups.
@Composable
private fun SectionHeader(title: String) {
    Text(title, Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp), color = QuanemexColors.textSecondary, fontSize = 11.sp)
}

// Placeholder for a section without entries.
@Composable
private fun EmptyRow(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), color = QuanemexColors.textTertiary, fontSize = 11.sp)
}
