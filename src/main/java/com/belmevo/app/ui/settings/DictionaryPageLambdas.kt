/*
 * Localized labels and a close icon, held as top-level composable lambdas so each slot gets one
 * shared instance. Colors come from QuanemexColors: brand on the OK and add-and-exit labels, error
 * on the discard label.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal val dictOkButtonText: (@Composable RowScope.() -> Unit) = { Text(L10n.dictOk, color = QuanemexColors.brand) }
internal val dictAddResultTitleText: (@Composable () -> Unit) = { Text(L10n.dictAddResultTitle) }
/**
 * The contentDescription lets accessibility services announce this icon using the shared close
 * string.
 */
internal val closeIcon: (@Composable () -> Unit) = { Icon(LucideIcons.X, contentDescription = L10n.commonClose, tint = QuanemexColors.textSecondary) }
internal val dictAddAndExitButtonText: (@Composable RowScope.() -> Unit) = { Text(L10n.dictAddAndExit, color = QuanemexColors.brand) }
internal val dictDiscardAndExitButtonText: (@Composable RowScope.() -> Unit) = { Text(L10n.dictDiscardAndExit, color = QuanemexColors.error) }
internal val dictExitPromptMessageText: (@Composable () -> Unit) = { Text(L10n.dictExitPromptMessage) }
/**
 * Emits no UI, for a slot that takes a composable but should show nothing.
 */
internal val emptyDictionaryContent: (@Composable () -> Unit) = {}
internal val dictEnterWordText: (@Composable () -> Unit) = { Text(L10n.dictEnterWord, color = QuanemexColors.textTertiary) }
/**
 * Uses the shared cancel string rather than a dictionary-specific one, tinted with the secondary
 * text color.
 */
internal val cancelButtonText: (@Composable RowScope.() -> Unit) = { Text(L10n.cancel, color = QuanemexColors.textSecondary) }
