/*
 * Renders a scrollable review page for one CursorReview: title, summary, line counts, changed
 * paths, selectable diff text, and action buttons. Data flows one way from `review` into the
 * layout. User actions leave only through `onRefresh`, `onMerge` and the URI handler, so the
 * caller must supply a new `review` and `mergeInProgress` to reflect the outcome. Two local flags
 * gate two dialogs drawn after the column. Merging takes two steps: the button only opens the
 * confirmation, and the dialog's confirm action is what calls `onMerge`.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * 移动审查 UI：变更文件 + diff 文本 + PR 摘要 + 可选 squash 合并入口。
 *
 * - mergeInProgress 只驱动进度态，不锁死整屏。
 * - 合并前会弹二次确认，确认后直接调 onMerge。
 */
@Composable
fun CursorReviewScreen(
    review: CursorReview,
    onRefresh: () -> Unit,
    onMerge: (CursorReview) -> Unit,
    mergeInProgress: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Keyed on `review`, so this flag resets to false whenever the caller passes a review that is
    // not equal to the previous one. A confirmation opened for one review does not carry over to
    // the next.
    var showConfirm by remember(review) { mutableStateOf(false) }
    val handler = LocalUriHandler.current
    // This flag is not keyed, so an open link-error dialog stays up across review changes until it
    // is dismissed.
    var showUrlError by remember { mutableStateOf(false) }

    // The whole column scrolls vertically, so a long diff or file list lengthens the page instead
    // of getting its own vertical scroller.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = if (L10n.isZh()) "审查变更" else "Review changes",
            color = QuanemexColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = review.summary,
            color = QuanemexColors.textPrimary,
            fontSize = 15.sp,
        )
        // With 12 additions and 3 deletions this reads "+12" and "−3". The second sign is a
        // typographic minus, not an ASCII hyphen.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(
                text = "+${review.additions}",
                color = Color(0xFF34C759),
            )
            Text(
                text = "−${review.deletions}",
                color = QuanemexColors.error,
            )
        }
        // Emits one row per entry, in list order. An empty list shows no rows and leaves no
        // placeholder.
        review.files.forEach { path ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(QuanemexColors.surface, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The null description marks the icon as decorative, so accessibility services
                // read only the path text beside it.
                Icon(
                    imageVector = LucideIcons.fileText,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = QuanemexColors.textPrimary,
                )
                Text(
                    text = path,
                    color = QuanemexColors.textPrimary,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        // A diff that is empty or only whitespace hides the whole box, not just the text.
        if (review.diff.isNotBlank()) {
            // Wrapping the box lets the user select and copy the diff text.
            SelectionContainer {
                // Background and padding come before `horizontalScroll`. The rounded card
                // therefore stays fixed while long diff lines scroll sideways inside the padding.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(QuanemexColors.surface, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                        .horizontalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = review.diff,
                        color = QuanemexColors.textPrimary,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
        OutlinedButton(
            onClick = onRefresh,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(
                imageVector = LucideIcons.rotateCcw,
                contentDescription = null,
                modifier = Modifier.size(16.dp).padding(end = 4.dp),
            )
            Text(if (L10n.isZh()) "重新审查" else "Refresh review")
        }
        // The link button appears only when a URL is present. If `openUri` throws, `runCatching`
        // records the failure and the error dialog is shown. A successful open sets the flag back
        // to false.
        review.pullRequestUrl?.let { url ->
            OutlinedButton(
                onClick = {
                    showUrlError = runCatching { handler.openUri(url) }.isFailure
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(
                    imageVector = LucideIcons.externalLink,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).padding(end = 4.dp),
                )
                Text(if (L10n.isZh()) "在 GitHub 打开" else "Open on GitHub")
            }
        }
        // All three values must be non-null; if any is missing, the merge button is not shown at
        // all. It is disabled while `mergeInProgress` is true, which blocks opening a second
        // confirmation during a running merge.
        if (review.pullRequestNumber != null && review.expectedHeadSha != null && review.confirmationToken != null) {
            Button(
                onClick = { showConfirm = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !mergeInProgress,
            ) {
                if (mergeInProgress) {
                    // The spinner appears only while the button is disabled, taking the place of a
                    // busy label.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp).padding(end = 6.dp),
                        color = Color.White,
                        strokeWidth = 1.5.dp,
                    )
                }
                // For pull request number 42 the label reads "Squash merge PR #42".
                Text(
                    if (L10n.isZh()) "Squash 合并 PR #${review.pullRequestNumber}"
                    else "Squash merge PR #${review.pullRequestNumber}"
                )
            }
        }
    }

    // The dialogs sit outside the column, so they are not part of the scrolled content and survive
    // scrolling.
    if (showUrlError) {
        AlertDialog(
            onDismissRequest = { showUrlError = false },
            confirmButton = {
                TextButton(onClick = { showUrlError = false }) {
                    Text(if (L10n.isZh()) "好" else "OK")
                }
            },
            text = { Text(if (L10n.isZh()) "无法打开链接。" else "Could not open the link.") },
        )
    }

    // Confirm clears the flag first and then passes the review from the current composition to
    // `onMerge`. Cancel or an outside tap only clears the flag, so `onMerge` is never called. The
    // confirm action is also disabled if a merge starts while the dialog is open.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirm = false
                        onMerge(review)
                    },
                    enabled = !mergeInProgress,
                ) {
                    Text(if (L10n.isZh()) "确认合并" else "Confirm merge")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) {
                    Text(if (L10n.isZh()) "取消" else "Cancel")
                }
            },
            title = { Text(if (L10n.isZh()) "确认 Squash 合并" else "Confirm squash merge") },
        )
    }
}
