/*
 * Builds the icon for a row's visibility toggle: a hidden row gets EyeOff with a description
 * offering to show it, and a visible row gets Eye with one offering to hide it, in Chinese or
 * English.
 */
package com.belmevo.app.ui.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.icons.LucideIcons

internal fun visibilityIcon(
    hidden: Boolean,
    zh: Boolean,
): @Composable () -> Unit = {
    val icon = if (hidden) LucideIcons.EyeOff else LucideIcons.Eye
    Icon(
        imageVector = icon,
        contentDescription = if (hidden) {
            if (zh) "在会话中显示" else "Show in conversations"
        } else {
            if (zh) "从会话中隐藏" else "Hide from conversations"
        },
    )
}
