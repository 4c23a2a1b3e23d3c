/*
 * Gathers reusable composable lambdas for the main screen's buttons, dialogs and toolbar. The
 * RowScope receivers match button content slots, while the plain lambdas fit title or icon slots.
 * Each text is passed to copy as a Chinese and an English variant, except the title, which is a
 * fixed string.
 */
package com.belmevo.app.ui.dsh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

internal val closeLabel: @Composable RowScope.() -> Unit = { Text(copy("关闭", "Close")) }

internal val chooseProjectLabel: @Composable RowScope.() -> Unit = { Text(copy("选择项目", "Choose project")) }

internal val openConversationLabel: @Composable RowScope.() -> Unit = { Text(copy("打开已有会话", "Open a conversation")) }

internal val modelAndSettingsLabel: @Composable RowScope.() -> Unit =
    { Text(copy("模型与配置", "Model and settings")) }

/**
 * Draws nothing, for a slot that needs a composable but should stay blank.
 */
internal val emptyContent: @Composable () -> Unit = {}

/**
 * This label and closeLabel and closeRequestLabel show the same Close text but are separate
 * values.
 */
internal val closeDialogLabel: @Composable RowScope.() -> Unit = { Text(copy("关闭", "Close")) }

internal val harnessTitle: @Composable () -> Unit = { Text("DeepSeek Harness") }

internal val refreshIcon: @Composable () -> Unit =
    { Icon(LucideIcons.refreshCw, copy("刷新", "Refresh"), tint = QuanemexColors.textSecondary) }

internal val manageWorkComputersLabel: @Composable RowScope.() -> Unit =
    { Text(copy("管理工作电脑", "Manage work computers")) }

internal val submitLabel: @Composable RowScope.() -> Unit = { Text(copy("提交", "Submit")) }

internal val declineLabel: @Composable RowScope.() -> Unit = { Text(copy("拒绝", "Decline")) }

internal val closeRequestLabel: @Composable RowScope.() -> Unit = { Text(copy("关闭", "Close")) }

internal val refreshRequestLabel: @Composable RowScope.() -> Unit =
    { Text(copy("刷新请求", "Refresh request")) }
