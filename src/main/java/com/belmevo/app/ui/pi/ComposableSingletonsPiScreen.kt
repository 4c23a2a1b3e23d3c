/*
 * Holds ready-made composable lambdas for PiScreen: a refresh icon, a centred empty-conversation
 * message and a set of one-word labels. Each lambda is stored as a val on an object, so it is
 * built once and the same instance can be passed on every recomposition. Every visible string
 * passes a Chinese and an English text to copy.
 */
package com.belmevo.app.ui.pi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

// Stateless composable lambdas shared by PiScreen.
internal object ComposableSingletonsPiScreen {
    val refreshIcon: @Composable () -> Unit = { Icon(LucideIcons.RefreshCw, contentDescription = copy("刷新", "Refresh"), tint = QuanemexColors.TextSecondary) }

    /**
     * The LazyItemScope receiver gives access to fillParentMaxSize, which sizes the column to the
     * lazy list's viewport, so the message centres in the visible area rather than within its own
     * height.
     */
    val emptyConversationItem: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.fillParentMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(copy("开始与 Pi 对话", "Start a conversation with Pi"), color = QuanemexColors.TextSecondary, style = MaterialTheme.typography.titleMedium)
            Text(copy("在下方输入你的任务", "Describe your task below"), color = QuanemexColors.TextTertiary)
        }
    }

    /**
     * The RowScope receiver matches slots typed as row content, such as Material 3 button content.
     */
    val jumpToLatestText: @Composable RowScope.() -> Unit = { Text(copy("回到最新", "Jump to latest")) }

    val closeText: @Composable RowScope.() -> Unit = { Text(copy("关闭", "Close")) }

    val modelAndThinkingText: @Composable RowScope.() -> Unit = { Text(copy("模型与思考", "Model and thinking")) }

    val historyTreeText: @Composable RowScope.() -> Unit = { Text(copy("只读历史树", "Read history tree")) }

    val nextText: @Composable RowScope.() -> Unit = { Text(copy("下一页", "Next")) }

    /**
     * Kept as a separate val even though its text matches closeText.
     */
    val secondCloseText: @Composable RowScope.() -> Unit = { Text(copy("关闭", "Close")) }

    val allowText: @Composable RowScope.() -> Unit = { Text(copy("允许", "Allow")) }

    val denyText: @Composable RowScope.() -> Unit = { Text(copy("拒绝", "Deny")) }

    val submitText: @Composable RowScope.() -> Unit = { Text(copy("提交", "Submit")) }

    val cancelQuestionText: @Composable RowScope.() -> Unit = { Text(copy("取消问题", "Cancel question")) }
}
