/*
 * Shows a collapsible summary of cloud tool calls, with per-call details, and splits long raw text
 * into pages. CloudToolActivity counts the call statuses into a header subtitle and flips group
 * expansion in the shared CloudToolDisclosureState. When expanded, it draws a nested header per
 * call and RawToolField blocks for parameters and result. RawToolField pages its text through
 * cloudToolTextParts and reads and writes the current page in that same state under a per-field
 * key, while its copy button copies the whole raw string.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/** Splits [text] into parts of at most 4096 code points each, never breaking a surrogate pair. */
internal fun cloudToolTextParts(text: String): List<String> {
    // Empty input still yields one empty part, so the list is never empty and index 0 is always
    // valid for callers that show parts[page].
    if (text.isEmpty()) return listOf("")
    val parts = mutableListOf<String>()
    var start = 0
    while (start < text.length) {
        var end = start
        var characters = 0
        // The limit counts code points, not chars. For example, 4,097 emoji of two chars each give
        // a first part of 8,192 chars and a second part of 2 chars.
        while (end < text.length && characters < 4_096) {
            // charCount returns 2 for a supplementary code point, so end steps over the whole
            // surrogate pair and a cut never lands inside it.
            end += Character.charCount(text.codePointAt(end))
            characters++
        }
        parts += text.substring(start, end)
        start = end
    }
    return parts
}

@Composable
internal fun CloudToolActivity(
    calls: List<RenderItem.Tool>,
    state: CloudToolDisclosureState,
    onInteraction: () -> Unit = {},
) {
    // The key list identifies this group in the state for both reading and writing expansion.
    val keys = calls.map { tool -> tool.key }
    val groupExpanded = state.groupExpanded(keys)
    // SideEffect runs only after a composition succeeds, so the state hears about this key list
    // only once the frame is applied.
    SideEffect { state.observeGroup(keys) }
    val running = calls.count { tool -> tool.info.status == "running" }
    val failed = calls.count { tool -> tool.info.status == "error" }
    // Any status string other than the three known ones counts as unconfirmed.
    val unconfirmed = calls.count { tool -> tool.info.status !in setOf("running", "completed", "error") }
    // With 2 running, 1 failed and 0 unconfirmed, this yields the two nonzero phrases joined by "
    // · ". When every count is zero, it yields an empty string and the header hides its subtitle.
    val summary = listOfNotNull(
        running.takeIf { it > 0 }?.let { L10n.ToolActivity.running(it) },
        failed.takeIf { it > 0 }?.let { L10n.ToolActivity.failed(it) },
        unconfirmed.takeIf { it > 0 }?.let { L10n.ToolActivity.unconfirmed(it) },
    ).joinToString(" · ")
    Column(Modifier.fillMaxWidth().background(QuanemexColors.surface).testTag("cloud-tool-activity")) {
        DisclosureHeader(
            title = L10n.ToolActivity.title(calls.size),
            subtitle = summary,
            expanded = groupExpanded,
            tag = "cloud-tool-group-toggle",
        ) {
            onInteraction()
            // This writes the negation of the value read during this composition rather than
            // asking the state to toggle.
            state.setGroup(keys, !groupExpanded)
        }
        // The failure and unconfirmed notices show even while the group is collapsed.
        if (failed > 0) {
            Text(L10n.ToolActivity.failureNotice, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = QuanemexColors.error)
        }
        if (unconfirmed > 0) {
            Text(
                L10n.ToolActivity.unconfirmedNotice,
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = QuanemexColors.textSecondary,
            )
        }
        if (groupExpanded) {
            calls.forEach { item ->
                key(item.key) {
                HorizontalDivider()
                val expanded = state.detailExpanded(item.key)
                val info = item.info
                // A single running call reuses the plural running phrase with a count of 1.
                val status = when (info.status) {
                    "running" -> L10n.ToolActivity.running(1)
                    "error" -> L10n.activityFailed
                    "completed" -> L10n.activityCompleted
                    else -> L10n.activityUnconfirmed
                }
                DisclosureHeader(
                    title = info.tool,
                    subtitle = status,
                    expanded = expanded,
                    tag = "cloud-tool-call:${item.key}",
                ) {
                    onInteraction()
                    state.toggleDetail(item.key)
                }
                if (expanded) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                        info.paramsJson?.takeIf { it.isNotEmpty() }?.let { raw ->
                            RawToolField(L10n.ToolActivity.parameters, raw, "${item.key}:params", state)
                        }
                        // For a failed call the result text is labelled as error details instead
                        // of result.
                        info.result?.takeIf { it.isNotEmpty() }?.let { raw ->
                            RawToolField(
                                if (info.status == "error") L10n.ToolActivity.errorDetails else L10n.ToolActivity.result,
                                raw,
                                "${item.key}:result",
                                state,
                            )
                        }
                        // A completed call with no result shows the empty-completion note, even
                        // after its parameters. Any other call with neither parameters nor result
                        // shows the no-details note, for example a running call with nothing yet.
                        if (info.result.isNullOrEmpty() && info.status == "completed") {
                            Text(L10n.ToolActivity.emptyCompletion)
                        } else if (info.paramsJson.isNullOrEmpty() && info.result.isNullOrEmpty()) {
                            Text(L10n.ToolActivity.noDetails)
                        }
                    }
                }
                }
            }
        }
    }
}

@Composable
private fun DisclosureHeader(title: String, subtitle: String, expanded: Boolean, tag: String, onToggle: () -> Unit) {
    // The expanded or collapsed wording is exposed as the row's state description, so the chevron
    // icon below carries no content description of its own.
    val stateText = if (expanded) L10n.ToolActivity.expanded else L10n.ToolActivity.collapsed
    Row(Modifier.fillMaxWidth()
        .heightIn(min = 48.dp)
        .semantics(mergeDescendants = false) {
            stateDescription = stateText
        }
        .clickable(role = Role.Button, onClick = onToggle)
        .testTag(tag).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = QuanemexColors.textPrimary)
            if (subtitle.isNotEmpty()) Text(subtitle, color = QuanemexColors.textSecondary)
        }
        Icon(if (expanded) LucideIcons.ChevronUp else LucideIcons.ChevronDown, null, Modifier.size(24.dp))
    }
}

@Composable
private fun RawToolField(title: String, raw: String, fieldKey: String, state: CloudToolDisclosureState) {
    val clipboard = LocalClipboardManager.current
    // The split is recomputed only when the raw text changes, not on every recomposition.
    val parts = remember(raw) { cloudToolTextParts(raw) }
    // The page returned for this field and part count is written back after composition, so the
    // state keeps the index that was actually shown.
    val page = state.page(fieldKey, parts.size).also { current -> SideEffect { state.setPage(fieldKey, current) } }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f))
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(raw)) },
                modifier = Modifier.semantics { contentDescription = "${L10n.ToolActivity.copyFull} · $title" },
            ) { Text(L10n.chatCopy) }
        }
        // Keying on the page gives each part a fresh scroll state, so switching parts starts at
        // the top.
        key(fieldKey, page) {
            SelectionContainer {
                Text(
                    parts[page],
                    Modifier.fillMaxWidth().height(200.dp).verticalScroll(rememberScrollState())
                        .testTag("cloud-tool-raw:$fieldKey"),
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
        // The pager appears only for text longer than one part. For example, 10,000 code points
        // make 3 parts and the label reads part 1 of 3.
        if (parts.size > 1) {
            Text(L10n.ToolActivity.part(page + 1, parts.size))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The buttons are disabled at the first and last part, so from here setPage only
                // receives indices between 0 and lastIndex.
                TextButton({ state.setPage(fieldKey, page - 1) }, Modifier.weight(1f).heightIn(min = 48.dp), enabled = page > 0) {
                    Text(L10n.ToolActivity.previousPart)
                }
                TextButton({ state.setPage(fieldKey, page + 1) }, Modifier.weight(1f).heightIn(min = 48.dp), enabled = page < parts.lastIndex) {
                    Text(L10n.ToolActivity.nextPart)
                }
            }
        }
    }
}
