/*
 * Shows a full-screen, paged list of activity items that is driven entirely by the
 * `computerLinkActivity` state on `SettingsViewModel`. Entering and leaving the screen opens and
 * closes a session on the view model. Every load goes through view-model calls: pull-to-refresh
 * and the Retry rows reload, the end-of-list spinner requests the next page, and a failed next
 * page has its own retry call. From the state the body shows exactly one of these: a skeleton, a
 * failure row, empty text or the populated list, and a footer follows every one of them. Row text
 * is built by `ComputerLinkActivityPolicy`.
 */
package com.belmevo.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Full-screen Computer Link activity list.
 * Paged + pull-to-refresh + retry via [SettingsViewModel]; sentences and sublines
 * come from [ComputerLinkActivityPolicy].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComputerLinkActivityScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    @Suppress("UNUSED_VARIABLE") val lang = L10n.languageFlow.collectAsState()
    // Every branch below reads this one state object, including phase, items, the refresh, retry
    // and load-more flags, and the `nextBefore` cursor, so the screen holds no paging state of its
    // own.
    val ui by viewModel.computerLinkActivity.collectAsState()

    // Keyed on `Unit`, so the open call runs once when the screen enters composition and does not
    // run again on recomposition, and the close call runs when the screen leaves composition.
    DisposableEffect(Unit) {
        viewModel.openComputerLinkActivity()
        onDispose { viewModel.closeComputerLinkActivity() }
    }

    // System back takes the same path as the header's back action.
    BackHandler { onBack() }

    // Read once per recomposition and passed to each row, so every row formats in the same
    // language.
    val zh = L10n.isZh()
    Column(
        modifier = Modifier.fillMaxSize().background(QuanemexColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DetailHeader(L10n.ComputerLink.activity, onBack)

        // The pull indicator only shows for real pull-refreshes; a retry shows an inline
        // spinner in place of the Retry row instead.
        val refreshIndicator = ui.refreshing && !ui.retrying
        // Pull-to-refresh and both Retry rows call the same reload method. For example, with
        // `refreshing` = true and `retrying` = true, the indicator is false and only the inline
        // spinner shows.
        PullToRefreshBox(
            isRefreshing = refreshIndicator,
            onRefresh = { viewModel.reloadComputerLinkActivity() },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Branch order matters. `Loading` wins over `Failed`, and both win over the empty
                // check. So with phase `Failed` and no items, the screen shows the failure row,
                // not the empty text.
                when {
                    // First page in flight: skeleton card.
                    ui.phase == ComputerLinkActivityUi.Phase.Loading -> item("skeleton") {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
                        ) {
                            Column {
                                // Three placeholder rows, with a divider drawn only before the
                                // second and third rows (i = 1 and 2).
                                repeat(3) { i ->
                                    if (i > 0) HorizontalDivider(color = QuanemexColors.divider)
                                    SkeletonRow()
                                }
                            }
                        }
                    }
                    ui.phase == ComputerLinkActivityUi.Phase.Failed -> item("failed") {
                        // A failed first page retries with the no-argument reload, the same call
                        // that pull-to-refresh uses.
                        FailureRow(onRetry = { viewModel.reloadComputerLinkActivity() })
                    }
                    ui.items.isEmpty() -> item("empty") {
                        Box(
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 14.dp),
                        ) {
                            Text(
                                L10n.ComputerLink.activityEmpty,
                                color = QuanemexColors.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                    }
                    else -> {
                        // A failed refresh keeps the already loaded items on screen and puts this
                        // row above them instead of replacing the list.
                        if (ui.refreshFailed) item("refresh-failed") {
                            // Retry in progress: spinner in place of the Retry row.
                            if (ui.retrying) {
                                Box(
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = QuanemexColors.textSecondary,
                                        strokeWidth = 2.dp,
                                    )
                                }
                            } else {
                                // Unlike the other reload calls, this one passes true. While
                                // `retrying` is set, the spinner above replaces this row.
                                FailureRow(onRetry = { viewModel.reloadComputerLinkActivity(true) })
                            }
                        }
                        item("list") {
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
                            ) {
                                // All loaded items sit inside one lazy item and one card, so the
                                // whole loaded list composes together. Dividers go only between
                                // rows, never above the first.
                                ui.items.forEachIndexed { i, item ->
                                    if (i > 0) HorizontalDivider(color = QuanemexColors.divider)
                                    ActivityRow(item, zh)
                                }
                            }
                        }
                        when {
                            // `moreFailed` is checked before `hasMore`. A failed page therefore
                            // shows Retry in place of the spinner, and the spinner's auto-load
                            // stops until the retry call is made.
                            ui.moreFailed -> item("more-failed") {
                                FailureRow(onRetry = { viewModel.retryMoreComputerLinkActivity() })
                            }
                            // The key holds the page cursor, so each new cursor gives a distinct
                            // lazy item. When `nextBefore` moves to a new value, the old item
                            // leaves and a new one, with a fresh effect, takes its place.
                            ui.hasMore -> item("more-${ui.nextBefore}") {
                                // Loading row came into view: request the next page.
                                LaunchedEffect(ui.nextBefore, ui.refreshing, ui.loadingMore) {
                                    viewModel.loadMoreComputerLinkActivity()
                                }
                                Box(
                                    modifier = Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = QuanemexColors.textSecondary,
                                        strokeWidth = 2.dp,
                                    )
                                }
                            }
                        }
                    }
                }
                // Sits outside the `when`, so the footer shows in every phase, including loading
                // and failure.
                item("footer") {
                    Text(
                        L10n.ComputerLink.activityFooter,
                        color = QuanemexColors.textTertiary,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Renders one item as a headline sentence and a smaller subline, both built by the policy object.
 */
@Composable
private fun ActivityRow(item: ComputerLinkActivityItem, zh: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            ComputerLinkActivityPolicy.sentence(item, zh),
            color = QuanemexColors.textPrimary,
            fontSize = 14.sp,
        )
        // The current clock is passed in on each composition, so any time shown here is only as
        // fresh as the last recomposition of the row.
        Text(
            ComputerLinkActivityPolicy.subline(item, System.currentTimeMillis(), zh),
            color = QuanemexColors.textSecondary,
            fontSize = 12.sp,
        )
    }
}

/**
 * A placeholder whose padding matches `ActivityRow`: a full-width 14dp bar stands in for the
 * sentence and a 120dp bar for the subline.
 */
@Composable
internal fun SkeletonRow() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(14.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(QuanemexColors.textTertiary.copy(alpha = 0.18f)),
        )
        Box(
            modifier = Modifier
                .width(120.dp)
                .height(10.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(QuanemexColors.textTertiary.copy(alpha = 0.12f)),
        )
    }
}

/**
 * Inline failure message with a Retry button.
 */
@Composable
private fun FailureRow(onRetry: () -> Unit) {
    // The 48dp height matches the retry spinner box, so swapping between Retry and spinner in the
    // refresh-failed slot does not shift the list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` lets the message take all remaining width and pushes the Retry button to
        // the row's end edge.
        Text(
            L10n.ComputerLink.activityFailed,
            modifier = Modifier.weight(1f),
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        TextButton(onClick = onRetry) {
            Text(L10n.ComputerLink.activityRetry, color = QuanemexColors.accent, fontSize = 13.sp)
        }
    }
}
