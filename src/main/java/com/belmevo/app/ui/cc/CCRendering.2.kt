package com.belmevo.app.ui.cc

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

private val Mono = FontFamily.Monospace
private val BodySize = 13.sp

@Composable
private fun CCUserBlock(block: CCBlock, onRetry: () -> Unit, onDiscard: () -> Unit = {}) {
    val itemKey = block.id
    // Keyed on block.id so each block keeps its own expanded flag across recomposition and
    // configuration changes. A new id starts collapsed.
    var isExpanded by rememberSaveable(itemKey) { mutableStateOf(false) }
    // Recomputed only when the text or the expanded flag changes, not on every recomposition.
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
        // IntrinsicSize.Min gives this Row a definite height, the content column's height. Without
        // it, the stripe's fillMaxHeight has no bounded height to fill.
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
                    // Visibility depends on both the sending and the failed flags, combined by
                    // ccShowsSendingSpinner.
                    if (ccShowsSendingSpinner(block.sending, block.failed)) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .padding(top = 2.dp, end = 6.dp)
                                .size(11.dp),
                            color = CCTerm.cyan,
                            strokeWidth = 1.4.dp,
                        )
                    }
                    ReadingText(
                        text = ">",
                        color = CCTerm.cyan,
                        fontSize = BodySize,
                        fontWeight = FontWeight.Bold,
                        fontFamily = Mono,
                    )
                    // Only the message text is selectable. The ">" prompt sits outside the
                    // SelectionContainer, so it stays out of copied text.
                    SelectionContainer(modifier = Modifier.padding(start = 8.dp)) {
                        Text(
                            text = preview.visibleText,
                            color = CCTerm.bright,
                            fontSize = BodySize,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Mono,
                        )
                    }
                }
                // The toggle appears only when userPreview reports the text as foldable. Otherwise
                // the full preview text is shown with no toggle.
                if (preview.foldable) {
                    // Collapse when expanded. Otherwise the label names the hidden line count when
                    // it is positive, and falls back to a generic show-all label when hiddenLines
                    // is zero or less.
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
                // A waiting block offers Delete but no Retry. Discarding goes through the same
                // onDiscard as the failed row.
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
                // The queued caption depends on the queued, sending and failed flags together, so
                // queued alone does not decide it.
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
                        // An explicit failureReason always wins. Without one, the text depends on
                        // retryAllowed: a retryable-failure message, or an awaiting-confirmation
                        // message when retry is not allowed.
                        val failureText = block.failureReason
                            ?: if (block.retryAllowed) {
                                L10n.codexDeliveryFailedRetryable
                            } else {
                                L10n.ccDeliveryAwaitingConfirmation
                            }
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
                        // Delete is shown in every failed state, even when retry is not allowed.
                        // It is red only alongside a Retry action.
                        ReadingText(
                            text = L10n.codexDeliveryDelete,
                            color = if (block.retryAllowed) QuanemexColors.error else CCTerm.dim,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Mono,
                            modifier = Modifier.clickable(onClick = onDiscard),
                        )
                    }
                    // Extra detail is shown only for failed blocks, on its own line below the
                    // action row. A null detail adds nothing.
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
