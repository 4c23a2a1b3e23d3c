/*
 * Renders a sidebar of sessions grouped into pinned, repository folders, archived and legacy
 * blocks, always in that order, whatever order the sections arrive in. Each row gets its task
 * status from CursorTaskStatusPolicy.resolve against the shared request list, and a row whose
 * status is WORKING shows an animated dot indicator. A tap calls onPick. A long press opens a
 * per-row menu that reports pin or archive toggles through onSidebarChange, passing null for
 * whichever flag is not being changed.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun CursorSidebarList(
    sections: List<CursorSidebarSection>,
    currentId: String,
    requests: List<CursorControlRequest>,
    onPick: (CursorSession) -> Unit,
    onSidebarChange: ((CursorSession, Boolean?, Boolean?) -> Unit)? = null,
) {
    // Reserved sections are matched by literal id with firstOrNull, so a second section with the
    // same reserved id is ignored: it is excluded from folders too. Every other section becomes a
    // folder, kept in input order.
    val pinned = sections.firstOrNull { it.id == "pinned" }
    val archived = sections.firstOrNull { it.id == "archived" }
    val legacy = sections.firstOrNull { it.id == "legacy" }
    val folders = sections.filter {
        it.id != "pinned" &&
            it.id != "legacy" &&
            it.id != "archived"
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The pinned block uses a fixed localized title instead of section.title, and it is
        // skipped entirely when the section is missing or has no rows.
        pinned?.takeIf { it.rows.isNotEmpty() }?.let { section ->
            CursorSidebarHeader(if (L10n.isZh) "置顶" else "Pinned", pin = true)
            section.rows.forEach { session ->
                CursorSidebarRow(
                    session = session,
                    selected = session.id == currentId,
                    indented = false,
                    task = CursorTaskStatusPolicy.resolve(session, requests),
                    onPick = onPick,
                    onSidebarChange = onSidebarChange,
                )
            }
        }

        // The Repositories header appears once if any folder section exists, even when every
        // folder is empty. An empty folder still draws its title row with nothing under it.
        if (folders.isNotEmpty()) {
            CursorSidebarHeader(if (L10n.isZh) "仓库" else "Repositories", pin = false)
        }
        // Folder rows are the only ones passed indented = true, which deepens their start padding.
        folders.forEach { section ->
            CursorSidebarFolder(section.title)
            section.rows.forEach { session ->
                CursorSidebarRow(
                    session = session,
                    selected = session.id == currentId,
                    indented = true,
                    task = CursorTaskStatusPolicy.resolve(session, requests),
                    onPick = onPick,
                    onSidebarChange = onSidebarChange,
                )
            }
        }

        // Archived and legacy blocks use their own section titles and, like pinned, are omitted
        // when absent or empty.
        archived?.takeIf { it.rows.isNotEmpty() }?.let { section ->
            CursorSidebarHeader(section.title, pin = false)
            section.rows.forEach { session ->
                CursorSidebarRow(
                    session = session,
                    selected = session.id == currentId,
                    indented = false,
                    task = CursorTaskStatusPolicy.resolve(session, requests),
                    onPick = onPick,
                    onSidebarChange = onSidebarChange,
                )
            }
        }

        legacy?.takeIf { it.rows.isNotEmpty() }?.let { section ->
            CursorSidebarHeader(section.title, pin = false)
            section.rows.forEach { session ->
                CursorSidebarRow(
                    session = session,
                    selected = session.id == currentId,
                    indented = false,
                    task = CursorTaskStatusPolicy.resolve(session, requests),
                    onPick = onPick,
                    onSidebarChange = onSidebarChange,
                )
            }
        }

    }
}

/**
 * The pin flag adds the pin icon and uses a tighter top gap (10dp instead of 16dp), which suits
 * the pinned block when it comes first.
 */
@Composable
private fun CursorSidebarHeader(title: String, pin: Boolean) {
    Row(
        modifier = Modifier.padding(top = if (pin) 10.dp else 16.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (pin) {
            Icon(
                LucideIcons.pin,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = QuanemexColors.textSecondary,
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = title,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun CursorSidebarFolder(title: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            LucideIcons.folder,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = QuanemexColors.textSecondary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            color = QuanemexColors.textPrimary,
            fontSize = 15.sp,
            maxLines = 1,
        )
    }
}

/**
 * Continuation sessions are drawn as an inset, tinted, bordered card with an arrow icon. Other
 * rows only change background when selected.
 */
@Composable
private fun CursorSidebarRow(
    session: CursorSession,
    selected: Boolean,
    indented: Boolean,
    task: CursorTaskStatus,
    onPick: (CursorSession) -> Unit,
    onSidebarChange: ((CursorSession, Boolean?, Boolean?) -> Unit)? = null,
) {
    // One accent colour drives the continuation fill, border and icon, so changing it here
    // restyles all three together.
    val continuationAccent = Color(0xFF1671D9)
    // The menu flag is remembered without a key, so it belongs to the row's call position in the
    // list rather than to the session id.
    val menuExpanded = remember { mutableStateOf(false) }
    // The Box holds both the row and its DropdownMenu so the menu anchors to the row. For
    // continuations the outer start inset is 22dp when indented and 12dp otherwise, plus a 4dp
    // bottom gap. Non-continuations get no outer inset.
    Box(Modifier.padding(start = if (session.isContinuation) (if (indented) 22.dp else 12.dp) else 0.dp, bottom = if (session.isContinuation) 4.dp else 0.dp)) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .heightIn(min = 44.dp)
            .background(
                when {
                    // The continuation check comes before selection, so a selected continuation
                    // gets the accent at 0.16 alpha rather than surfaceHover. Clipping before
                    // background keeps the fill inside the 8dp rounded corners.
                    session.isContinuation -> continuationAccent.copy(alpha = if (selected) 0.16f else 0.05f)
                    selected -> QuanemexColors.surfaceHover
                    else -> androidx.compose.ui.graphics.Color.Transparent
                },
            )
            .then(
                if (session.isContinuation) {
                    // The border exists only for continuations and strengthens from 0.35 to 0.85
                    // alpha when selected.
                    Modifier.border(
                        width = 1.dp,
                        color = continuationAccent.copy(alpha = if (selected) 0.85f else 0.35f),
                        shape = RoundedCornerShape(8.dp),
                    )
                } else {
                    Modifier
                },
            )
            .combinedClickable(
                onClick = { onPick(session) },
                onLongClick = {
                    // The pin/archive menu is only offered for desktop sessions.
                    if (onSidebarChange != null && session.isDesktop) {
                        // When the condition fails, a long press does nothing at all, and the tap
                        // action is unaffected.
                        menuExpanded.value = true
                    }
                },
            )
            .padding(start = if (session.isContinuation) 10.dp else (if (indented) 22.dp else 4.dp), end = 8.dp, top = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Continuation rows use 10dp inner start padding, and the arrow icon then adds its own 8dp
        // gap before the title.
        if (session.isContinuation) {
            Icon(
                LucideIcons.cornerDownRight,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(14.dp),
                tint = continuationAccent,
            )
        }
        // weight(1f) lets the title take the remaining width, pushing the badge, dots and age to
        // the trailing edge. Continuation titles may wrap to two lines.
        Text(
            text = session.navigationTitle,
            modifier = Modifier.weight(1f),
            color = QuanemexColors.textPrimary,
            fontSize = 15.sp,
            maxLines = if (session.isContinuation) 2 else 1,
        )
        // The badge depends on isDesktopAppThread, which is a different property from the
        // isDesktop check that gates the menu.
        Text(
            text = if (session.isDesktopAppThread) "Desktop" else "CLI",
            modifier = Modifier.padding(start = 8.dp),
            color = QuanemexColors.textSecondary,
            fontSize = 10.sp,
        )
        // Only the WORKING status shows the animated dots, and every other status shows nothing
        // here.
        if (task == CursorTaskStatus.WORKING) {
            CursorExecutingDots(Modifier.padding(start = 8.dp))
        }
        // The age text is omitted whenever CursorSidebarRecency.label returns null.
        CursorSidebarRecency.label(session.updatedAt)?.let { age ->
            Text(
                text = age,
                modifier = Modifier.padding(start = 8.dp),
                color = QuanemexColors.textSecondary,
                fontSize = 11.sp,
            )
        }
    }
        // Dismissing the menu, for example by tapping outside it, only clears the flag and makes
        // no callback.
        DropdownMenu(
            expanded = menuExpanded.value,
            onDismissRequest = { menuExpanded.value = false },
        ) {
            // The menu is closed before the callback fires. Pin sends the inverted pinned flag
            // with null for archived, so each tap reports exactly one change.
            DropdownMenuItem(
                text = { Text(if (session.pinned) L10n.cursorUnpinSession else L10n.cursorPinSession) },
                onClick = {
                    menuExpanded.value = false
                    onSidebarChange?.invoke(session, !session.pinned, null)
                },
            )
            // Archive mirrors pin: it sends null for pinned and the inverted archived flag.
            DropdownMenuItem(
                text = { Text(if (session.archived) L10n.cursorUnarchiveSession else L10n.cursorArchiveSession) },
                onClick = {
                    menuExpanded.value = false
                    onSidebarChange?.invoke(session, null, !session.archived)
                },
            )
        }
    }
}

/**
 * Draws four dots whose radius and opacity pulse in a staggered wave while a task is running.
 */
@Composable
fun CursorExecutingDots(
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "cursor-executing")
    // The phase sweeps linearly from 0 to 2π every 900 ms and then jumps back to 0. Because sin(0)
    // equals sin(2π), the restart is seamless.
    val phase = transition.animateFloat(
        initialValue = 0f,
        targetValue = (Math.PI * 2).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),

            repeatMode = RepeatMode.Restart,
        ),
        label = "cursor-executing-phase",
    )
    Canvas(
        modifier = modifier
            .size(14.dp)
            .height(14.dp),
    ) {
        // Centres are fractions of the canvas size, forming a zigzag. On a 14dp canvas the first
        // dot sits at about (8.68dp, 2.52dp).
        val centers = listOf(
            androidx.compose.ui.geometry.Offset(size.width * 0.62f, size.height * 0.18f),
            androidx.compose.ui.geometry.Offset(size.width * 0.28f, size.height * 0.42f),
            androidx.compose.ui.geometry.Offset(size.width * 0.68f, size.height * 0.58f),
            androidx.compose.ui.geometry.Offset(size.width * 0.34f, size.height * 0.82f),
        )
        centers.forEachIndexed { index, center ->
            val angle = phase.value - index * (Math.PI / 2).toFloat()
            // Pulse maps sin into the range 0 to 1. At angle π/2, pulse is 1, giving radius 1.8dp
            // and alpha 1.0. At 3π/2, pulse is 0, giving radius 1.35dp and alpha 0.22.
            val pulse = 0.5f + 0.5f * sin(angle.toDouble()).toFloat()
            val radius = 1.35f.dp.toPx() + 0.45f.dp.toPx() * pulse
            val alpha = 0.22f + pulse * 0.78f
            drawCircle(
                color = QuanemexColors.textPrimary.copy(alpha = alpha),
                radius = radius,
                center = center,
            )
        }
    }
}
