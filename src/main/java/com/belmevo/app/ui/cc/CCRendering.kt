/*
 * Renders the transcript blocks and side panels of an agent session in a terminal-styled Compose
 * UI. CCRichBlock sends each CCBlock to a private renderer chosen by its kind. Assistant text runs
 * through splitCodeBlocks, parseBlocks and parseBlockLines, and CCProse then draws it, styling
 * each line with inline(). Tool headers summarise their input with argSummary, workflowSummary and
 * jsonStringValue, a plain string scanner, while question cards parse with org.json. Expansion
 * flags are kept per block and keyed on block id, some through rememberSaveable and some through
 * plain remember; CCWorkingRow, CCTaskListPanel and CCSubagentRosterPanel are standalone panels
 * driven by their parameters and by produceState timers.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Divider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import com.belmevo.app.ui.components.InlineMathContext
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.belmevo.app.ui.components.MathRenderer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import org.json.JSONObject
import androidx.compose.ui.text.style.TextAlign
import com.belmevo.app.ui.chat.RecoveringAgentImage
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.File
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.TextUnit
import kotlinx.coroutines.delay
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.style.TextDecoration
import com.belmevo.app.ui.chat.MarkdownTables
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.TextStyle
import com.belmevo.app.data.model.CCTodoItem
import com.belmevo.app.data.model.CCTodoList
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.belmevo.app.data.model.CCSubagentRosterAgent
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Density
import com.belmevo.app.ui.icons.LucideIcons

/**
 * Monospace family passed to almost every text run in these renderers, which gives the transcript
 * its terminal look.
 */
private val Mono = FontFamily.Monospace

/**
 * Body text size; CCDisplayMath and CCAssistantBlock also convert it to pixels so rendered
 * formulas are sized to match the text around them.
 */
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
    // The when has no else branch, so a new CCBlockKind value needs its own branch here; ToolUse
    // splits further on tool name and Image on the toolImageClosed flag.
    when (block.kind) {
        CCBlockKind.User -> {
            // 长按用户消息 → 引用菜单
            AgentQuoteLongPressMenu(block.text, null) {
                // remember 以回调和 block 为 key，引用变才重算
                val onRetryClick = remember(onRetry, block) { { onRetry(block.id) } }
                // Wrapping block.id into these lambdas lets CCUserBlock take plain () -> Unit
                // actions without knowing anything about block ids.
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
        // AskUserQuestion calls get a question card instead of the generic tool header; every
        // other tool name, Agent included, goes to CCToolUseBlock, which routes Agent on its own.
        CCBlockKind.ToolUse -> if (block.toolName == "AskUserQuestion") {
            CCAskQuestionBlock(block)
        } else {
            CCToolUseBlock(block)
        }
        CCBlockKind.ToolResult -> CCToolResultBlock(block)
        CCBlockKind.System -> CCSystemBlock(block)
        CCBlockKind.Image -> {
            // When the flag is set, the image collapses to a single row whose tap reports this
            // block's id through onOpenToolImage; otherwise the image itself is rendered.
            if (toolImageClosed) {
                // 开：单行占位，点击可打开图片
                val openGate = remember(onOpenToolImage, block) { { onOpenToolImage(block.id) } }
                CCToolImageClosedRow(block, openGate)
            } else {
                // The default onResolveMedia returns null for encrypted media; otherwise a preview
                // request prefers thumbUrl and falls back to url, and a full request uses url.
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

/**
 * Smaller code-style size used for code blocks, tool summaries, thinking text and tool result
 * text.
 */
private val CodeSize = 12.5.sp

@Composable
private fun CCUserBlock(block: CCBlock, onRetry: () -> Unit, onDiscard: () -> Unit = {}) {
    // The block id keys the saved fold flag, so each user message keeps its own expanded state
    // across recreation.
    val itemKey = block.id
    var isExpanded by rememberSaveable(itemKey) { mutableStateOf(false) }
    // userPreview returns the text to show, whether it can fold, and how many lines are hidden; it
    // is recomputed only when the text or the fold state changes.
    val preview = remember(block.text, isExpanded) {
        CCCrashProofPolicy.userPreview(block.text, isExpanded)
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(CCTerm.bgRaise),
    ) {
        // IntrinsicSize.Min makes the row exactly as tall as its content, which lets the stripe's
        // fillMaxHeight stretch to the text column instead of collapsing to zero.
        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier.height(IntrinsicSize.Min),
        ) {
            // 3dp accent stripe down the left edge.
            Box(
                Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(CCTerm.cyan),
            )
            Column(
                modifier = Modifier.padding(
                    start = 11.dp,
                    top = 9.dp,
                    end = 12.dp,
                    bottom = 9.dp,
                ),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    if (ccShowsSendingSpinner(block.sending, block.failed)) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(top = 2.dp, end = 6.dp)
                                .size(11.dp),
                            color = CCTerm.cyan,
                            strokeWidth = 1.4.dp,
                        )
                    }
                    // The ">" prompt sits outside the SelectionContainer, so selecting and copying
                    // picks up only the message text.
                    ReadingText(
                        text = ">",
                        color = CCTerm.cyan,
                        fontSize = BodySize,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Mono,
                    )
                    SelectionContainer(modifier = Modifier.padding(start = 8.dp)) {
                        Text(
                            text = preview.text,
                            color = CCTerm.fgBright,
                            fontSize = BodySize,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Mono,
                        )
                    }
                }
                if (preview.foldable) {
                    // Label priority: collapse while open; otherwise a hidden-line count when the
                    // preview reports one (5 hidden lines gives ccUserShowMoreLines(5)); otherwise
                    // the generic show-all text, used when hiddenLines is zero.
                    val toggleLabel = if (isExpanded) {
                        L10n.ccUserCollapse
                    } else if (preview.hiddenLines > 0) {
                        L10n.ccUserShowMoreLines(preview.hiddenLines)
                    } else {
                        L10n.ccUserShowAll
                    }
                    ReadingText(
                        text = toggleLabel,
                        color = CCTerm.cyan,
                        fontSize = 11.sp,
                        fontFamily = Mono,
                        modifier = Modifier
                            .padding(start = 18.dp, top = 4.dp)
                            .clickable { isExpanded = !isExpanded },
                    )
                }
                // One chip per attached file.
                for (name in block.files) {
                    // Each file name is clipped to one line with an ellipsis, so a long name never
                    // wraps its chip.
                    ReadingText(
                        text = name,
                        color = CCTerm.fg,
                        fontSize = 11.sp,
                        fontFamily = Mono,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(start = 18.dp, top = 4.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, CCTerm.dim.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
                // While a message waits for a connection, delete is its only action, and it reuses
                // onDiscard, the same callback the failed row uses.
                if (block.waiting) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(top = 4.dp),
                    ) {
                        ReadingText(
                            text = L10n.ccWaitingForConnection,
                            color = CCTerm.dim,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = Mono,
                        )
                        ReadingText(
                            text = L10n.codexDeliveryDelete,
                            color = CCTerm.dim,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Mono,
                            modifier = Modifier.clickable(onClick = onDiscard),
                        )
                    }
                }
                if (ccShowsQueuedCaption(block.queued, block.sending, block.failed)) {
                    ReadingText(
                        text = L10n.ccQueued,
                        color = CCTerm.dim,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = Mono,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                if (block.failed) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(top = 4.dp),
                    ) {
                        // Failure text precedence: an explicit failureReason wins; without one,
                        // retryAllowed selects the retryable wording and anything else gets the
                        // awaiting-confirmation wording.
                        val failureText = block.failureReason
                            ?: if (block.retryAllowed) {
                                L10n.codexDeliveryFailedRetryable
                            } else {
                                L10n.ccDeliveryAwaitingConfirmation
                            }
                        // The text takes the error colour when a retry is allowed or a reason is
                        // given; only the bare awaiting-confirmation case stays dim.
                        ReadingText(
                            text = failureText,
                            color = if (block.retryAllowed || block.failureReason != null) {
                                QuanemexColors.error
                            } else {
                                CCTerm.dim
                            },
                            fontSize = 11.sp,
                            fontFamily = Mono,
                        )
                        // Retry shows only when retryAllowed; delete is always offered on a failed
                        // message and takes the error colour only when retry is offered too.
                        if (block.retryAllowed) {
                            ReadingText(
                                text = L10n.codexDeliveryRetry,
                                color = QuanemexColors.error,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = Mono,
                                modifier = Modifier.clickable(onClick = onRetry),
                            )
                        }
                        ReadingText(
                            text = L10n.codexDeliveryDelete,
                            color = if (block.retryAllowed) QuanemexColors.error else CCTerm.dim,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Mono,
                            modifier = Modifier.clickable(onClick = onDiscard),
                        )
                    }
                    // The optional detail line goes under the action row, not inside it, so it can
                    // wrap freely.
                    block.failureDetail?.let { detail ->
                        ReadingText(
                            text = detail,
                            color = CCTerm.dim,
                            fontSize = 11.sp,
                            fontFamily = Mono,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

// MARK: - Prose content

@Composable
fun CCProse(
    blocks: List<Block>,
    streaming: Boolean,
    math: InlineMathContext,
    inlineContent: Map<String, InlineTextContent>,
    plainFallback: Boolean
) {
    Column(Modifier.fillMaxWidth()) {
        // Blocks render top to bottom in one Column, and only Para and ListItem can carry the
        // cursor, so a stream that currently ends in a heading, quote, table or formula shows no
        // cursor.
        blocks.forEachIndexed { index, block ->
            // The streaming cursor is drawn only after the last block.
            val isLast = streaming && index == blocks.lastIndex
            when (block) {
                is Block.Para -> {
                    // The cursor span is appended after the styled inline text; CCAssistantBlock
                    // passes math.inlineContent as inlineContent, which pairs the map with the
                    // same context that inline() writes through.
                    ReadingText(
                        text = AnnotatedString.Builder(inline(block.content, math)).apply {
                            if (isLast) append(cursorSpan())
                        }.toAnnotatedString(),
                        color = CCTerm.fgBright,
                        fontSize = BodySize,
                        fontFamily = Mono,
                        inlineContent = inlineContent
                    )
                }
                is Block.Heading -> {
                    // Levels 1 and 2 get more top padding and bold weight, levels 3 and 4 less
                    // padding and semibold; the font size stays BodySize at every level.
                    ReadingText(
                        text = inline(block.content, math),
                        modifier = Modifier.padding(top = if (block.level <= 2) 8.dp else 4.dp, bottom = 2.dp),
                        color = CCTerm.fgBright,
                        fontSize = BodySize,
                        fontWeight = if (block.level <= 2) FontWeight.Bold else FontWeight.SemiBold,
                        fontFamily = Mono,
                        inlineContent = inlineContent
                    )
                }
                is Block.ListItem -> {
                    Row(Modifier.padding(top = 1.dp)) {
                        // Ordered items show their source number, so "3. foo" displays as "3.";
                        // unordered items always show "•", whichever bullet the source used.
                        val prefix = if (block.ordered) "${block.marker}." else "•"
                        val body = AnnotatedString.Builder(inline(block.content, math)).apply {
                            if (isLast) append(cursorSpan())
                        }.toAnnotatedString()
                        ReadingText(prefix, color = CCTerm.fgBright, fontSize = BodySize, fontFamily = Mono)
                        ReadingText(
                            text = body,
                            modifier = Modifier.padding(start = 6.dp),
                            color = CCTerm.fgBright,
                            fontSize = BodySize,
                            fontFamily = Mono,
                            inlineContent = inlineContent
                        )
                    }
                }
                is Block.Quote -> {
                    // Quotes appear as dim italic indented text; the parser has already removed
                    // the "> " prefix.
                    ReadingText(
                        text = inline(block.content, math),
                        modifier = Modifier.padding(start = 12.dp, top = 2.dp, bottom = 2.dp),
                        color = CCTerm.dim,
                        fontSize = BodySize,
                        fontStyle = FontStyle.Italic,
                        fontFamily = Mono,
                        inlineContent = inlineContent
                    )
                }
                is Block.Table -> CCTable(block.rows)
                is Block.Math -> CCDisplayMath(block.latex, plainFallback)
            }
        }
    }
}

/**
 * Flattens parsed blocks back into plain text, one line per block, restoring simple prefixes;
 * table rows join their cells with two spaces, so the row [a, b] becomes "a  b".
 */
private fun blocksFallback(blocks: List<Block>): String =
    blocks.joinToString("\n") { b ->
        when (b) {
            is Block.Para -> b.content
            is Block.Heading -> "# " + b.content
            is Block.ListItem -> (if (b.ordered) "${b.marker}. " else "• ") + b.content
            is Block.Quote -> "> " + b.content
            is Block.Table -> b.rows.joinToString("\n") { it.joinToString("  ") }
            is Block.Math -> b.latex
        }
    }

// Shows a display formula as a rendered image; while streaming, or when rendering
// fails, the trimmed source is shown in monospace instead.
@Composable
private fun CCDisplayMath(
    latex: String,
    isStreaming: Boolean,
) {
    val density = LocalDensity.current
    // The pixel size is part of the remember key together with the LaTeX, so a change in density
    // renders the formula again.
    val sizePx = with(density) { BodySize.toPx() }
    // CCProse passes its plainFallback flag in as isStreaming, and CCAssistantBlock sets that flag
    // from block.isStreaming, so formulas stay as source text until streaming ends and no bitmap
    // is rendered for intermediate text.
    val bitmap: ImageBitmap? =
        if (isStreaming) {
            null
        } else {
            remember(latex, sizePx) {
                // The render is remembered per LaTeX string and size, so a finished formula is
                // drawn once and reused across recompositions.
                MathRenderer.render(latex, sizePx, CCTerm.fgBright.toArgb())
            }
        }
    if (bitmap == null) {
        ReadingText(
            latex.trim(),
            modifier = Modifier.padding(vertical = 2.dp),
            color = CCTerm.dim,
            fontSize = CodeSize,
            fontFamily = Mono,
        )
    } else {
        // horizontalScroll lets a formula wider than the screen keep its full width instead of
        // being squeezed.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.Center,
        ) {
            // Bitmap pixels are converted to dp so the image appears at the size it was rendered
            // at; a bitmap 300 px wide at density 3 is laid out 100 dp wide.
            Image(
                bitmap = bitmap,
                contentDescription = latex,
                modifier = Modifier.size(with(density) { bitmap.width.toDp() }, with(density) { bitmap.height.toDp() }),
            )
        }
    }
}

/**
 * A space and a block glyph in tan, appended after the last streamed text to show where output is
 * arriving.
 */
private fun cursorSpan(): AnnotatedString =
    buildAnnotatedString {
        withStyle(SpanStyle(color = CCTerm.tan)) { append(" ▌") }
    }

/** Monospace code block: raised surface, language badge, a Copy action, and
 *  horizontal scrolling so long lines never wrap. The code text is selectable. */
@Composable
private fun CCCodeBlock(code: String, language: String?) {
    val clipboard = LocalClipboardManager.current
    // The copied flag is keyed on the code, so the label returns to Copy whenever the block's code
    // changes; otherwise it stays set until the item leaves composition.
    var copied by remember(code) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(CCTerm.bgRaise)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A missing language leaves the badge empty, and SpaceBetween still keeps the Copy
            // action at the right edge.
            ReadingText(language?.lowercase() ?: "", color = CCTerm.dim,
                fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = Mono)
            ReadingText(if (copied) L10n.ccCopied2 else L10n.commonCopy,
                color = CCTerm.blue, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                fontFamily = Mono,
                modifier = Modifier.clickable {
                    // The clipboard gets the untrimmed code string, while the text shown below has
                    // its leading and trailing newlines trimmed.
                    clipboard.setText(AnnotatedString(code))
                    copied = true
                })
        }
        SelectionContainer {
            // Inside horizontalScroll the text is measured at full line width, so long lines
            // scroll sideways instead of wrapping.
            Box(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                ReadingText(code.trim('\n'), color = CCTerm.fgBright,
                    fontSize = CodeSize, fontFamily = Mono,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

// Draws the rows as a bordered grid with a divider between cells and a
// separator under the first (header) row; short rows are padded with empty cells.
@Composable
private fun CCTable(rows: List<List<String>>) {
    // An empty row list draws nothing, which also keeps maxOf below from throwing on an empty
    // collection.
    if (rows.isEmpty()) return
    // The column count is the widest row: rows of 3, 2 and 4 cells give 4 columns, and getOrNull
    // fills the shorter rows with empty cells.
    val cols = rows.maxOf { it.size }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .border(0.5.dp, CCTerm.dim.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
    ) {
        rows.forEachIndexed { ri, row ->
            val isHeader = ri == 0
            // IntrinsicSize.Min makes each row as tall as its tallest cell, so the 1dp dividers
            // reach the full row height.
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                for (c in 0 until cols) {
                    if (c > 0) Box(
                        Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(CCTerm.dim.copy(alpha = 0.3f))
                    )
                    // Every cell has weight 1, so columns share the width equally whatever their
                    // content; inline() is called without math, so cells get emphasis, code and
                    // links but no formulas.
                    ReadingText(
                        text = inline(row.getOrNull(c).orEmpty()),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        fontSize = BodySize,
                        fontFamily = Mono,
                        fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (isHeader) CCTerm.dim else CCTerm.fgBright,
                    )
                }
            }
            // Only row 0 gets the dim semibold style and the line below it; a table with a single
            // row is all header.
            if (isHeader) Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(CCTerm.dim)
            )
        }
    }
}

/** Thinking block. While streaming the text is shown; afterwards the header toggles it. */
/** An assistant reply: prose parsed into blocks with inline math, code fences as code blocks. */
@Composable
private fun CCAssistantBlock(block: CCBlock) {
    // CCCrashProofPolicy.layoutText decides which text is laid out for the current streaming
    // state, and everything below works on that result rather than on block.text.
    val text = CCCrashProofPolicy.layoutText(block.text, block.isStreaming)
    val density = LocalDensity.current
    val sizePx = with(density) { BodySize.toPx() }
    // One InlineMathContext serves every prose segment of the reply; it is rebuilt when the text
    // or the pixel size changes.
    val math = remember(text, sizePx) { InlineMathContext(density, sizePx, CCTerm.fgBright.toArgb()) }
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // A single SelectionContainer spans all segments, so one selection can run across prose
        // and code blocks.
        SelectionContainer {
            Column {
                // Segments are split again only when the text changes, and code segments skip the
                // block parser, so markdown inside fences shows verbatim; block.isStreaming feeds
                // both CCProse's cursor flag and its plainFallback flag.
                for (segment in remember(text) { splitCodeBlocks(text) }) when (segment) {
                    is MdSegment.Code -> CCCodeBlock(segment.code, segment.language)
                    is MdSegment.Prose -> CCProse(
                        remember(segment.text) { parseBlocks(segment.text) },
                        block.isStreaming, math, math.inlineContent, block.isStreaming,
                    )
                }
            }
        }
        // The stats line, when present, sits outside the selection area under the reply.
        block.statsLine?.let { ReadingText(it, color = CCTerm.dim, fontSize = 11.sp, fontFamily = Mono) }
    }
}

@Composable
private fun CCThinkingBlock(block: CCBlock) {
    // Thinking starts collapsed, and the flag is saved per block id.
    var expanded by rememberSaveable(block.id) { mutableStateOf(false) }
    // Toggling is off while streaming because the text is shown anyway; the arrow glyph also stays
    // hidden until streaming ends.
    val canToggle = !block.isStreaming
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(
            Modifier.then(if (canToggle) Modifier.clickable { expanded = !expanded } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PulsingAsterisk(animate = block.isStreaming, color = CCTerm.purple)
            val l = com.belmevo.app.util.L10n
            ReadingText(
                text = (if (block.isStreaming) l.ccThinkingActive else l.ccThinkingLabel) + "\u2026",
                modifier = Modifier.padding(start = 5.dp),
                color = CCTerm.dim, fontSize = CodeSize, fontStyle = FontStyle.Italic, fontFamily = Mono,
            )
            if (canToggle) {
                ReadingText(
                    text = if (expanded) " ▾" else " ▸",
                    modifier = Modifier.padding(start = 5.dp),
                    color = CCTerm.dim, fontSize = 8.sp, fontFamily = Mono,
                )
            }
        }
        // Text shows while streaming or when expanded, and never when empty, so a finished block
        // with no text is only its header.
        if ((expanded || block.isStreaming) && block.text.isNotEmpty()) {
            SelectionContainer {
                ReadingText(
                    text = block.text,
                    modifier = Modifier.padding(start = 16.dp, top = 4.dp),
                    color = CCTerm.dim, fontSize = CodeSize, fontStyle = FontStyle.Italic,
                    fontFamily = Mono,
                )
            }
        }
    }
}

@Composable
private fun CCToolUseBlock(block: CCBlock) {
    // Agent blocks have their own inline presentation.
    if (block.toolName == "Agent") {
        CCAgentInlineBlock(block)
        return
    }
    // A missing tool name is shown as "tool".
    val name = block.toolName ?: "tool"
    // Workflow calls use workflowSummary and all other tools use argSummary; the input JSON is
    // preferred, with block.text as the fallback source.
    val summary = remember(block.inputJson, block.text, name) {
        val src = block.inputJson ?: block.text
        if (name == "Workflow") com.belmevo.app.ui.cc.workflowSummary(src)
        else com.belmevo.app.ui.cc.argSummary(src)
    }
    // Running headers never expand; idle ones expand when the summary has a newline or is long,
    // e.g. name "Read" (4 chars) with a 41-char summary totals 45, over 44.
    val isExpandable = ccToolHeaderExpandable(name, summary, block.isRunning)
    // Saved per block id so each block keeps its own expanded state.
    var expanded by rememberSaveable(block.id) {
        mutableStateOf(false)
    }
    // showExpanded stays false for a header that cannot expand even if its saved flag is true, for
    // instance after the header went back to running.
    val showExpanded = isExpandable && expanded

    // Only expandable headers get a click handler and a localized state description, so
    // accessibility services announce a state only where tapping does something.
    val mod = if (isExpandable) {
        Modifier.semantics {
            stateDescription = if (expanded) {
                if (L10n.isZh()) "已展开" else "Expanded"
            } else {
                if (L10n.isZh()) "已收起" else "Collapsed"
            }
        }.clickable(role = Role.Button) { expanded = !expanded }
    } else Modifier

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(mod)
            .padding(vertical = 1.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (block.isRunning) {
            PulsingAsterisk(true, CCTerm.tan)
        } else {
            ReadingText(
                "●",
                modifier = Modifier.padding(top = 2.dp),
                color = CCTerm.tan,
                fontSize = 11.sp
            )
        }
        ReadingText(
            buildAnnotatedString {
                withStyle(SpanStyle(color = CCTerm.fgBright, fontSize = BodySize, fontWeight = FontWeight.Bold)) { append(name) }
                if (summary.isNotEmpty()) {
                    // The collapsed form flattens newlines to spaces so the summary fits the
                    // single allowed line.
                    val shown = if (showExpanded) summary else summary.replace('\n', ' ')
                    withStyle(SpanStyle(color = CCTerm.dim, fontSize = CodeSize)) { append("($shown)") }
                }
                // The running tag is part of the same string, so on one line a long summary can
                // push it into the ellipsis.
                if (block.isRunning) {
                    withStyle(SpanStyle(
                        color = CCTerm.tan, fontSize = CodeSize,
                        fontStyle = FontStyle.Italic
                    )) { append(" · ${L10n.ccRunningTag}") }
                }
            },
            modifier = Modifier
                .weight(1f)
                .padding(start = 7.dp),
            color = CCTerm.fgBright,
            fontFamily = Mono,
            maxLines = if (showExpanded) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (isExpandable) {
            ReadingText(
                if (expanded) "⌄" else "›",
                modifier = Modifier.padding(start = 6.dp),
                color = CCTerm.dim,
            )
        }
    }
}

// Only idle headers whose summary spans lines or is too long for one line can expand.
fun ccToolHeaderExpandable(name: String, summary: String, isRunning: Boolean): Boolean =
    !isRunning && (summary.contains('\n') || name.length + summary.length > 44)

/**
 * Renders a collapsible inline agent block.
 *
 * The header shows the argument summary and a status line; expanding the block
 * shows the task text one page at a time in a selectable surface, with
 * previous/next controls.
 */
@Composable
private fun CCAgentInlineBlock(block: CCBlock) {
    // Both the expansion flag and the current task page are saved per block id.
    var expanded by rememberSaveable(block.id) { mutableStateOf(false) }
    var taskPage by rememberSaveable(block.id) { mutableStateOf(0) }
    val json = block.inputJson ?: block.text
    val summary = remember(json) { argSummary(json) }
    // ccInlineTaskTextPages turns the input into the list of page strings that the expanded view
    // shows one at a time.
    val taskPages = remember(json) { ccInlineTaskTextPages(json) }
    // A saved page index is clamped to the current pages, so an index saved earlier stays in range
    // if the list gets shorter.
    val selectedTaskPage = taskPage.coerceIn(taskPages.indices)
    // No completion state exists here: anything that is not running shows the status-unavailable
    // text.
    val status = when {
        block.isRunning -> if (L10n.isZh) "正在调用" else "Invoking"
        else -> if (L10n.isZh) "任务状态未同步" else "Task status unavailable"
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    // State description, content description and toggle state all derive from
                    // expanded, so they always agree.
                    stateDescription = taskHeaderStateDescription(expanded)
                    contentDescription = taskHeaderContentDescription(expanded)
                    toggleableState = if (expanded) ToggleableState.On else ToggleableState.Off
                }
                .clickable(
                    role = Role.Button,
                    onClick = { expanded = !expanded }
                )
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (block.isRunning) {
                PulsingAsterisk(true, CCTerm.tan)
            } else {
                ReadingText(
                    text = "●",
                    color = CCTerm.tan,
                    fontSize = 11.sp
                )
            }
            // The header is the literal "Agent" followed by the summary; expanding allows it two
            // lines instead of one.
            ReadingText(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = CCTerm.fgBright, fontWeight = FontWeight.Bold)) {
                        append("Agent")
                    }
                    withStyle(SpanStyle(color = CCTerm.dim)) {
                        append("($summary)")
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 7.dp),
                fontSize = BodySize,
                fontFamily = Mono,
                maxLines = if (expanded) 2 else 1,
                overflow = TextOverflow.Ellipsis
            )
            ReadingText(
                text = if (expanded) "⌄" else "›",
                modifier = Modifier.padding(start = 6.dp),
                color = CCTerm.dim
            )
        }
        // The status line is always visible and indented to sit under the header text.
        ReadingText(
            text = "└ $status",
            modifier = Modifier.padding(start = 19.dp),
            color = CCTerm.dim,
            fontSize = 12.sp,
            fontFamily = Mono
        )
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = 19.dp, top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                SelectionContainer {
                    // The page's content description is built from the page index and count, so
                    // assistive output can state which page is shown.
                    CCInlineTaskTextPage(
                        text = taskPages[selectedTaskPage],
                        modifier = Modifier.fillMaxWidth(),
                        rawCodeStyle = true,
                        contentDescription = taskTextPageContentDescription(
                            pageIndex = selectedTaskPage,
                            pageCount = taskPages.size
                        )
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Previous shows only after the first page and Next only before the last; each
                    // stores the clamped index plus or minus one, so on page 2 of 3 both show and
                    // Next stores 2.
                    if (selectedTaskPage > 0) {
                        ReadingText(
                            text = if (L10n.isZh) "上一段" else "Previous",
                            color = CCTerm.blue,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable(
                                    role = Role.Button,
                                    onClick = { taskPage = selectedTaskPage - 1 }
                                )
                                .padding(vertical = 8.dp)
                        )
                    }
                    if (selectedTaskPage + 1 < taskPages.size) {
                        ReadingText(
                            text = if (L10n.isZh) "下一段" else "Next",
                            color = CCTerm.blue,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable(
                                    role = Role.Button,
                                    onClick = { taskPage = selectedTaskPage + 1 }
                                )
                                .padding(vertical = 8.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Creates a collapsed flag state; the helpers below read, write, toggle and describe such states.
 */
private fun createExpandedState(): MutableState<Boolean> {
    val source = mutableStateOf(
        false
    )
    return source
}

private fun isExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setExpanded(
    state: MutableState<Boolean>,
    z: Boolean
) {
    state.value = z
}

/**
 * Creates an index state starting at 0, read and written through readIndex and writeIndex.
 */
private fun createIndexState(): MutableState<Int> {
    val source = mutableStateOf(
        0
    )
    return source
}

private fun readIndex(state: MutableState<Int>): Int {
    return state.value
}

private fun writeIndex(
    state: MutableState<Int>,
    i: Int
) {
    state.value = i
}

/**
 * Writes the same localized Expanded or Collapsed description that CCToolUseBlock sets inline,
 * reading the flag through isExpanded.
 */
private fun describeExpansion(state: MutableState<Boolean>, semantics: SemanticsPropertyReceiver) {
    semantics.stateDescription = if (isExpanded(state)) {
        if (L10n.isZh()) "已展开" else "Expanded"
    } else {
        if (L10n.isZh()) "已收起" else "Collapsed"
    }
}

/**
 * Flips the flag by reading its current value and writing back the opposite.
 */
private fun toggleExpanded(state: MutableState<Boolean>) {
    setExpanded(state, !isExpanded(state))
}

/**
 * Draws the i-th string of the list as a code-sized line; i must be a valid index, since get
 * throws otherwise.
 */
@Composable
private fun CodeLine(list: List<String>, i: Int) {
    ReadingText(list.get(i), color = CCTerm.fgBright, fontSize = CodeSize,
        fontFamily = Mono)
}

/**
 * Writes i - 1 into the state with no bounds check, so the caller keeps the index in range.
 */
private fun decrementIndex(i: Int, state: MutableState<Int>) {
    writeIndex(state, i.dec())
}

/**
 * Writes i + 1 into the state with no bounds check, so the caller keeps the index in range.
 */
private fun incrementIndex(i: Int, state: MutableState<Int>) {
    writeIndex(state, i.inc())
}

// === block rendering ===

// === ASK-QUESTION BLOCK ===============
//
// A "Claude asked a question" label, then each question with its header, text
// and options listed vertically. Option previews stay collapsed until the
// "Show preview" toggle is used. A passive record line closes the card.

@Composable
private fun CCAskQuestionBlock(block: CCBlock) {
    // Preview visibility, reset whenever the block changes.
    var previewOpen by remember(block.id) { mutableStateOf(false) }
    // Questions are parsed again only when the input JSON or text changes, and the input JSON wins
    // over text.
    val questions = remember(block.inputJson, block.text) {
        parseAskQuestions(block.inputJson ?: block.text)
    }
    // anyPreview is true when at least one option of any question has a non-empty preview; it
    // gates the footer toggle.
    val anyPreview = remember(questions) { questions.any { q -> q.options.any { !it.preview.isNullOrEmpty() } } }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(CCTerm.bgRaise)
            .border(1.dp, CCTerm.dim.copy(alpha = 0.30f), RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // label zh: "Claude 提了一个选择题"
        ReadingText(
            text = if (L10n.isZh()) "Claude 提了一个选择题" else "Claude asked a question",
            color = CCTerm.tan, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = Mono,
        )
        // An empty list means no question could be parsed, so the card shows the argSummary hint
        // instead; if that is empty as well, only the label and the record line appear.
        if (questions.isEmpty()) {
            // Unparsed fallback: show a compact args hint instead.
            val arg = argSummary(block.inputJson ?: block.text)
            if (arg.isNotEmpty()) ReadingText(text = arg, color = CCTerm.dim, fontSize = CodeSize, fontFamily = Mono)
        }
        questions.forEach { q ->
            // Header line, semibold + dim, with a multi-select marker appended
            // when the question allows picking more than one.
            Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                // A null or empty header skips the line; a multi-select question gets its marker
                // only through the header, so without a header it shows none.
                if (!q.header.isNullOrEmpty()) {
                    ReadingText(
                        text = (if (q.multiSelect) "${q.header}  ·  " + (if (L10n.isZh()) "可多选" else "Select one or more") else q.header),
                        color = CCTerm.dim, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = Mono,
                    )
                }
                ReadingText(
                    text = q.question, color = CCTerm.fgBright, fontSize = BodySize, fontFamily = Mono,
                )
                // Options render as a vertical list, one row per option.
                q.options.forEach { opt ->
                    ReadingText(
                        text = "•  ${opt.label}", color = CCTerm.fg, fontSize = CodeSize, fontFamily = Mono,
                    )
                    // The description line appears only when the option has a non-empty
                    // description.
                    if (!opt.description.isNullOrEmpty()) {
                        ReadingText(
                            text = opt.description, modifier = Modifier.padding(start = 16.dp),
                            color = CCTerm.dim, fontSize = 11.sp, fontFamily = Mono,
                        )
                    }
                    // Previews render only while the card-wide toggle is open, each in its own
                    // horizontally scrolling box so long preview lines keep their width.
                    if (!opt.preview.isNullOrEmpty() && previewOpen) {
                        Box(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                                .background(QuanemexColors.surface)
                                .horizontalScroll(rememberScrollState()),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            ReadingText(
                                text = opt.preview.trim('\n'), modifier = Modifier.padding(8.dp),
                                color = CCTerm.fg, fontSize = 10.5.sp, fontFamily = Mono,
                            )
                        }
                    }
                }
            }
        }
        // Footer: preview toggle (only when any option carries a preview) + passive record line.
        if (anyPreview) {
            // The arrow and wording flip with previewOpen, so the label always names the action a
            // tap will perform.
            val ansLabel = if (previewOpen) "▾ " + (if (L10n.isZh()) "隐藏预览" else "Hide preview")
                else "▸ " + (if (L10n.isZh()) "显示预览" else "Show preview")
            ReadingText(text = ansLabel, modifier = Modifier.clickable { previewOpen = !previewOpen },
                color = CCTerm.cyan, fontSize = 11.5.sp, fontFamily = Mono)
        }
        // The record line always closes the card, whether or not any question was parsed.
        ReadingText(
            text = if (L10n.isZh()) "选择题记录" else "Question asked",
            color = CCTerm.dim, fontSize = 11.sp, fontStyle = FontStyle.Italic, fontFamily = Mono,
        )
    }
}

// ── Ask User Question + Tool Result ──────────────────────────────────────────

private fun parseAskQuestions(json: String): List<AQQuestion> {
    // Blank input returns no questions without attempting a parse.
    if (json.isBlank()) return emptyList()
    return try {
        // Any exception, such as invalid JSON, is caught below and turns into an empty list.
        val root = JSONObject(json.trim())
        // A root without a "questions" array gives no questions.
        val arr = root.optJSONArray("questions") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val q = arr.optJSONObject(i) ?: return@mapNotNull null
            // Questions with a missing or empty "question" string are skipped, since optString
            // returns "" for a missing key.
            val text = q.optString("question").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val opts = q.optJSONArray("options")?.let { o ->
                (0 until o.length()).mapNotNull { j ->
                    val opt = o.optJSONObject(j) ?: return@mapNotNull null
                    // Options without a "label" key are dropped; description and preview map "" to
                    // null so the renderer can test them with isNullOrEmpty.
                    if (!opt.has("label")) return@mapNotNull null
                    AQOption(opt.optString("label"), opt.optString("description").ifEmpty { null }, opt.optString("preview").ifEmpty { null })
                }
            } ?: emptyList()
            // An empty header becomes null, multiSelect defaults to false, and a missing options
            // array gives a question with no option rows.
            AQQuestion(text, q.optString("header").ifEmpty { null }, q.optBoolean("multiSelect", false), opts)
        }
    } catch (_: Exception) { emptyList() }
}

@Composable
private fun CCToolResultBlock(block: CCBlock) {
    // Plain remember keyed on block.id: the open state survives recomposition but is not saved, so
    // it resets once the item leaves composition.
    var expanded by remember(block.id) { mutableStateOf(false) }
    // split keeps empty strings, so "a\n\nb" gives three lines and blank lines survive into the
    // display.
    val lines = remember(block.text) { block.text.split("\n") }
    // Empty text never counts as collapsed; it shows "(empty)" and no toggle.
    val collapsed = !expanded && block.text.isNotEmpty()
    // Collapsed shows only capPreview's clipped first line, and maxLines = 1 below also ellipsizes
    // it at the available width.
    val displayLines = remember(collapsed, lines) { if (collapsed) capPreview(lines) else lines }

    // Diff coloring: auto-detect from the lines.
    val looksDiff = remember(lines) { looksLikeDiff(lines) }

    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 1.dp)) {
        ReadingText("⎿", color = CCTerm.dim, fontSize = CodeSize, fontFamily = Mono)
        Row(Modifier.weight(1f).padding(start = 7.dp)) {
            SelectionContainer(Modifier.weight(1f)) {
                // Branch order matters: empty beats error and error beats diff colouring, so a
                // failed result is red even when it looks like a diff.
                when {
                    block.text.isEmpty() -> ReadingText("(empty)", color = CCTerm.dim, fontSize = CodeSize, fontFamily = Mono)
                    block.isError -> ReadingText(displayLines.joinToString("\n"), color = CCTerm.red, fontSize = CodeSize, fontFamily = Mono,
                        maxLines = if (collapsed) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                    looksDiff -> ReadingText(diffAnnotated(displayLines), fontSize = CodeSize, fontFamily = Mono,
                        maxLines = if (collapsed) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                    else -> ReadingText(displayLines.joinToString("\n"), color = CCTerm.dim, fontSize = CodeSize, fontFamily = Mono,
                        maxLines = if (collapsed) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                }
            }
            if (block.text.isNotEmpty()) {
                val hint = if (collapsed) (if (L10n.isZh()) "▸ 展开" else "▸ expand")
                           else (if (L10n.isZh()) "▾ 收起" else "▾ collapse")
                ReadingText(hint, color = CCTerm.blue, fontSize = 11.sp, fontFamily = Mono,
                    modifier = Modifier.padding(start = 6.dp).clickable { expanded = !expanded })
            }
        }
    }
}

/** Collapsed image-tool row: "⎿  Image · a.png            ▸ expand"
 *  (label + " · " + filename, mono, text-dim, middle-ellipsized on one line; trailing
 *  "▸ expand" in blue 11sp, start padding 6). Tapping the row calls [onOpen]. */
@Composable
private fun CCToolImageClosedRow(block: CCBlock, onOpen: () -> Unit) {
  val raw = if (L10n.isZh()) "图片" else "Image"
  // A missing media record or file name leaves the label as the bare localized word.
  val filename = block.media?.filename ?: ""
  Row(Modifier
    .fillMaxWidth()
    .clickable(onClick = onOpen)
    .padding(horizontal = 4.dp, vertical = 1.dp),
    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // A transparent ⎿ takes the same width as the visible glyph in CCToolResultBlock, so this
    // label lines up with result rows.
    ReadingText("⎿", color = Color.Transparent, fontFamily = Mono, fontSize = CodeSize)
    // MiddleEllipsis keeps both ends of a long name, so its start and extension stay visible.
    ReadingText(
      text = if (filename.isEmpty()) raw else "$raw · $filename",
      color = CCTerm.dim, fontFamily = Mono, fontSize = CodeSize, maxLines = 1,
      overflow = TextOverflow.MiddleEllipsis, modifier = Modifier.weight(1f).padding(start = 7.dp))
    // The expand label has no click handler of its own; the whole row handles the tap.
    ReadingText(if (L10n.isZh()) "▸ 展开" else "▸ expand", color = CCTerm.blue, fontFamily = Mono,
      fontSize = 11.sp, modifier = Modifier.padding(start = 6.dp))
  }
}

/** Keeps only the first line, clipped to a 120-char budget. Returns the preview [lines]. */
private fun capPreview(lines: List<String>): List<String> {
  // The 120-char budget applies to the first line only: a 300-char first line is cut to its first
  // 120 chars, and any later lines are dropped.
  var remaining = 120
  val out = ArrayList<String>()
  for (l in lines.take(1)) {
    if (remaining <= 0) break
    val piece = l.take(remaining)
    remaining -= piece.length
    out += piece
  }
  return out
}

/** One AnnotatedString: every line painted by its diff prefix (add green / remove red /
 *  hunk cyan / rest dim), '\n' between lines, no trailing newline. */
private fun diffAnnotated(lines: List<String>): AnnotatedString {
  return buildAnnotatedString {
    lines.forEachIndexed { idx, line ->
      withStyle(SpanStyle(color = diffColor(line))) {
        // Each line gets its own coloured span, and an empty line becomes a single space; "\n"
        // goes only between lines, so no trailing blank line appears.
        append(if (line.isEmpty()) " " else line)
      }
      if (idx < lines.lastIndex) append("\n")
    }
  }
}

/** "diffColor(line)": trimmed `@@` -> `cyan`; `+++`/`---` are file headers
 *  -> `dim`; leading `+` -> `green`; leading `-` -> `red`; anything else (context lines) -> `dim`. */
private fun diffColor(line: String): Color {
  // "@@" is checked after trimming, so an indented hunk header is still cyan; "+++" and "---" come
  // before single "+" and "-" so file headers are not coloured as added or removed rows.
  return when {
    line.trim().startsWith("@@") -> CCTerm.cyan   // cyan hunk header, green = added rows only
    line.startsWith("+++") || line.startsWith("---") -> CCTerm.dim
    line.startsWith("+") -> CCTerm.green
    line.startsWith("-") -> CCTerm.red
    else -> CCTerm.dim
  }
}

/** Two real +/- rows (or one hunk marker) means a diff. */
private fun looksLikeDiff(lines: List<String>): Boolean {
  // adds counts every row starting with + or - other than +++ and --- headers; rows "+a" and "-b"
  // give 2, enough for a diff, while a single "-x" row is not.
  var adds = 0
  for (line in lines) {
    // A line beginning with "@@" ends the scan at once with true; this check does not trim, unlike
    // diffColor's.
    if (line.startsWith("@@")) return true
    if (line.startsWith("+") && !line.startsWith("+++")) adds += 1
    if (line.startsWith("-") && !line.startsWith("---")) adds += 1
  }
  return adds >= 2
}

/** Системные строки CC session: по центру, text-dim 10sp; "turn_aborted"
 *  показываем как localized interruption notice. */
@Composable
private fun CCSystemBlock(block: CCBlock) {
  // Only subtype "turn_aborted" is replaced with the localized notice; every other system block
  // shows its own text.
  val text = if (block.subtype == "turn_aborted") L10n.ccInterrupted else block.text
  ReadingText(text, color = CCTerm.dim, fontFamily = Mono, fontSize = 10.sp,
    textAlign = TextAlign.Center,
    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
}

/** Image block. Локальное вложение всегда резолвится с диска; там [CCBlock.media]
 *  используется только как metadata fallback. Otherwise the media is resolved remotely,
 *  with retry through [onRetryMedia]. */
@Composable
private fun CCImageBlock(
  block: CCBlock,
  onResolveMedia: suspend (CCMedia, Boolean) -> String?,
  onRetryMedia: (String) -> Unit,
) {
  // A local file path wins, and media contributes only the file name, falling back to block.text.
  val local = block.localFile
  if (local != null) {
    CCLocalAttachmentImage(local, block.media?.filename ?: block.text)
    return
  }
  // Remote case: RecoveringAgentImage gets the resolver and a retry callback carrying this block's
  // id, and the file name falls back to block.text when media is null.
  RecoveringAgentImage(
    media = block.media,
    filename = block.media?.filename ?: block.text,
    background = CCTerm.bgRaise,
    resolve = onResolveMedia,
    retryMetadata = remember(block, onRetryMedia) { { onRetryMedia(block.id) } },
  )
}

@Composable
private fun CCLocalAttachmentImage(path: String, filename: String) {
  // The thumbnail box is 240dp wide and 160dp tall (240 × 2/3); the request is sized from 240dp in
  // pixels, e.g. 720 px at density 3, and Crop fills the box.
  val thumb = 240.dp
  val ctx = LocalContext.current
  val sizePx = with(LocalDensity.current) { thumb.roundToPx() }
  Column(modifier = Modifier.padding(vertical = 4.dp)) {
    AsyncImage(
      model = ImageRequest.Builder(ctx).data(File(path)).size(sizePx).build(),
      contentDescription = filename,
      modifier =
        Modifier.size(thumb, (thumb.value * 2f / 3f).dp)
          .clip(RoundedCornerShape(8.dp))
          .background(CCTerm.bgRaise),
      contentScale = ContentScale.Crop,
    )
    // The file name is cut to one line no wider than the thumbnail.
    ReadingText(
      filename,
      fontSize = 10.sp,
      color = CCTerm.dim,
      fontFamily = Mono,
      modifier = Modifier.padding(top = 3.dp).widthIn(max = thumb),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}

@Composable
private fun CCImagePlaceholder(filename: String?) {
  // With no file name, the label falls back to the localized word for image.
  val label = filename ?: if (L10n.isZh()) "图片" else "Image"
  Column(
    modifier =
      Modifier.padding(vertical = 4.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(CCTerm.bgRaise)
        .border(1.dp, CCTerm.dim.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
        .padding(horizontal = 12.dp, vertical = 16.dp)
  ) {
    ReadingText("🖼", fontSize = 22.sp)
    ReadingText(label, fontSize = 11.sp, color = CCTerm.dim, fontFamily = Mono, modifier = Modifier.padding(top = 5.dp))
  }
}

/**
 * The single working-status line shown while the assistant is busy:
 *   ✱ Germinating… (4m 12s · ↓ 36.8k tokens)
 *
 * A rotating asterisk glyph, a verb, an optional activity and tip, and the
 * parenthesised elapsed time / token count.
 */
@Composable
fun CCWorkingRow(
    sinceMs: Long,
    tokens: Int,
    activity: String? = null,
    officialVerb: String? = null,
    officialTip: String? = null,
) {
    // Remember when the token count last changed: ↓ for a change within 3s, ↑ otherwise.
    val tokensChangedAt = remember(tokens) { System.currentTimeMillis() }

    // 90ms tick — drives the asterisk rotation and the live elapsed-seconds readout.
    val frame by produceState(0L, sinceMs) { while (true) { delay(90); value += 1 } }
    // The glyph cycles by frame modulo the glyph count; each 90ms tick recomposes the row, which
    // also refreshes elapsed and the token arrow below.
    val glyph   = CCSpinner.asterisk[(frame % CCSpinner.asterisk.size).toInt()]
    // Whole seconds since sinceMs, clamped to 0 when the start time lies in the future.
    val elapsed = ((System.currentTimeMillis() - sinceMs) / 1000).coerceAtLeast(0)
    // A non-blank officialVerb wins; otherwise the index is start second plus elapsed/20, modulo
    // the list size, so the verb changes every 20 s, e.g. sinceMs 10_000 with 45 s elapsed gives
    // 10 + 2 = 12.
    val verb    = officialVerb?.takeIf { it.isNotBlank() }
        ?: CCSpinner.claude[(((sinceMs / 1000).coerceAtLeast(0) + (elapsed / 20)) % CCSpinner.claude.size).toInt()]

    // Assemble the metadata pieces inside parentheses, separated by " · ".
    val parts = mutableListOf<String>()
    // Under one second no time is shown; formatting the seconds is left to
    // CCOfficialTuiStatusPolicy.
    if (elapsed >= 1) {
        parts += CCOfficialTuiStatusPolicy.formatElapsedSeconds(elapsed.toInt())
    }
    if (tokens > 0) {
        // The comparison runs on every tick, so the arrow flips about 3 s after the last change of
        // the token count without any other trigger.
        val recent = System.currentTimeMillis() - tokensChangedAt < 3_000
        val arrow = if (recent) "↓" else "↑"
        parts += when {
            // 36_800 tokens gives "36.8k tokens" and 999 gives "999 tokens"; zero or fewer tokens
            // adds no part.
            tokens >= 1000 -> "$arrow ${"%.1f".format(tokens / 1000.0)}k tokens"
            else           -> "$arrow $tokens tokens"
        }
    }

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReadingText(glyph, color = CCTerm.tan, fontSize = BodySize,
            fontWeight = FontWeight.Bold, fontFamily = Mono)
        // verb + parenthesised metadata in one flowing line
        val lbl = buildAnnotatedString {
            withStyle(SpanStyle(color = CCTerm.tan)) { append("$verb…") }
            activity?.let { act ->
                withStyle(SpanStyle(color = CCTerm.dim)) { append(" · $act") }
            }
            // A non-blank tip starts a new line within the same label, so the parenthesised
            // metadata ends up after the tip.
            officialTip?.takeIf { it.isNotBlank() }?.let { tip ->
                withStyle(SpanStyle(color = CCTerm.dim)) { append("\nTip: $tip") }
            }
            // The parentheses appear only when there is a part to show; with neither time nor
            // tokens the label ends after the verb, activity and tip.
            if (parts.isNotEmpty()) {
                withStyle(SpanStyle(color = CCTerm.dim)) { append(" (" + parts.joinToString(" · ") + ")") }
            }
        }
        ReadingText(lbl, Modifier.padding(start = 8.dp), fontSize = 12.sp, fontFamily = Mono)
    }
}

/**
 * The ✻ decorative mark — pulses (opacity 0.35↔1, 650ms) while [animate] is true.
 */
@Composable
private fun PulsingAsterisk(animate: Boolean, color: Color, size: TextUnit = CodeSize) {
    // The infinite transition is created only in the animated branch; a static mark stays at full
    // opacity and runs no animation.
    val alpha = if (animate) {
        val tr = rememberInfiniteTransition(label = "asterisk")
        tr.animateFloat(
            initialValue = 0.35f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
            label = "asteriskAlpha",
        ).value
    } else 1f
    ReadingText("✻", Modifier.alpha(alpha), color = color, fontSize = size,
        fontWeight = FontWeight.Bold, fontFamily = Mono)
}

// ── Markdown-ish segmentation ────────────────────────────────────────────────

private fun splitCodeBlocks(text: String): List<MdSegment> {
    // The lazy body pairs each opening fence with the nearest following ```; the tag is letters
    // only and the newline after it is optional, so an unclosed fence matches nothing and stays in
    // prose.
    val regex = Regex("```([a-zA-Z]*)\\n?([\\s\\S]*?)```")
    val out = mutableListOf<MdSegment>()
    var last = 0
    regex.findAll(text).forEach { mr ->
        if (mr.range.first > last) {
            val pre = text.substring(last, mr.range.first)
            if (pre.isNotEmpty()) out += MdSegment.Prose(pre)
        }
        // Group 2 is the body, which keeps its trailing newline for CCCodeBlock to trim; an empty
        // language tag becomes null.
        out += MdSegment.Code(mr.groupValues[2], mr.groupValues[1].ifEmpty { null })
        // last moves to the character just after the closing fence.
        last = mr.range.last + 1
    }
    if (last < text.length) {
        val rest = text.substring(last)
        if (rest.isNotEmpty()) out += MdSegment.Prose(rest)
    }
    // Empty input still yields one empty prose segment, so callers always get at least one;
    // "a```kt\nx\n```b" gives Prose("a"), Code("x\n", "kt") and Prose("b").
    if (out.isEmpty()) out += MdSegment.Prose(text)
    return out
}

// ── Block parser: display $$ math split out, the rest parsed line by line ────

private fun parseBlocks(text: String): List<Block> {
    val blocks = mutableListOf<Block>()
    // Display math is split off before line parsing, so a formula is never broken into paragraphs;
    // text spans append into the same list, keeping source order.
    for (span in MathRenderer.splitDisplayMath(text)) {
        when (span) {
            is MathRenderer.Span.Display -> blocks += Block.Math(span.latex)
            is MathRenderer.Span.Text    -> parseBlockLines(span.text, blocks)
        }
    }
    return blocks
}

private fun parseBlockLines(text: String, out: MutableList<Block>) {
    // Lines are trimmed before classifying, so indentation is dropped and nested lists flatten to
    // one level.
    val lines = text.split("\n")
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()
        when {
            // Blank lines produce nothing, and each non-blank line becomes its own block;
            // paragraphs are never merged across lines.
            trimmed.isEmpty() -> Unit
            // A table starts only when a "|" line is directly followed by a line MarkdownTables
            // accepts as a separator.
            trimmed.startsWith("|") && i + 1 < lines.size && isTableSeparator(lines[i + 1].trim()) -> {
                val rows = mutableListOf<List<String>>()
                rows.add(tableCells(trimmed))
                // Skips the header and separator; body rows continue while lines start with "|"
                // and have more than one character.
                i += 2
                while (i < lines.size && lines[i].trim().startsWith("|") && lines[i].trim().length > 1) {
                    rows.add(tableCells(lines[i].trim()))
                    i++
                }
                out.add(Block.Table(rows))
                // continue skips the i++ below, since i already points at the first line after the
                // table.
                continue
            }
            else -> {
                // Classification order is heading, then "> " quote, then list item, else
                // paragraph, so "# - x" is a heading with text "- x".
                val h = parseHeading(trimmed)
                if (h != null) out.add(h)
                else if (trimmed.startsWith("> ")) out.add(Block.Quote(trimmed.removePrefix("> ")))
                else {
                    val li = parseListItem(trimmed)
                    if (li != null) out.add(li)
                    else out.add(Block.Para(trimmed))
                }
            }
        }
        i++
    }
}

private fun parseHeading(line: String): Block.Heading? {
    var level = 0
    // Counts the leading '#' characters.
    while (level < line.length && line[level] == '#') level++
    if (level in 1..4 && line.length > level && line[level] == ' ') {
        // Needs 1 to 4 hashes and then a space: "## Title" gives level 2 with "Title", while
        // "##### x", "#x" and "#" return null and fall through to the other rules.
        return Block.Heading(level, line.substring(level + 1))
    }
    return null
}

private fun parseListItem(line: String): Block.ListItem? {
    return when {
        // Lines starting "- " or "* " become unordered items with the prefix removed.
        line.startsWith("- ") -> Block.ListItem(ordered = false, marker = "•", content = line.removePrefix("- "))
        line.startsWith("* ") -> Block.ListItem(ordered = false, marker = "•", content = line.removePrefix("* "))
        else -> {
            // The ordered form is digits, '.', then a space: "12. done" gives marker "12" with
            // content "done", while "1.5 x", ". x", "a. x" and "1." all return null.
            val dot = line.indexOf('.')
            if (dot <= 0 || dot + 1 >= line.length || line[dot + 1] != ' ') null
            else if (line.substring(0, dot).all { it.isDigit() }) {
                Block.ListItem(ordered = true, marker = line.substring(0, dot), content = line.substring(dot + 2))
            } else null
        }
    }
}

/**
 * Both table helpers delegate to MarkdownTables, so this parser follows its separator and cell
 * rules.
 */
private fun isTableSeparator(trimmed: String): Boolean =
    MarkdownTables.isSeparator(trimmed)

private fun tableCells(trimmed: String): List<String> =
    MarkdownTables.cells(trimmed)

/**
 * Scans left to right, trying bold-italic, bold, italic, inline code, image, link, then inline
 * math at each position; a construct without its closing delimiter falls through and its character
 * is kept as plain text.
 */
private fun inline(text: String, math: InlineMathContext? = null): AnnotatedString {
    return buildAnnotatedString {
        var i = 0
        val plain = StringBuilder()
        // Plain characters are buffered and flushed before each styled span, so the output keeps
        // the input order.
        fun flush() {
            if (plain.isNotEmpty()) {
                append(plain.toString())
                plain.clear()
            }
        }
        while (i < text.length) {
            when {
                // An unclosed "***" falls back to the "**" branch below.
                text.startsWith("***", i) && closeAt(text, "***", i + 3) >= 0 -> {
                    val end = closeAt(text, "***", i + 3)
                    flush()
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, fontStyle = FontStyle.Italic)) {
                        append(text.substring(i + 3, end))
                    }
                    i = end + 3
                    continue
                }
                // An unclosed "**" leaves the when and its first '*' becomes plain, then the next
                // '*' tries italic; "**a" renders unchanged as "**a".
                text.startsWith("**", i) -> {
                    val end = closeAt(text, "**", i + 2)
                    if (end >= 0) {
                        flush()
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                            append(text.substring(i + 2, end))
                        }
                        i = end + 2
                        continue
                    }
                }
                // Italic needs a next char that is neither '*' nor a space, so "a * b" keeps its
                // asterisk.
                text[i] == '*' && i + 1 < text.length && text[i + 1] != '*' && text[i + 1] != ' ' -> {
                    val end = closeAt(text, "*", i + 1)
                    if (end >= 0) {
                        flush()
                        withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(text.substring(i + 1, end)) }
                        i = end + 1
                        continue
                    }
                }
                // A backtick directly followed by another backtick does not open code at that
                // position and is kept as plain text.
                text[i] == '`' && !(i + 1 < text.length && text[i + 1] == '`') -> {
                    val end = closeAt(text, "`", i + 1)
                    if (end >= 0) {
                        flush()
                        withStyle(SpanStyle(color = CCTerm.fgBright, fontFamily = Mono, background = CCTerm.bgRaise)) {
                            append(text.substring(i + 1, end))
                        }
                        i = end + 1
                        continue
                    }
                }
                // Image markup "![alt](u)" is consumed whole, so neither alt text nor URL appears.
                text[i] == '!' && i + 1 < text.length && text[i + 1] == '[' -> {
                    val link = scanLinkEnd(text, i + 1)
                    if (link >= 0) {
                        // Markdown image syntax is dropped.
                        flush()
                        i = link
                        continue
                    }
                }
                // A valid link shows only its label, underlined in blue with a URL annotation; a
                // '[' without a following "](...)" stays plain.
                text[i] == '[' -> {
                    val link = scanLink(text, i)
                    if (link != null) {
                        flush()
                        pushLink(
                            LinkAnnotation.Url(
                                link.url,
                                TextLinkStyles(style = SpanStyle(color = CCTerm.blue, textDecoration = TextDecoration.Underline))
                            )
                        )
                        append(link.label)
                        pop()
                        i = link.end
                        continue
                    }
                }
            }
            // Math is tried only with a context and only at '\\' or '$'; if no formula matches,
            // the character is kept as plain.
            if (math != null && (text[i] == '\\' || text[i] == '$')) {
                val (tex, afterMath) = MathRenderer.matchInlineMath(text, i) ?: Pair(null, -1)
                if (tex != null) {
                    flush()
                    // When tryAppend declines, the loop falls through and appends the current
                    // character as plain; the text flushed just before stays where it was.
                    if (math.tryAppend(this, tex)) {
                        i = afterMath
                        continue
                    }
                }
            }
            plain.append(text[i])
            i++
        }
        flush()
    }
}

/**
 * Returns the first index at or after start where delim occurs, or -1; closeAt("a**b**", "**", 3)
 * gives 4.
 */
private fun closeAt(s: String, delim: String, start: Int): Int {
    var i = start
    // The bound keeps regionMatches from reading past the end, and a start beyond it returns -1 at
    // once.
    while (i <= s.length - delim.length) {
        if (s.regionMatches(i, delim, 0, delim.length)) return i
        i++
    }
    return -1
}

/**
 * Takes the first ']' after the '[' and the first ')' after "(": "[doc](u)" gives label "doc", the
 * trimmed URL "u", and an end just past ')'.
 */
private fun scanLink(text: String, start: Int): ParsedLink? {
    if (text[start] != '[') return null
    val close = text.indexOf(']', start + 1)
    if (close < 0 || close + 1 >= text.length || text[close + 1] != '(') return null
    val urlEnd = text.indexOf(')', close + 2)
    if (urlEnd < 0) return null
    return ParsedLink(
        label = text.substring(start + 1, close),
        url = text.substring(close + 2, urlEnd).trim(),
        end = urlEnd + 1
    )
}

/**
 * Same scan as scanLink but returns only the end index, or -1, for skipping image markup.
 */
private fun scanLinkEnd(text: String, bracketStart: Int): Int {
    val close = text.indexOf(']', bracketStart + 1)
    if (close < 0 || close + 1 >= text.length || text[close + 1] != '(') return -1
    val urlEnd = text.indexOf(')', close + 2)
    return if (urlEnd < 0) -1 else urlEnd + 1
}

/**
 * Tries the known keys in list order and returns the first non-empty string value with newlines
 * flattened: {"command":"ls\nx"} gives "ls x".
 */
private fun argSummary(text: String): String {
    val t = text.trim()
    if (t.isEmpty()) return ""
    val knownKeys = listOf("command", "file_path", "path", "pattern", "url", "description", "prompt", "query")
    for (key in knownKeys) {
        val value = jsonStringValue(t, key)
        if (!value.isNullOrEmpty()) return value.replace("\n", " ")
    }
    // Text that starts with "{" but has none of the keys gives "", so raw JSON is not shown; other
    // text is returned with newlines flattened.
    if (t.startsWith("{")) return ""
    return t.replace("\n", " ")
}

/**
 * Needs object-like text: {"name":"build","task":"lint"} gives "build: lint"; without a name it
 * falls back to description, and otherwise returns "".
 */
private fun workflowSummary(text: String): String {
    val t = text.trim()
    if (t.isEmpty() || !t.startsWith("{")) return ""
    val name = jsonStringValue(t, "name")
    if (!name.isNullOrEmpty()) {
        // ?: skips only null, so a present but empty "question" ends the chain and the summary is
        // the name alone.
        val detail = jsonStringValue(t, "question")
            ?: jsonStringValue(t, "task")
            ?: jsonStringValue(t, "prompt")
            ?: jsonStringValue(t, "query")
            ?: jsonStringValue(t, "description")
        val summary = if (detail.isNullOrEmpty()) name else "$name: $detail"
        return summary.replace("\n", " ")
    }
    val description = jsonStringValue(t, "description")
    if (!description.isNullOrEmpty()) return description.replace("\n", " ")
    return ""
}

// Reads the string value of the first occurrence of key from JSON-like text, without a full parser.
private fun jsonStringValue(json: String, key: String): String? {
    // Finds the first occurrence of the quoted key anywhere in the text, at any nesting depth, not
    // only at the top level.
    val token = "\"$key\""
    val keyIndex = json.indexOf(token)
    if (keyIndex < 0) return null
    var i = keyIndex + token.length
    // Only spaces, tabs and colons are skipped, so a newline between key and value yields null.
    while (i < json.length && (json[i] == ' ' || json[i] == ':' || json[i] == '\t')) i++
    if (i >= json.length || json[i] != '"') return null
    // Moves past the opening quote of the value.
    i++
    val value = StringBuilder()
    while (i < json.length) {
        val c = json[i]
        if (c == '\\' && i + 1 < json.length) {
            when (val next = json[i + 1]) {
                'n' -> value.append('\n')
                't' -> value.append('\t')
                '"' -> value.append('"')
                '\\' -> value.append('\\')
                else -> value.append(next)
            }
            i += 2
            continue
        }
        // An unescaped quote ends the value; an unterminated string returns what was read, and a
        // non-string value returns null because a quote is required.
        if (c == '"') break
        value.append(c)
        i++
    }
    return value.toString()
}

@Composable
fun CCTaskListPanel(
    list: CCTodoList,
    collapsed: Boolean,
    onToggleCollapse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(CCTerm.bgRaise),
    ) {
        // The whole header row toggles collapse; the summary counts come straight from the list.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggleCollapse)
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .height(22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReadingText(
                L10n.ccTaskSummary(list.pendingCount, list.inProgressCount, list.completedCount),
                modifier = Modifier.weight(1f),
                color = CCTerm.dim,
                fontSize = 11.sp,
                fontFamily = Mono,
            )
            ReadingText(
                if (collapsed) "▸" else "▾",
                color = CCTerm.dim,
                fontSize = 11.sp,
                fontFamily = Mono,
            )
        }
        if (!collapsed) {
            // The open list is capped at 242dp and scrolls inside the panel.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 242.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 10.dp, end = 10.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                list.items.forEach { CCTaskRow(it) }
            }
        }
    }
}

@Composable
private fun CCTaskRow(item: CCTodoItem) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The vals are declared unassigned and each when branch sets all five exactly once, which
        // Kotlin's definite-assignment check enforces.
        val marker: String
        val markerColor: Color
        val text: String
        val textColor: Color
        val lineThrough: Boolean
        when {
            // In-progress wins over completed when both are set, and an in-progress item shows
            // activeForm when present.
            item.isInProgress -> {
                marker = "▶"
                markerColor = CCTerm.tan
                text = item.activeForm ?: item.content
                textColor = CCTerm.tan
                lineThrough = false
            }
            item.isCompleted -> {
                marker = "✓"
                markerColor = CCTerm.green
                text = item.content
                textColor = CCTerm.dim
                lineThrough = true
            }
            else -> {
                marker = "☐"
                markerColor = CCTerm.dim
                text = item.content
                textColor = CCTerm.dim
                lineThrough = false
            }
        }
        ReadingText(marker, fontSize = 11.sp, fontFamily = Mono, color = markerColor)
        Column(modifier = Modifier.weight(1f)) {
            ReadingText(
                text,
                fontSize = 12.sp,
                color = textColor,
                textDecoration = if (lineThrough) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The blocked-by line appears only when the item lists blockers.
            if (item.blockedBy.isNotEmpty()) {
                ReadingText(
                    L10n.ccTaskBlockedBy(item.blockedBy),
                    fontSize = 10.sp,
                    color = CCTerm.dim,
                )
            }
        }
    }
}

@Composable
fun CCSubagentRosterPanel(
    agents: List<CCSubagentRosterAgent>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Measured size of the summary; the popup is only shown once it has a width.
    val summarySize = remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val shape = RoundedCornerShape(8.dp)
    val borderColor = Color(0xFFE0E0E0)
    // onSizeChanged records the summary's measured size, which the popup content reads to match
    // its width.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        CCSubagentRosterSummary(
            agents = agents,
            expanded = expanded,
            onToggle = onToggle,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .onSizeChanged { summarySize.value = it }
                    .clip(shape)
                    .background(Color.White)
                    .border(0.5.dp, borderColor, shape),
        )
        // The popup appears only once a non-zero width has been measured, so it never opens at
        // zero width on the first frame.
        if (expanded && summarySize.value.width > 0) {
            // A focusable popup receives back presses and outside taps, which arrive as
            // onDismissRequest.
            Popup(
                alignment = Alignment.BottomCenter,
                onDismissRequest = onDismiss,
                properties = PopupProperties(focusable = true),
            ) {
                // Inside the popup the summary's toggle is wired to onDismiss, so tapping it
                // closes the popover instead of calling onToggle.
                ccSubagentRosterPanelContent(
                    layoutDensity = density,
                    rosterPopoverShape = shape,
                    rosterPopoverMaxWidth = summarySize,
                    agents = agents,
                    onToggle = onDismiss,
                )
            }
        }
    }
}

// Popover content of the subagent roster panel: the roster list, a divider and the expanded summary bar.
@Composable
private fun ccSubagentRosterPanelContent(
  layoutDensity: Density,
  rosterPopoverShape: RoundedCornerShape,
  rosterPopoverMaxWidth: MutableState<IntSize>,
  agents: List<CCSubagentRosterAgent>,
  onToggle: () -> Unit,
) {
  // Height is capped at 55% of screen height, e.g. 440dp on an 800dp screen.
  val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.55f).dp
  // Width is the summary's measured pixel width, converted with the density captured outside the
  // popup.
  Column(
    modifier =
      Modifier
        .width(with(layoutDensity) { rosterPopoverMaxWidth.value.width.toDp() })
        .heightIn(max = maxHeight)
        .clip(rosterPopoverShape)
        .background(Color.White)
        .border(0.5.dp, Color(0xFFE0E0E0), rosterPopoverShape),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // weight(1f, fill = false) lets the list take its natural height when short but shrink and
    // scroll when space runs out, keeping the divider and summary visible.
    CCSubagentRosterOverlay(agents = agents, modifier = Modifier.weight(1f, fill = false))
    Box(
      Modifier
        .padding(horizontal = 12.dp)
        .fillMaxWidth()
        .height(0.5.dp)
        .background(Color(0xFFEDEDED)),
    )
    // This summary is always marked expanded, so its chevron points down.
    CCSubagentRosterSummary(
      agents = agents,
      expanded = true,
      onToggle = onToggle,
    )
  }
}

@Composable
private fun CCSubagentRosterSummary(
  agents: List<CCSubagentRosterAgent>,
  expanded: Boolean,
  onToggle: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The running count and latest activity both come from CCSubagentRosterPolicy.
  val running = CCSubagentRosterPolicy.runningCount(agents)
  val latest = CCSubagentRosterPolicy.latestActivity(agents)
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .height(28.dp)
        .clickable(role = Role.Button, onClick = onToggle)
        .padding(horizontal = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // The progress indicator is shown whatever the running count is.
    CircularProgressIndicator(Modifier.size(10.dp), color = CCTerm.tan, strokeWidth = 1.dp)
    ReadingText(
      text = L10n.ccSubagentRosterSummary(running, null),
      color = CCTerm.fg,
      fontSize = 11.sp,
      maxLines = 1,
    )
    // With no latest activity the suffix is empty; weight(1f) gives it the remaining width and
    // pushes the chevron to the end.
    val suffix = latest?.let { "·  $it" }.orEmpty()
    ReadingText(
      text = suffix,
      modifier = Modifier.weight(1f),
      color = Color(0xFF7A7A7A),
      fontSize = 11.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    // The chevron points down when expanded and up when collapsed.
    Icon(
      imageVector = if (expanded) LucideIcons.ChevronDown else LucideIcons.ChevronUp,
      contentDescription = null,
      modifier = Modifier.size(14.dp),
      tint = Color(0xFF7A7A7A),
    )
  }
}

@Composable
private fun CCSubagentRosterOverlay(
    agents: List<CCSubagentRosterAgent>,
    modifier: Modifier = Modifier
) {
    // 1s heartbeat: while any agent is running, nowMs ticks every second so the
    // rows re-render their elapsed time. Restarted whenever anyRunning changes.
    val anyRunning = agents.any { it.isRunning }
    // Keyed on anyRunning: with no agent running the loop ends at once and nowMs stops ticking,
    // and when that changes the key restarts the producer.
    val nowMs by produceState(initialValue = System.currentTimeMillis(), anyRunning) {
        while (anyRunning) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Every row gets the same nowMs, so all elapsed times advance together.
        agents.forEach { agent ->
            CCSubagentRosterRow(agent = agent, nowMs = nowMs)
        }
    }
}

@Composable
private fun CCSubagentRosterRow(agent: CCSubagentRosterAgent, nowMs: Long) {
    // The meta text is computed for the shared nowMs, so it changes with each tick.
    val meta = CCSubagentRosterPolicy.meta(agent, nowMs)
    // Finished agents show their status in front of the meta text.
    val statusMeta = if (agent.isRunning) {
        meta
    } else {
        // Finished agents show status then meta, dropping empty parts: status "done" with meta
        // "12s" gives "done · 12s", and empty meta leaves only the status.
        listOf(L10n.ccSubagentStatus(agent.status), meta)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }
    val description = agent.description?.takeIf { it.isNotEmpty() }
    // Title fallback is description, then agentType, then the localized untitled text, each only
    // when non-empty.
    val title = description
        ?: agent.agentType?.takeIf { it.isNotEmpty() }
        ?: L10n.ccSubagentUntitled
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            ReadingText(
                text = title,
                modifier = Modifier.weight(1f),
                color = CCTerm.fg,
                fontSize = 12.sp,
            )
            if (statusMeta.isNotEmpty()) {
                ReadingText(
                    text = statusMeta,
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color(0xFF7A7A7A),
                    fontSize = 10.sp,
                    fontFamily = Mono,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
        }
        // The agent type gets its own line only when the description is used as the title.
        val type = agent.agentType
        // The type line appears only when the description is the title; with description "Scan
        // repo" and type "explorer", "explorer" shows beneath it.
        if (!type.isNullOrEmpty() && description != null) {
            ReadingText(
                text = type,
                color = Color(0xFF7A7A7A),
                fontSize = 11.sp,
            )
        }
        val activity = agent.activity
        // The activity line appears only when the agent reports non-empty activity.
        if (!activity.isNullOrEmpty()) {
            ReadingText(
                text = activity,
                modifier = Modifier.padding(top = 2.dp),
                color = Color(0xFF7A7A7A),
                fontSize = 11.sp,
                fontFamily = Mono,
            )
        }
    }
}
