/*
 * Shows a modal bottom sheet that lets the user pick one command or skill from the view model's
 * catalog and hands it back as a slash-prefixed string. The sheet collects the catalog, loading
 * and error flows. It asks the view model to load for the given engine and working directory, and
 * filters both lists by a local search query against name and description. While the catalog is
 * entirely empty, it shows a spinner, the error text or an empty hint, checked in that order;
 * otherwise it lists matching commands, then matching skills. Tapping a row calls onPick with "/"
 * plus the row's name, then onDismiss.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.CCCommand
import com.belmevo.app.data.model.CCSkill
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import androidx.compose.foundation.lazy.LazyItemScope

private const val SLASH_CACHE_TTL_MS = 60_000L

/**
 * Bottom-sheet picker for the user's skills and custom commands: a
 * searchable list grouped into commands and skills, with a manual
 * refresh via the in-sheet refresh button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SlashCommandSheet(
    engine: String,
    cwd: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    viewModel: SlashCommandViewModel = hiltViewModel(),
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Each collected flow recomposes the sheet whenever the view model publishes a new catalog,
    // loading flag or error.
    val catalog by viewModel.catalog.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    // The query is held only by this composition, not by the view model, so it starts empty each
    // time the sheet enters composition.
    var query by remember { mutableStateOf("") }

    // Keyed on engine and cwd, so the non-forced load runs when the sheet first composes and again
    // whenever either key changes, not on every recomposition; what a non-forced load reuses is up
    // to the view model.
    LaunchedEffect(engine, cwd) {
        viewModel.load(engine, cwd, forceRefresh = false)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = QuanemexColors.background,
    ) {
        // Trimmed and lowercased once per recomposition so matching is case-insensitive; for
        // example a query of "  Rev " becomes "rev" and matches a command named "review".
        val lower = query.trim().lowercase()
        fun matches(name: String, description: String?): Boolean {
            // A blank query keeps every row.
            if (lower.isEmpty()) return true
            // A null description is treated as empty, so such a row can match only through its
            // name.
            return name.lowercase().contains(lower) ||
                (description ?: "").lowercase().contains(lower)
        }
        // Filtering runs in the composable on each recomposition and leaves the view model's
        // catalog untouched.
        val commands = catalog.commands.filter { matches(it.name, it.description) }
        val skills = catalog.skills.filter { matches(it.name, it.description) }
        // Computed from the unfiltered catalog, so a query that hides every row still takes the
        // list branch and shows an empty list rather than the empty-catalog hint.
        val anyVisible = catalog.commands.isNotEmpty() || catalog.skills.isNotEmpty()

        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
            // Header row: title + refresh button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (L10n.isZh) "命令" else "Commands",
                    color = QuanemexColors.textPrimary,
                    fontSize = 16.sp,
                    modifier = Modifier.weight(1f),
                )
                // Forces a reload and is disabled while a load is in flight, so repeated taps on
                // this button can't stack requests.
                IconButton(
                    onClick = { viewModel.load(engine, cwd, forceRefresh = true) },
                    enabled = !loading,
                ) {
                    // The tint dims while loading, the visible cue that the button is disabled.
                    Icon(
                        LucideIcons.refreshCw,
                        contentDescription = if (L10n.isZh) "刷新" else "Refresh",
                        modifier = Modifier.size(18.dp),
                        tint = if (loading) QuanemexColors.textTertiary else QuanemexColors.accent,
                    )
                }
            }

            // Search field.
            TextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(10.dp)),
                placeholder = ComposableSingletonsSlashCommandSheet.searchPlaceholderText,
                leadingIcon = ComposableSingletonsSlashCommandSheet.searchIcon,
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = QuanemexColors.textPrimary,
                    unfocusedTextColor = QuanemexColors.textPrimary,
                    focusedContainerColor = QuanemexColors.surfaceLight,
                    unfocusedContainerColor = QuanemexColors.surfaceLight,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )

            Spacer(Modifier.size(8.dp))

            // Order matters: an in-flight load wins over an error, and both show only while the
            // catalog is empty, so a refresh over existing rows keeps the rows on screen.
            when {
                loading && !anyVisible -> {
                    LoadingRow()
                }
                error != null && !anyVisible -> {
                    // Delegated state can't be smart-cast, so the null check in the branch
                    // condition is restated here as an assertion.
                    CenteredHint(error!!)
                }
                !anyVisible -> {
                    CenteredHint(
                        text = if (L10n.isZh)
                            "暂无命令或技能。在 Mac 上添加自定义命令或安装技能后会显示在这里。"
                        else
                            "No commands or skills yet. Add custom commands or install skills on your Mac and they'll show up here.",
                    )
                }
                else -> {
                    // heightIn caps the list at 520dp so a long catalog scrolls inside the sheet,
                    // while a short one takes only the height it needs.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 520.dp),
                    ) {
                        // A section, header included, is emitted only when its filtered list is
                        // non-empty, so a query that matches only skills shows no commands header.
                        if (commands.isNotEmpty()) {
                            item(content = ComposableSingletonsSlashCommandSheet.yourCommandsHeader)
                            // Keys are prefixed by kind so a command and a skill with the same
                            // name don't clash; names still have to be unique within each list,
                            // since LazyColumn rejects duplicate keys.
                            items(commands, key = { "cmd-${it.name}" }) { row ->
                                CommandRow(row) {
                                    // A command named "deploy" yields "/deploy"; onPick runs
                                    // before onDismiss so the caller gets the choice before the
                                    // sheet is asked to close.
                                    onPick("/${row.name}")
                                    onDismiss()
                                }
                            }
                        }
                        if (skills.isNotEmpty()) {
                            item {
                                // The count is the filtered size, so with 12 skills and a query
                                // matching 3 it reads "Your Skills (3)"; the commands header
                                // carries no count.
                                SectionHeader(
                                    if (L10n.isZh) "你的技能 (${skills.size})"
                                    else "Your Skills (${skills.size})",
                                )
                            }
                            items(skills, key = { "skill-${it.name}" }) { row ->
                                SkillRow(row) {
                                    // Skills produce the same "/" plus name string as commands, so
                                    // the picked text alone doesn't say which kind was chosen.
                                    onPick("/${row.name}")
                                    onDismiss()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Small secondary-coloured label across the full width, placed above each section of the list.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        color = QuanemexColors.textSecondary,
        fontSize = 11.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 4.dp),
    )
}

/**
 * Renders one command as a full-width tappable row: a terminal icon, the slash-prefixed name in
 * monospace on one line, and the description beneath it when there is one.
 */
@Composable
internal fun CommandRow(command: CCCommand, onClick: () -> Unit) {
    // clickable comes before padding so the touch area and ripple cover the padding too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LucideIcons.terminal, contentDescription = null, modifier = Modifier.size(16.dp), tint = QuanemexColors.accent)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width remains after the fixed icon and spacer,
        // so long names ellipsize instead of pushing past the edge.
        Column(Modifier.weight(1f)) {
            Text(
                text = "/${command.name}",
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or empty description adds no second line; otherwise the description is capped
            // at two lines.
            command.description?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = QuanemexColors.textTertiary, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Same layout as CommandRow but with a sparkles icon, the bare name without a slash, and an
 * optional source badge beside the name.
 */
@Composable
internal fun SkillRow(skill: CCSkill, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LucideIcons.sparkles, contentDescription = null, modifier = Modifier.size(16.dp), tint = QuanemexColors.accent)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = skill.name,
                    color = QuanemexColors.textPrimary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The spacer and badge are added only for a non-empty source, so a skill without
                // one shows its name alone.
                skill.source?.takeIf { it.isNotEmpty() }?.let {
                    Spacer(Modifier.width(6.dp))
                    SourceBadge(it)
                }
            }
            skill.description?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = QuanemexColors.textTertiary, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Maps the source values "user", "project" and "plugin" to localized labels from L10n; any other
 * value is shown verbatim, for example "marketplace" prints as-is. It is drawn as a small
 * monospace chip.
 */
@Composable
private fun SourceBadge(source: String) {
    val label = when (source) {
        "user" -> L10n.ccCloudSkillSourceUser
        "project" -> L10n.ccCloudSkillSourceProject
        "plugin" -> L10n.ccCloudSkillSourcePlugin
        else -> source
    }
    // clip precedes background so the 12%-alpha tint fills only the rounded shape, and padding
    // comes last so the label sits inside the chip.
    Text(
        text = label,
        color = QuanemexColors.textTertiary,
        fontSize = 8.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(QuanemexColors.textTertiary.copy(alpha = 0.12f))
            .padding(horizontal = 5.dp, vertical = 2.dp),
    )
}

/**
 * Spinner with a label, centered; the sheet shows it while a load runs and the catalog is still
 * empty.
 */
@Composable
private fun LoadingRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = QuanemexColors.accent)
        Spacer(Modifier.width(10.dp))
        Text(
            text = if (L10n.isZh) "加载技能…" else "Loading skills…",
            color = QuanemexColors.textTertiary,
            fontSize = 12.sp,
        )
    }
}

/**
 * Centers a tertiary-coloured message in a padded box; the sheet uses it for both the error text
 * and the empty-catalog hint.
 */
@Composable
private fun CenteredHint(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = QuanemexColors.textTertiary,
            fontSize = 12.sp,
        )
    }
}

/**
 * Lambda-style composable singletons used by [SlashCommandSheet].
 */
internal object ComposableSingletonsSlashCommandSheet {

    // Placeholder text on the search field
    internal val searchPlaceholderText: @Composable () -> Unit = {
        Text(
            if (L10n.isZh()) "搜索命令…" else "Search commands…",
            color = QuanemexColors.textTertiary,
        )
    }

    // Search glyph for the search field
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            LucideIcons.search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = QuanemexColors.textTertiary,
        )
    }

    // "Your Commands" section header
    internal val yourCommandsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(if (L10n.isZh()) "你的命令" else "Your Commands")
    }
}
