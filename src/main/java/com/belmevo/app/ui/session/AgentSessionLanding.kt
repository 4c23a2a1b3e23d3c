/*
 * Renders a landing list for an agent session screen: an optional header with a device label and
 * an issue message with a retry action, a new-session row, then either an empty-state text or a
 * recent-sessions header followed by session rows. The public composable filters and orders the
 * sessions, and each row gets its title, project name, relative time and status dot from the
 * private helpers below. isCodex only switches localized strings and the title source. Every tap
 * goes to a caller callback, and no state is remembered here.
 */
package com.belmevo.app.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.components.quanemexPressClickable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * CC/Codex 的轻量首页。只展示少量最近 session 的元数据(最多 8 条,按最近活动排序),
 * 点击 row/new 交由回调处理。
 */
@Composable
fun AgentSessionLanding(
    sessions: List<CCSession>,
    isCodex: Boolean,
    deviceLabel: String? = null,
    issue: String? = null,
    onRetry: () -> Unit = {},
    onOpen: (CCSession) -> Unit,
    onNew: () -> Unit,
    onViewAll: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Archived sessions are dropped before sorting. Sessions whose timestamps fail to parse rank
    // as 0 and sink to the end, and because the sort is stable, ties keep their input order.
    val recent = sessions.filterNot { it.archived }
        .sortedByDescending(::recencyMillis)
        .take(8)

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header item exists only if at least one of the two strings has content. Each child
        // then repeats its own blank check, so either line can appear alone.
        if (!deviceLabel.isNullOrBlank() || !issue.isNullOrBlank()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    deviceLabel?.takeIf { it.isNotBlank() }?.let { label ->
                        Text(
                            text = label,
                            color = QuanemexColors.textSecondary,
                            fontSize = 14.sp
                        )
                    }
                    issue?.takeIf { it.isNotBlank() }?.let { message ->
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The weight lets a long issue message wrap inside the remaining
                            // width, so the retry label keeps its place at the end of the row.
                            Text(
                                text = message,
                                modifier = Modifier.weight(1f),
                                color = QuanemexColors.textSecondary,
                                fontSize = 12.sp
                            )
                            Text(
                                text = L10n.retry,
                                modifier = Modifier.quanemexPressClickable(onClick = onRetry),
                                color = QuanemexColors.accent,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }

        item {
            // Clip comes before background and click handling so the fill and the press feedback
            // follow the rounded corners. Padding is applied last, so the whole padded area
            // responds to taps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(QuanemexColors.surface)
                    .quanemexPressClickable(onClick = onNew)
                    .padding(horizontal = 16.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = LucideIcons.Plus,
                    contentDescription = null,
                    tint = QuanemexColors.accent,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(Modifier.size(10.dp))
                Text(
                    text = if (isCodex) L10n.codexNewSession else L10n.ccNewSession,
                    color = QuanemexColors.textPrimary,
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f)
                )
                Icon(
                    imageVector = LucideIcons.ChevronRight,
                    contentDescription = null,
                    tint = QuanemexColors.textTertiary,
                    modifier = Modifier.size(18.dp)
                )
            }
        }

        // The "view all" link lives only in the non-empty branch, so onViewAll can't be triggered
        // when no unarchived session is listed.
        if (recent.isEmpty()) {
            item {
                Text(
                    text = if (isCodex) L10n.codexNoOpenSession else L10n.ccNoOpenSession,
                    color = QuanemexColors.textTertiary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = 24.dp)
                )
            }
        } else {
            item {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = if (isCodex) L10n.codexRecentSessions else L10n.ccRecentSessions,
                        color = QuanemexColors.textTertiary,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = if (isCodex) L10n.codexViewAll else L10n.ccViewAll,
                        modifier = Modifier.quanemexPressClickable(onClick = onViewAll),
                        color = QuanemexColors.accent,
                        fontSize = 12.sp
                    )
                }
            }
            // Compose requires these keys to be unique within the list, so two sessions sharing a
            // key would fail at layout time. Stable keys also keep row state attached to the right
            // session when the order changes.
            items(
                items = recent,
                key = { it.key }
            ) { session ->
                AgentSessionLandingRow(
                    session = session,
                    isCodex = isCodex,
                    onClick = { onOpen(session) }
                )
            }
        }
    }
}

@Composable
private fun AgentSessionLandingRow(
    session: CCSession,
    isCodex: Boolean,
    onClick: () -> Unit
) {
    // This takes the last path segment of the working directory. For example, "/work/demo/" trims
    // to "/work/demo" and yields "demo". For "/", trimming leaves an empty string, so the fallback
    // shows "/" itself.
    val project = session.cwd.trimEnd('/').substringAfterLast('/').ifBlank { session.cwd }
    val title = if (isCodex) {
        session.codexSidebarTitle
    } else {
        // Blank or missing display names fall back to the short id, so a row never has an empty
        // title.
        session.displayName?.takeIf { it.isNotBlank() } ?: session.shortId
    }
    // Segments that come out blank are dropped before joining. This happens for an empty cwd or an
    // unparseable time, and it avoids a dangling separator. If both are blank, the subtitle Text
    // below is skipped.
    val subtitle = listOf(project, relativeTimeLabel(session.updatedAt))
        .filter { it.isNotBlank() }
        .joinToString(" · ")

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .quanemexPressClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot colour comes from sessionStatusColor, so its meaning follows the precedence in
        // that function.
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(sessionStatusColor(session))
        )
        Spacer(Modifier.size(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = title,
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        Icon(
            imageVector = LucideIcons.ChevronRight,
            contentDescription = null,
            tint = QuanemexColors.textTertiary,
            modifier = Modifier.size(18.dp)
        )
    }
}

/**
 * The first matching condition wins. A session that is both externally open and live-synced gets
 * the fixed colour, not the success colour. Only the first case uses a literal colour instead of a
 * theme value.
 */
private fun sessionStatusColor(session: CCSession): Color = when {
    session.isExternalOpen -> Color(0xFFB06A22)
    session.codexIsWaitingForUser -> QuanemexColors.warning
    session.isLiveSync -> QuanemexColors.success
    else -> QuanemexColors.textTertiary
}

/**
 * recencyAt is preferred over updatedAt. If both are null, an empty string is parsed, which
 * throws; that failure and any malformed timestamp both become 0L. Either way the session sorts as
 * the oldest.
 */
private fun recencyMillis(session: CCSession): Long = runCatching {
    Instant.parse(session.recencyAt ?: session.updatedAt ?: "").toEpochMilli()
}.getOrDefault(0L)

private fun relativeTimeLabel(value: String?): String {
    // A null or non-ISO-instant value returns an empty label, which the row's subtitle filter then
    // removes.
    val instant = runCatching { Instant.parse(value.orEmpty()) }.getOrNull() ?: return ""
    // Timestamps in the future give a negative difference, which is clamped to 0, so clock skew
    // shows as "just now" instead of a negative count.
    val seconds = ChronoUnit.SECONDS.between(instant, Instant.now()).coerceAtLeast(0L)
    val zh = L10n.isZh()
    // Integer division floors each unit. For example, 90 seconds gives "1m ago", 7,500 seconds
    // gives 7500 / 3600 = 2 and so "2h ago", and 200,000 seconds gives "2d ago". Days are the
    // largest unit, so old sessions show large day counts.
    return when {
        seconds < 60 -> if (zh) "刚刚" else "just now"
        seconds < 3_600 -> if (zh) "${seconds / 60} 分钟前" else "${seconds / 60}m ago"
        seconds < 86_400 -> if (zh) "${seconds / 3_600} 小时前" else "${seconds / 3_600}h ago"
        else -> if (zh) "${seconds / 86_400} 天前" else "${seconds / 86_400}d ago"
    }
}
