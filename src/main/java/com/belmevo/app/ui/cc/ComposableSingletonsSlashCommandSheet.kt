package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Lambda-style composable singletons used by [SlashCommandSheet].
 */
internal object ComposableSingletonsSlashCommandSheet {

    // Placeholder text on the search field
    internal val searchPlaceholderText: @Composable () -> Unit = {
        Text(
            if (L10n.isZh()) "搜索命令…" else "Search commands…",
            color = QuanemexColors.textTertiary,
        )
    }

    // Search glyph for the search field
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            LucideIcons.search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = QuanemexColors.textTertiary,
        )
    }

    // "Your Commands" section header
    internal val yourCommandsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(if (L10n.isZh()) "你的命令" else "Your Commands")
    }
}
