/*
 * Localized labels kept as top-level composable lambdas, each emitting one Text, so callers pass
 * one shared instance into slots. The RowScope receivers fit row-based slots such as Material3
 * button content.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal val hwShutdownButtonText: (@Composable RowScope.() -> Unit) = { Text(L10n.hwShutdown, color = QuanemexColors.error) }
internal val hwShutdownCancelButtonText: (@Composable RowScope.() -> Unit) = { Text(L10n.hwShutdownCancel) }
internal val hwShutdownConfirmTitleText: (@Composable () -> Unit) = { Text(L10n.hwShutdownConfirmTitle) }
internal val hwShutdownConfirmMessageText: (@Composable () -> Unit) = { Text(L10n.hwShutdownConfirmMessage) }
internal val hwOkButtonText: (@Composable RowScope.() -> Unit) = { Text(L10n.hwOk) }
/**
 * Same string as the shutdown button, but uncolored and without RowScope, so it fits a plain slot.
 */
internal val hwShutdownTitleText: (@Composable () -> Unit) = { Text(L10n.hwShutdown) }
