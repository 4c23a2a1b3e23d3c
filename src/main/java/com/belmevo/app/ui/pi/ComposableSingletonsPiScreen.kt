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
    /**
     * The content description lets screen readers announce this icon-only control.
     */
    val `lambda-1`: @Composable () -> Unit = { Icon(LucideIcons.RefreshCw, contentDescription = copy("刷新", "Refresh"), tint = QuanemexColors.TextSecondary) }

    /**
     * fillParentMaxSize sizes this item to the lazy list's viewport rather than its content, so
     * the empty-state text stays centred in the visible area. It only exists on LazyItemScope,
     * hence the receiver.
     */
    val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Column(Modifier.fillParentMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(copy("开始与 Pi 对话", "Start a conversation with Pi"), color = QuanemexColors.TextSecondary, style = MaterialTheme.typography.titleMedium)
            Text(copy("在下方输入你的任务", "Describe your task below"), color = QuanemexColors.TextTertiary)
        }
    }

    /**
     * The RowScope receiver matches the Material3 button content slot, so these labels can be
     * passed straight in as button content.
     */
    val `lambda-3`: @Composable RowScope.() -> Unit = { Text(copy("回到最新", "Jump to latest")) }

    val `lambda-4`: @Composable RowScope.() -> Unit = { Text(copy("关闭", "Close")) }

    val `lambda-5`: @Composable RowScope.() -> Unit = { Text(copy("模型与思考", "Model and thinking")) }

    val `lambda-6`: @Composable RowScope.() -> Unit = { Text(copy("只读历史树", "Read history tree")) }

    val `lambda-7`: @Composable RowScope.() -> Unit = { Text(copy("下一页", "Next")) }

    val `lambda-8`: @Composable RowScope.() -> Unit = { Text(copy("关闭", "Close")) }

    val `lambda-9`: @Composable RowScope.() -> Unit = { Text(copy("允许", "Allow")) }

    val `lambda-10`: @Composable RowScope.() -> Unit = { Text(copy("拒绝", "Deny")) }

    val `lambda-11`: @Composable RowScope.() -> Unit = { Text(copy("提交", "Submit")) }

    val `lambda-12`: @Composable RowScope.() -> Unit = { Text(copy("取消问题", "Cancel question")) }
}
