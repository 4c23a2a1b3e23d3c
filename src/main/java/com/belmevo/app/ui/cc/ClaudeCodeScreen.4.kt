package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/** 项目分组标题，等宽小字单行显示。 */
@Composable
private fun ProjectHeader(project: String) {
    Text(
        text = project,
        modifier = Modifier.padding(top = 6.dp),
        color = QuanemexColors.textTertiary,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
    )
}

/**
 * 单个会话行：点击打开，长按重命名。
 *
 * - status：
 *   - "running"  → 绿色点 + 运行中
 *   - "pending"  → 橙色点 + 等待中
 *   - 其它      → 灰色点 + 空闲
 * - 离线时统一为灰色点，且不显示状态。
 */
@Composable
fun SessionRow(
    s: CCSession,
    offline: Boolean,
    onOpen: (CCSession) -> Unit,
    onRename: (CCSession) -> Unit,
) {
    // Offline is checked first so it overrides any status. Status matching is exact and
    // case-sensitive, and unknown values fall through to the idle grey.
    val dotColor = when {
        offline -> QuanemexColors.textTertiary
        s.status == "running" -> QuanemexColors.success
        s.status == "pending" -> QuanemexColors.warning
        else -> QuanemexColors.textTertiary
    }
    // Offline yields an empty string, which the subtitle builder uses to drop the status prefix.
    val statusText = when {
        offline -> ""   // 离线时不显示状态
        s.status == "running" -> L10n.ccRunning
        s.status == "pending" -> L10n.ccPending
        else -> L10n.ccIdle
    }

    // Clipping comes before background and clickable so the fill and press feedback stay inside
    // the rounded corners. Padding comes after clickable so the padded area is also touchable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(QuanemexColors.surface)
            .combinedClickable(
                onClick = { onOpen(s) },
                onLongClick = { onRename(s) },
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A corner radius of 5dp is at least half of 9dp, so the dot draws as a circle.
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(dotColor)
        )
        Spacer(Modifier.width(10.dp))
        // Weight gives the text column all width left after the dot and spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = s.displayName,
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp,
                maxLines = 1,
            )
            // 离线时不显示状态，只留 totalMessages。
            val sub = buildString {
                if (statusText.isNotEmpty()) {
                    append(statusText); append(" · ")
                }
                // For a running session with 12 messages this reads "ccRunning · 12 ccMessages".
                // Offline it reads "12 ccMessages".
                append(s.totalMessages); append(" "); append(L10n.ccMessages)
            }
            Text(text = sub, color = QuanemexColors.textTertiary, fontSize = 11.sp)
        }
    }
}
