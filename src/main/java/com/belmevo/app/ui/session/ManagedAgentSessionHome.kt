/*
 * Builds a scrolling home screen for managed agent sessions: a computer menu with a refresh
 * button, an optional issue row with retry, notice lines, a search field beside a new-session
 * button, the session rows, an empty state and a caller-supplied footer. On every recomposition
 * the saved search text filters entries through managedAgentSessionMatches, and
 * managedAgentRecencyOrdered then sorts them newest first. The shown list is rebuilt from the
 * entries and the query each time rather than kept as its own state. The refresh and retry
 * controls both call onRefresh. The footer is dropped while a search is active.
 */
package com.belmevo.app.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.ui.components.AgentComputerMenu
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.Instant

/**
 * True when the trimmed query is empty or occurs, ignoring case, in the title or the cwd.
 */
fun managedAgentSessionMatches(query: String, title: String, cwd: String): Boolean {
    // Trimming first means a whitespace-only query such as "   " becomes empty and matches every
    // entry, the same as no search.
    val needle = query.trim()
    return needle.isEmpty() ||
        title.contains(needle, ignoreCase = true) ||
        cwd.contains(needle, ignoreCase = true)
}

/**
 * Orders items newest first by their parsed updatedAt timestamp. Items without a
 * parseable timestamp come after those with one; ties keep the original order.
 */
fun <T> managedAgentRecencyOrdered(items: List<T>, updatedAt: (T) -> String?): List<T> {
    // withIndex keeps each item's original position so the comparator can use it as the final
    // tie-breaker.
    return items
        .withIndex()
        .sortedWith(
            Comparator { left, right ->
                val leftInstant = updatedAt(left.value)?.let { raw ->
                    runCatching { Instant.parse(raw) }.getOrNull()
                }
                // A timestamp that Instant.parse rejects becomes null, so it is ranked exactly
                // like a missing one.
                val rightInstant = updatedAt(right.value)?.let { raw ->
                    runCatching { Instant.parse(raw) }.getOrNull()
                }
                when {
                    // The comparison is reversed to put the later instant first: if A is earlier
                    // than B, the result is B.compareTo(A), which is positive, so B sorts ahead of
                    // A.
                    leftInstant != null &&
                        rightInstant != null &&
                        leftInstant != rightInstant ->
                        rightInstant.compareTo(leftInstant)
                    // Any item with a parsed instant ranks before any item without one, whichever
                    // side it is on.
                    leftInstant != null && rightInstant == null -> -1
                    // Reaching the else branch means both instants are null or both are equal, so
                    // the original list index decides the order.
                    leftInstant == null && rightInstant != null -> 1
                    else -> left.index.compareTo(right.index)
                }
            }
        )
        .map { it.value }
}
/**
 * The caller owns entries, loading, issue and the stale flag; the only state this composable holds
 * is the search text.
 */
@Composable
fun ManagedAgentSessionHome(
    entries: List<ManagedAgentSessionEntry>,
    canCreate: Boolean,
    canSelect: Boolean,
    loading: Boolean,
    issue: String?,
    onNew: () -> Unit,
    onPick: (ManagedAgentSessionEntry) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    notices: List<String> = emptyList(),
    stale: Boolean = false,
    footer: LazyListScope.() -> Unit = {}
) {
    val pickerIssues = notices

    // rememberSaveable keeps the query across configuration changes, so the filter stays applied
    // after, for example, a rotation.
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // isNotBlank matches the trimming in managedAgentSessionMatches. A query of only spaces counts
    // as no search, so the footer stays visible and the spinner can still show.
    val hasSearch = searchQuery.isNotBlank()

    // Filtering runs before sorting, so only matching entries are ordered. Both steps repeat on
    // each recomposition.
    val filtered = entries.filter { entry ->
        managedAgentSessionMatches(searchQuery, entry.title, entry.cwd)
    }
    val sorted = managedAgentRecencyOrdered(filtered) { it.updatedAt }

    // The language check picks between the Chinese and English strings used for every label and
    // content description below.
    val zh = L10n.isZh()

    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Fixed string keys keep the header, issue and search items distinct from the "session:"
        // and "notice:" keys.
        item(key = "computer") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    AgentComputerMenu(compact = true)
                }
                IconButton(
                    onClick = onRefresh,
                    modifier = Modifier.size(44.dp)
                ) {
                    Icon(
                        imageVector = LucideIcons.RefreshCw,
                        contentDescription = if (zh) "刷新会话列表" else "Refresh sessions",
                        modifier = Modifier.size(18.dp),
                        tint = QuanemexColors.textSecondary
                    )
                }
            }
        }

        // The issue row appears only when the caller passes a non-null issue. Its Retry button
        // uses the same onRefresh callback as the header icon.
        if (issue != null) {
            item(key = "issue") {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = issue,
                        modifier = Modifier.weight(1f),
                        color = QuanemexColors.textSecondary,
                        fontSize = 12.sp
                    )
                    TextButton(onClick = onRefresh) {
                        Text(
                            if (zh) "重试" else "Retry",
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
        // Notices are keyed by position, so they get "notice:0", "notice:1" and so on in list
        // order.
        pickerIssues.forEachIndexed { index, message ->
            item(key = "notice:$index") {
                Text(
                    text = message,
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = QuanemexColors.textSecondary,
                    fontSize = 12.sp
                )
            }
        }

        item(key = "search") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(QuanemexColors.surface)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        imageVector = LucideIcons.Search,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = QuanemexColors.textTertiary
                    )
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The placeholder checks isEmpty, not isBlank. A query of spaces hides the
                        // placeholder even though hasSearch stays false.
                        if (searchQuery.isEmpty()) {
                            Text(
                                text = if (zh) "搜索会话" else "Search sessions",
                                color = QuanemexColors.textTertiary,
                                fontSize = 14.sp
                            )
                        }
                        BasicTextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(
                                color = QuanemexColors.textPrimary,
                                fontSize = 14.sp
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(QuanemexColors.textPrimary)
                        )
                    }
                    // The clear icon shows for any non-empty text. Clicking it resets the query to
                    // "", which restores the full list and the footer.
                    if (searchQuery.isNotEmpty()) {
                        Icon(
                            imageVector = LucideIcons.X,
                            contentDescription = if (zh) "清除搜索" else "Clear search",
                            modifier = Modifier
                                .size(16.dp)
                                .clickable { searchQuery = "" },
                            tint = QuanemexColors.textTertiary
                        )
                    }
                }

                // When canCreate is false the box ignores clicks, and its icon is drawn at 40%
                // opacity to signal that it is disabled.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF1A1A1A))
                        .clickable(enabled = canCreate, onClick = onNew),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_compose_square),
                        contentDescription = if (zh) "新建会话" else "New session",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White.copy(alpha = if (canCreate) 1f else 0.4f)
                    )
                }
            }
        }

        // Each row is keyed by the session id. LazyColumn requires keys to be unique, so two
        // entries with the same id must not reach this list.
        items(
            count = sorted.size,
            key = { index -> "session:${sorted[index].id}" }
        ) { index ->
            ManagedAgentSessionItemContent(sorted, stale, canSelect && !stale, onPick)(this, index)
        }

        if (sorted.isEmpty()) {
            item(key = "empty") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Spinner while an unfiltered list loads; with an issue shown above
                    // and no search, only a spacer; otherwise an empty-state message.
                    when {
                        // The branch order matters. With a search active the spinner is skipped,
                        // so a loading list being searched shows "No matching conversations"
                        // rather than a spinner.
                        loading && !hasSearch -> {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        }
                        hasSearch -> {
                            Text(
                                text = if (zh) "没有找到匹配的会话" else "No matching conversations",
                                color = QuanemexColors.textTertiary,
                                fontSize = 13.sp
                            )
                        }
                        // The one-dp spacer keeps the empty item in place without adding a second
                        // message below the issue row.
                        issue != null -> {
                            Spacer(Modifier.height(1.dp))
                        }
                        else -> {
                            Text(
                                text = if (zh) "这台电脑还没有会话" else "No conversations on this computer yet",
                                color = QuanemexColors.textTertiary,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }
        }

        // The footer runs only with no active search, so its items never follow a filtered result.
        if (!hasSearch) {
            footer()
        }
    }
}
