package com.belmevo.app.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.Instant

/**
 * Meta line for a session row: the last folder of `cwd` and the relative
 * update time, joined by " · ".
 *
 * Examples:
 *  - ("/home/user/proj/main", 2 minutes earlier) -> "/main · 2m ago"
 *  - ("/home/user/proj/main", 3 hours earlier)   -> "/main · 3h ago"
 *  - ("/home/user/proj/main", null)              -> "/main"
 *
 * A blank cwd or a plain `/` yields no folder part. A missing or unparsable
 * `updatedAt` yields no time part. Empty parts are dropped so no stray
 * separator is left at either end.
 */
internal fun agentSessionSubtitle(
    cwd: String,
    updatedAt: String?,
    isZh: Boolean,
    now: Instant = Instant.now()
): String {
    // Backslashes count as separators and trailing slashes are removed first, so "C:\work\app\"
    // gives "/app". A path with no slash, "app", also gives "/app".
    val shortCwd = cwd.trim()
        .replace('\\', '/')
        .trimEnd('/')
        .let { if (it.isEmpty()) "" else "/" + it.substringAfterLast('/') }

    // Instant.parse accepts only ISO-8601 instants; anything else is caught here and leaves the
    // time part empty instead of throwing.
    val parsed = updatedAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
    val elapsed = if (parsed == null) {
        ""
    } else {
        // Clamped so a future timestamp reads as "just now" rather than a negative count.
        val deltaSec = (now.epochSecond - parsed.epochSecond).coerceAtLeast(0)
        when {
            deltaSec < 60 -> if (isZh) "刚刚" else "just now"
            // Integer division rounds down in every bucket: 5400 s is 90 minutes, which falls in
            // the hour bucket and shows "1h ago".
            deltaSec < 60 * 60 ->
                if (isZh) "${deltaSec / 60} 分钟前" else "${deltaSec / 60}m ago"
            deltaSec < 60 * 60 * 24 ->
                if (isZh) "${deltaSec / (60 * 60)} 小时前"
                else "${deltaSec / (60 * 60)}h ago"
            else ->
                if (isZh) "${deltaSec / (60 * 60 * 24)} 天前"
                else "${deltaSec / (60 * 60 * 24)}d ago"
        }
    }

    return listOf(shortCwd, elapsed)
        .filter { it.isNotEmpty() }
        .joinToString(" · ")
}

@Composable
fun AgentSessionSummaryText(
    title: String,
    cwd: String,
    updatedAt: String?,
    modifier: Modifier = Modifier
) {
    val subtitle = agentSessionSubtitle(
        cwd = cwd,
        updatedAt = updatedAt,
        isZh = L10n.isZh()
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = QuanemexColors.textPrimary,
            fontSize = 14.sp,
            lineHeight = 17.sp,
            letterSpacing = 0.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // Skipped when empty so spacedBy adds no gap under the title.
        if (subtitle.isNotEmpty()) {
            Text(
                text = subtitle,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                lineHeight = 13.sp,
                letterSpacing = 0.sp,
                overflow = TextOverflow.StartEllipsis,
                maxLines = 1
            )
        }
    }
}
