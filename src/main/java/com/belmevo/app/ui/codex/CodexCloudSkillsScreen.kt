/*
 * Shows a lazy list of the skills and slash commands that the view model's catalog holds for a
 * working directory, with an install action above them. The screen collects the catalog, error and
 * bridgeOffline flows from CodexCloudSkillsViewModel and asks it to load whenever cwd changes. An
 * error adds a retry row that loads again. Section headers, empty placeholders and button labels
 * live in top-level composable lambdas, so the list and the dialog can pass them as content. The
 * install dialog keeps its draft in remembered state and hands a prompt built by L10n to the
 * caller instead of installing anything itself.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Passed as item content in the list below; the title comes from L10n through skillsSectionTitle.
 */
internal val skillsSectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(skillsSectionTitle())
}

internal val skillsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyRow(L10n.codexCloudSkillsEmpty)
}

internal val commandsSectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(commandsSectionTitle())
}

internal val commandsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyRow(commandsEmptyText())
}

internal val skillsRetryButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.retry,
        color = QuanemexColors.accent,
        fontSize =
            12.sp,
    )
}

internal val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.hgDone,
        color = QuanemexColors.accent,
    )
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.cancel,
        color = QuanemexColors.textSecondary,
    )
}

internal val installSkillTitle: @Composable () -> Unit = {
    Text(
        L10n.codexInstallSkillTitle,
        color = QuanemexColors.textPrimary,
    )
}

internal val installSkillPlaceholder: @Composable () -> Unit = {
    Text(L10n.codexInstallSkillPlaceholder)
}

private fun skillsSectionTitle(): String = L10n.codexCloudSkillsTitle
private fun commandsSectionTitle(): String = L10n.codexCommands
/**
 * Chooses between two fixed literals by L10n.isZh instead of reading a keyed L10n entry like the
 * other labels.
 */
private fun commandsEmptyText(): String = if (L10n.isZh) "没有命令" else "No commands"

// Section title above the skills and commands groups.
@Composable
private fun SectionHeader(title: String) {
    Text(title, Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp), color = QuanemexColors.textSecondary, fontSize = 11.sp)
}

// Placeholder for a section without entries.
@Composable
private fun EmptyRow(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), color = QuanemexColors.textTertiary, fontSize = 11.sp)
}

/**
 * The skills and slash commands Codex has for [cwd] on the Mac, with an install button whose
 * dialog turns the user's words into an install prompt for [onInstallSkill].
 */
@Composable
fun CodexCloudSkillsScreen(
    cwd: String,
    onInstallSkill: (prompt: String) -> Unit,
    viewModel: CodexCloudSkillsViewModel = hiltViewModel(),
) {
    val catalog by viewModel.catalog.collectAsState()
    val error by viewModel.error.collectAsState()
    val bridgeOffline by viewModel.bridgeOffline.collectAsState()
    var installing by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    // Keyed on cwd, so the effect runs load again when the directory changes and not on every
    // recomposition.
    LaunchedEffect(cwd) { viewModel.load(cwd) }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            // Opening the dialog is blocked while the bridge is offline, and the label below
            // switches to say so.
            TextButton(onClick = { installing = true }, enabled = !bridgeOffline) {
                Text(if (bridgeOffline) L10n.codexInstallSkillBridgeOffline else L10n.codexInstallSkillButton, color = QuanemexColors.accent)
            }
        }
        // A non-null error adds one item that holds the message row and a retry button, which runs
        // load again for the same cwd.
        error?.let { message ->
            item { TextButton(onClick = { viewModel.load(cwd) }, content = skillsRetryButtonText); EmptyRow(message) }
        }
        item(content = skillsSectionHeaderItem)
        if (catalog.skills.isEmpty()) item(content = skillsEmptyItem)
        // Keys carry a skill- or command- prefix, so a skill and a command with the same name stay
        // unique in one LazyColumn. A skill named lint with description checks shows as "lint —
        // checks", and a null description shows just the name.
        items(catalog.skills, key = { "skill-${it.name}" }) { skill -> EmptyRow(skill.name + (skill.description?.let { " — $it" } ?: "")) }
        item(content = commandsSectionHeaderItem)
        if (catalog.commands.isEmpty()) item(content = commandsEmptyItem)
        // Same layout as the skills, with a slash before the name, e.g. /review.
        items(catalog.commands, key = { "command-${it.name}" }) { command -> EmptyRow("/" + command.name + (command.description?.let { " — $it" } ?: "")) }
    }
    // Drawn outside the LazyColumn, since AlertDialog opens its own window over the screen.
    if (installing) {
        AlertDialog(
            onDismissRequest = { installing = false },
            title = installSkillTitle,
            text = { OutlinedTextField(draft, { draft = it }, placeholder = installSkillPlaceholder) },
            confirmButton = {
                TextButton(onClick = { installing = false; onInstallSkill(L10n.codexInstallSkillPrompt(draft.trim())); draft = "" }, enabled = draft.isNotBlank(), content = doneButtonText)
            },
            dismissButton = { TextButton(onClick = { installing = false }, content = cancelButtonText) },
        )
    }
}
