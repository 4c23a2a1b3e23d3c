/*
 * Holds voice-composer button labels and a keyboard icon as top-level composable lambdas, created
 * once so callers can reuse the same instance.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.util.L10n

internal val insertRecognizedTextLabel: @Composable RowScope.() -> Unit =
    { Text(copy("插入转写文本", "Insert recognized text")) }

internal val keyboardIcon: @Composable () -> Unit =
    { Icon(Icons.Default.Keyboard, L10n.agentKeyboard) }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(copy("取消", "Cancel")) }
