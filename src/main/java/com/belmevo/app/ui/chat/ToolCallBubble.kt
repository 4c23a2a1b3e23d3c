/*
 * Renders one agent tool call as a collapsible chat bubble. A clickable header shows a spinner or
 * status icon, the localized tool title, a status label and a chevron, and the expanded part shows
 * the raw tool name, formatted parameters and a result detail. The status string alone picks the
 * tint, icon and label: "running", "error" and "completed" are known, and any other value is shown
 * as unconfirmed. The expanded flag is remembered per call id, so a bubble that is reused for a
 * different call starts from that call's own default.
 */
package com.belmevo.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.ui.activity.AgentActivityPresentation
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import org.json.JSONObject

@Composable
fun ToolCallBubble(info: ToolCallInfo) {
    // Failed calls start expanded and expand again whenever the status turns to error.
    var expanded by remember(info.id) { mutableStateOf(info.status == "error") }
    // The effect runs again only when the status changes, and it can only open the bubble. An
    // error bubble the user has collapsed stays collapsed until the status changes and turns back
    // to error.
    LaunchedEffect(info.status) {
        if (info.status == "error") expanded = true
    }

    // Only these two statuses get their own flags. "completed" and unknown values are told apart
    // by the set checks below.
    val isRunning = info.status == "running"
    val isError = info.status == "error"

    val tint = when {
        // The unknown-status test comes first, so a value such as "pending" gets the secondary
        // text color and "completed" falls through to the success tint.
        info.status !in setOf("running", "error", "completed") -> QuanemexColors.textSecondary
        isError -> QuanemexColors.error
        isRunning -> QuanemexColors.warning
        else -> QuanemexColors.success
    }

    // Together with the weighted Spacer after the bubble, this keeps the bubble against the start
    // edge and never wider than 300dp.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The clip comes before the background so the surface fill follows the rounded corners.
        // The border uses the status tint at 30% alpha.
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(QuanemexColors.surface)
                .border(1.dp, tint.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
        ) {
            // The whole header row is the tap target for expanding and collapsing.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A running call shows only the spinner. No icon or status label is drawn until it
                // ends.
                if (isRunning) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = tint,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Here the status is not "running", so it maps to a help icon for unknown
                    // values, a cross for errors and a check for completed.
                    val icon = when {
                        info.status !in setOf("running", "error", "completed") -> LucideIcons.AutoMirrored.circleHelp
                        isError -> LucideIcons.x
                        else -> LucideIcons.check
                    }
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = tint,
                    )
                }
                Text(
                    text = L10n.activityToolTitle(info.tool),
                    color = QuanemexColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer pushes the status label and chevron to the far edge of the
                // header.
                Spacer(Modifier.weight(1f))
                if (!isRunning) {
                    Text(
                        text = when {
                            // The label uses the same order of checks as the tint and icon, so the
                            // three always agree.
                            info.status !in setOf("running", "error", "completed") -> L10n.activityUnconfirmed
                            isError -> L10n.activityFailed
                            else -> L10n.activityCompleted
                        },
                        color = tint,
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Icon(
                    imageVector = if (expanded) LucideIcons.chevronUp else LucideIcons.chevronDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = QuanemexColors.textTertiary,
                )
            }

            AnimatedVisibility(visible = expanded) {
                Column {
                    HorizontalDivider(color = QuanemexColors.divider, modifier = Modifier.padding(horizontal = 12.dp))
                    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The header shows the localized title, while this line shows the raw tool
                        // identifier, cut to at most 200 characters.
                        Text(
                            text = info.tool.take(200),
                            color = QuanemexColors.textSecondary,
                            fontSize = 11.sp,
                        )
                        // Parameters that are null, blank or an empty object give no text at all.
                        // Text that is not a JSON object is shown unchanged, limited to 8 lines.
                        info.paramsJson.prettyJson()?.let {
                            Text(
                                text = it,
                                color = QuanemexColors.textSecondary,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 8,
                            )
                        }
                        // The detail appears only once a result exists. It is built from the tool
                        // name and raw result, and L10n.isZh selects the language. Failed calls
                        // color it as an error.
                        info.result?.let { raw ->
                            val detail = AgentActivityPresentation.tool(info.tool, raw, L10n.isZh).detail
                            Text(
                                text = detail,
                                color = if (isError) QuanemexColors.error else QuanemexColors.textSecondary,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                maxLines = 6,
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.weight(1f))
    }
}

// Indents a JSON object; empty objects give null, text that is not JSON is returned as is.
private fun String?.prettyJson(): String? {
    // A null or blank input returns null before any parsing is tried.
    if (isNullOrBlank()) return null
    return try {
        // A JSON array or invalid text makes the constructor throw, so "[1,2]" comes back
        // unchanged. "{\"a\":1}" comes back indented two spaces per level.
        val obj = JSONObject(this)
        if (obj.length() == 0) null else obj.toString(2)
    } catch (_: Exception) {
        this
    }
}
