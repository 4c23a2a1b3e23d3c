package com.belmevo.app.ui.cc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCMedia

private val Mono = FontFamily.Monospace
private val BodySize = 13.sp

/**
 * 渲染单个 block。
 * [toolImageClosed] 控制 Image block 的展示方式：
 * 开=折叠为"图片已关闭"占位行；关=展示实际图片内容。
 */
@Composable
fun CCRichBlock(
    block: CCBlock,
    onRetry: (String) -> Unit,
    onDiscard: (String) -> Unit = {},
    onResolveMedia: suspend (CCMedia, Boolean) -> String? = { m, preview ->
        if (m.encrypted) null else if (preview) m.thumbUrl ?: m.url else m.url
    },
    onRetryMedia: (String) -> Unit = {},
    toolImageClosed: Boolean = false,
    onOpenToolImage: (String) -> Unit = {},
) {
    when (block.kind) {
        CCBlockKind.User -> {
            // 长按用户消息 → 引用菜单
            AgentQuoteLongPressMenu(block.text, null) {
                // remember 以回调和 block 为 key，引用变才重算
                val onRetryClick = remember(onRetry, block) { { onRetry(block.id) } }
                // Keyed on the callback and the block, so the child gets the same lambda instance
                // until one of them changes.
                val onDiscardClick = remember(onDiscard, block) { { onDiscard(block.id) } }
                CCUserBlock(block, onRetryClick, onDiscardClick)
            }
        }
        CCBlockKind.Assistant -> {
            // 长按 Agent 回复 → 引用菜单
            AgentQuoteLongPressMenu(block.text, null) {
                CCAssistantBlock(block)
            }
        }
        CCBlockKind.Thinking -> CCThinkingBlock(block)
        // AskUserQuestion tool calls get their own block. Every other tool name uses the generic
        // tool-use rendering.
        CCBlockKind.ToolUse -> if (block.toolName == "AskUserQuestion") {
            CCAskQuestionBlock(block)
        } else {
            CCToolUseBlock(block)
        }
        CCBlockKind.ToolResult -> CCToolResultBlock(block)
        CCBlockKind.System -> CCSystemBlock(block)
        CCBlockKind.Image -> {
            if (toolImageClosed) {
                // 开：单行占位，点击可打开图片
                val openGate = remember(onOpenToolImage, block) { { onOpenToolImage(block.id) } }
                CCToolImageClosedRow(block, openGate)
            } else {
                // With the default resolver, encrypted media resolves to null, and previews use
                // thumbUrl, falling back to url.
                CCImageBlock(block, onResolveMedia, onRetryMedia)
            }
        }
    }
}

private const val TOOL_HEADER_FOLD_CHARS = 44
private const val PREVIEW_CHARS = 120
private const val PREVIEW_LINES = 1
// 流式 token 显示窗口（毫秒）
private const val TOKENS_STREAMING_WINDOW_MS = 3000L
private val CodeSize = 12.5.sp
