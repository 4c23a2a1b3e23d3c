/*
 * Holds ready-made composable lambdas for the Kimi screen's fixed labels, icon and list entries.
 * Each is created once, when the object is first used, so callers pass the same instance on every
 * recomposition. Each text lambda hands a Chinese and an English wording to copy and shows the
 * result with Text. The receiver type decides where a lambda fits: RowScope for row content such
 * as button content, LazyItemScope for lazy list items, and no receiver for plain slots such as
 * titles or placeholders.
 */
package com.belmevo.app.ui.kimi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

internal object ComposableSingletonsKimiScreenKt {
    /**
     * The content description goes through the same copy pair, so the icon has an accessible
     * label; 16 dp and the tertiary tint keep it small and muted.
     */
    val refreshIcon: (@Composable () -> Unit) = {
        Icon(
            imageVector = LucideIcons.refreshCw,
            contentDescription = copy("刷新", "Refresh"),
            modifier = Modifier.size(16.dp),
            tint = QuanemexColors.textTertiary,
        )
    }

    /**
     * The 12 dp top padding sets this header apart from the list items above it.
     */
    val nativeSourcesHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            copy("电脑原生来源", "Native sources"),
            modifier = Modifier.padding(top = 12.dp),
            color = QuanemexColors.textSecondary,
            style = MaterialTheme.typography.titleSmall,
        )
    }

    val earlierHistoryButtonText: @Composable RowScope.() -> Unit = {
        Text(copy("更早历史", "Earlier history"))
    }

    val earlierHistoryUnavailable: @Composable LazyItemScope.() -> Unit = {
        Text(copy("较早历史暂不可用", "Earlier history is not available"))
    }

    val verifyStatusText: @Composable RowScope.() -> Unit = {
        Text(copy("刷新核实", "Verify status"))
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(copy("取消", "Cancel"))
    }

    val latestButton: @Composable RowScope.() -> Unit = {
        Text(copy("回到最新", "Latest"))
    }

    val attachmentPreviewTitle: @Composable () -> Unit = {
        Text(copy("附件预览", "Attachment preview"))
    }

    val closeAttachmentButton: @Composable RowScope.() -> Unit = {
        Text(copy("关闭", "Close"))
    }

    val searchPlaceholder: @Composable () -> Unit = {
        Text(copy("搜索会话或目录", "Search conversations or folders"))
    }

    /**
     * The secondary text color marks this as a status note rather than a list entry;
     * noConversationsFound uses the same color.
     */
    val someComputerConversationsUnavailable: @Composable LazyItemScope.() -> Unit = {
        Text(copy("部分电脑会话暂不可用", "Some computer conversations are unavailable"), color = QuanemexColors.textSecondary)
    }

    val noConversationsFound: @Composable LazyItemScope.() -> Unit = {
        Text(copy("没有找到会话", "No conversations found"), color = QuanemexColors.textSecondary)
    }

    val createButton: @Composable RowScope.() -> Unit = {
        Text(copy("创建", "Create"))
    }

    /**
     * Same wording as closeAttachmentButton and closeQuestionButton but a separate lambda, so
     * editing one label leaves the others unchanged.
     */
    val closeDialogButton: @Composable RowScope.() -> Unit = {
        Text(copy("关闭", "Close"))
    }

    val chooseProjectFolderButton: @Composable RowScope.() -> Unit = {
        Text(copy("选择项目文件夹", "Choose project folder"))
    }

    /**
     * Shares its wording with submitQuestionButton while staying a separate instance.
     */
    val submitButton: @Composable RowScope.() -> Unit = {
        Text(copy("提交", "Submit"))
    }

    val declineButton: @Composable RowScope.() -> Unit = {
        Text(copy("拒绝", "Decline"))
    }

    /**
     * This title does not go through copy, so it shows the same literal text in every case.
     */
    val kimiCodeTitle: @Composable () -> Unit = {
        Text("Kimi Code")
    }

    /**
     * This button label has no RowScope receiver, so it fits a slot that expects a plain
     * composable.
     */
    val otherButton: @Composable () -> Unit = {
        Text(copy("其他", "Other"))
    }

    val skipQuestionButton: @Composable RowScope.() -> Unit = {
        Text(copy("跳过此题", "Skip this question"))
    }

    val dismissQuestionButton: @Composable RowScope.() -> Unit = {
        Text(copy("取消问题", "Dismiss question"))
    }

    val submitQuestionButton: @Composable RowScope.() -> Unit = {
        Text(copy("提交", "Submit"))
    }

    val closeQuestionButton: @Composable RowScope.() -> Unit = {
        Text(copy("关闭", "Close"))
    }
}
