package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Each lambda is built once, so passing it as a slot gives the same instance on every
 * recomposition. L10n is read inside the body at each call, not fixed when the object initializes.
 */
internal object CCCloudSkillsScreenSingletons {
    val cloudSkillsSectionHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(L10n.ccCloudSkillsSection) }
    val cloudSkillsEmptyRow: @Composable LazyItemScope.() -> Unit = { EmptyRow(L10n.ccCloudSkillsEmpty) }
    val cloudCommandsSectionHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(L10n.ccCloudCommandsSection) }
    val cloudCommandsEmptyRow: @Composable LazyItemScope.() -> Unit = { EmptyRow(L10n.ccCloudCommandsEmpty) }

    /**
     * The RowScope receiver fits the content slot of Material3 buttons such as TextButton.
     */
    val retryTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(L10n.retry, color = QuanemexColors.accent, fontSize = 12.sp)
    }

    val doneTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(L10n.hgDone, color = QuanemexColors.accent)
    }

    val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(L10n.cancel, color = QuanemexColors.textSecondary)
    }

    val installSkillTitle: @Composable () -> Unit = {
        Text(L10n.ccInstallSkillTitle, color = QuanemexColors.textPrimary)
    }

    val installSkillPlaceholder: @Composable () -> Unit = {
        Text(L10n.ccInstallSkillPlaceholder)
    }
}
