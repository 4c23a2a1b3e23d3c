/*
 * Two button-label lambdas are held as object properties so the screen reuses the same instances
 * instead of building new ones.
 */
package com.belmevo.app.ui.remote.terminal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels shared by the remote terminal screen.
internal object ComposableSingletonsRemoteTerminalScreenKt {
    /**
     * Shows the string terminalCopy returns for the English and Chinese labels.
     */
    val backLabel: @Composable RowScope.() -> Unit = {
        Text(terminalCopy("Back", "返回"))
    }

    val reconnectLabel: @Composable RowScope.() -> Unit = {
        Text(terminalCopy("Reconnect", "重新连接"))
    }
}
