/*
 * Holds a composable lambda, created once in a singleton, that draws a 14 dp cancel icon in the
 * error colour; its content description is Chinese or English depending on L10n.isZh().
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Every caller shares the one lambda instance, but the language check sits inside the lambda body,
 * so it runs each time the icon is composed rather than once when the object is created.
 */
object `ComposableSingletons$FirmwareUpdateRow` {
    // Small error-tinted cancel icon
    internal val cancelIcon: @Composable () -> Unit = {
        Icon(
            LucideIcons.CircleX,
            if (L10n.isZh()) "取消" else "Cancel",
            Modifier.size(14.dp),
            QuanemexColors.Error
        )
    }
}
