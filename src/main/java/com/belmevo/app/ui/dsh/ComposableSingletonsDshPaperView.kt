/*
 * Keeps shared composable lambdas for the conversation view: an empty-state hint, a thin list item
 * and the jump-to-latest button label.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item; copy receives both
 * the Chinese and the English text.
 */
internal val emptyConversationHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        copy(
            "选择电脑并打开会话，或在电脑项目目录中新建会话",
            "Choose a computer and open a conversation, or create one in a project directory on that computer.",
        )
    )
}

/**
 * Takes one 1 dp high row in the lazy list and shows nothing.
 */
internal val thinSpacerItem: @Composable LazyItemScope.() -> Unit =
    { Spacer(Modifier.height(1.dp)) }

internal val jumpToLatestLabel: @Composable RowScope.() -> Unit =
    { Text(copy("回到最新", "Jump to latest")) }
