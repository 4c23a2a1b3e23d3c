/*
 * Composable action label whose wording depends on whether the captured entry is a result.
 */
package com.belmevo.app.ui.nextingtasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ResultActionLabel(
    private val entry: ConsoleEntry,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        // Result entries read "View result", others "Open in conversation", each with a Chinese
        // counterpart.
        Text(
            consoleText(
                if (entry.isResult) "查看结果 ↗" else "去会话处理 ↗",
                if (entry.isResult) "View result ↗" else "Open in conversation ↗",
            ),
            color = ink,
        )
    }
}
