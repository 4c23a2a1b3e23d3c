/*
 * Composable label whose wording switches between follow and unfollow according to the captured
 * work's followed flag.
 */
package com.belmevo.app.ui.nextingtasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FollowLabel(
    private val work: ConsoleWork,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        // consoleText receives the Chinese and English wording of the same label as a pair.
        Text(
            consoleText(
                if (work.followed) "取消关注" else "关注这项任务",
                if (work.followed) "Unfollow" else "Follow task",
            ),
            color = ink,
        )
    }
}
