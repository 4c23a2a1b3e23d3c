package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.runtime.collectAsState
import com.belmevo.app.data.model.CCCommand
import com.belmevo.app.data.model.CCSkill
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope

/*
 * Shows the skills and commands catalog that a view model holds for a working directory, along
 * with loading and error states, a detail dialog and an install dialog. The view model exposes
 * catalog, loading, bridge-offline and error flows. The screen collects them and asks for loads
 * through `load(cwd)`. It keeps two pieces of local state that decide which dialog is open. Cards
 * set the selected item, and the detail dialog clears it. The install dialog trims the user's text
 * and returns it, and the screen wraps it with `L10n.ccInstallSkillPrompt` before passing it to
 * `onInstallSkill`. The screen never sends the prompt itself.
 */


/**
 * Lists the skills and slash commands of the Claude Code runtime for [cwd],
 * plus an install button. The install dialog turns the user's text into an
 * install prompt that is handed to [onInstallSkill].
 */
@Composable
fun CCCloudSkillsScreen(
    cwd: String,
    onInstallSkill: (prompt: String) -> Unit,
    viewModel: CCCloudSkillsViewModel = hiltViewModel(key = "ccskills:$cwd"),
) {
    // Each flow is collected as Compose state, so any emission from the view model recomposes this
    // screen with the new value.
    val catalog by viewModel.catalog.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val bridgeOffline by viewModel.bridgeOffline.collectAsState()
    val error by viewModel.error.collectAsState()
    // Holds the skill or command whose detail dialog is open, and null means no dialog. `remember`
    // keeps it across recompositions but not when this composable leaves composition.
    var selected by remember { mutableStateOf<CCSkillDetailItem?>(null) }
    var showInstallDialog by remember { mutableStateOf(false) }

    // Keyed on `cwd`, so it runs on first display and again whenever `cwd` changes. It only loads
    // while both lists are empty, so a catalog that already has entries is kept until the user
    // taps refresh or retry. The view model is keyed on `cwd`, so another folder starts empty.
    LaunchedEffect(cwd) {
        if (catalog.skills.isEmpty() && catalog.commands.isEmpty()) {
            viewModel.load(cwd)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.background),
    ) {
        Header(
            loading = loading,
            onRefresh = { viewModel.load(cwd) },
        )
        // The order of checks matters. The full-screen spinner and the error view only replace the
        // list while both lists are empty. Once anything is loaded, the list stays visible during
        // a reload or after a failed one. For example, with three skills shown, a refresh that
        // sets `error` still shows the three skills and no error text.
        if (loading && catalog.skills.isEmpty() && catalog.commands.isEmpty()) {
            LoadingState()
        } else if (error != null && catalog.skills.isEmpty() && catalog.commands.isEmpty()) {
            // `error` is a delegated `by` property and cannot be smart-cast, so `!!` is needed
            // even though this branch has just checked it against null.
            ErrorState(error!!, bridgeOffline) { viewModel.load(cwd) }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // The install row is always the first item, even when both sections are empty, so
                // installing stays reachable on an empty catalog.
                item { InstallButton(bridgeOffline) { showInstallDialog = true } }

                item { SectionHeader(L10n.ccCloudSkillsSkills) }
                if (catalog.skills.isEmpty()) {
                    item { EmptyRow(L10n.ccCloudSkillsEmpty) }
                } else {
                    // The keys are prefixed by kind so that a skill and a command with the same
                    // name never share a key. Within one list, names must be unique, because
                    // LazyColumn requires distinct keys.
                    items(catalog.skills, key = { "skill-${it.name}" }) { skill ->
                        SkillCard(skill) { selected = skill.toDetailItem() }
                    }
                }

                item { SectionHeader(L10n.ccCloudSkillsCommands) }
                if (catalog.commands.isEmpty()) {
                    item { EmptyRow(L10n.ccCloudCommandEmpty) }
                } else {
                    items(catalog.commands, key = { "command-${it.name}" }) { command ->
                        CommandCard(command) { selected = command.toDetailItem() }
                    }
                }
            }
        }
    }

    // Both dialogs are placed outside the Column. An AlertDialog draws in its own window, so its
    // position in the tree does not affect layout.
    selected?.let { item ->
        CCSkillDetailDialog(item = item, onDismiss = { selected = null })
    }

    // On submit the dialog is closed first and then the trimmed text goes up as a full install
    // prompt. Removing the dialog from composition also drops its draft, so the next open starts
    // empty.
    if (showInstallDialog) {
        CCInstallSkillDialog(
            onDismiss = { showInstallDialog = false },
            onSubmit = { rawPrompt ->
                showInstallDialog = false
                onInstallSkill(L10n.ccInstallSkillPrompt(rawPrompt))
            },
        )
    }
}

/**
 * A title and subtitle with a refresh icon. While `loading` is true the icon is greyed and
 * disabled, so taps during a load do nothing and no second load starts from here.
 */
@Composable
private fun Header(loading: Boolean, onRefresh: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = L10n.ccCloudSkillsTitle,
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp,
            )
            Text(
                text = L10n.ccCloudSkillsSubtitle,
                color = QuanemexColors.textTertiary,
                fontSize = 10.sp,
            )
        }
        IconButton(onClick = onRefresh, enabled = !loading) {
            Icon(
                imageVector = LucideIcons.refreshCw,
                contentDescription = L10n.retry,
                modifier = Modifier.size(18.dp),
                tint = if (loading) QuanemexColors.textTertiary else QuanemexColors.accent,
            )
        }
    }
}

@Composable
private fun InstallButton(bridgeOffline: Boolean, onClick: () -> Unit) {
    // One colour drives the icon, the label and the tinted background, so the offline state greys
    // the whole row at once.
    val color = if (bridgeOffline) QuanemexColors.textTertiary else QuanemexColors.accent
    // When the bridge is offline, `clickable` is left out of the modifier chain through `let`, so
    // the row ignores taps entirely instead of showing as a disabled button. The inner padding is
    // applied after the click area, so the whole tinted row is tappable when online.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(color.copy(alpha = 0.10f))
            .let { if (bridgeOffline) it else it.clickable(onClick = onClick) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = LucideIcons.plus,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = color,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = L10n.ccInstallSkillButton,
            color = color,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        // The offline note is shown only when taps are being ignored, which tells the user why the
        // row does nothing.
        if (bridgeOffline) {
            Text(
                text = L10n.ccInstallSkillBridgeOffline,
                color = QuanemexColors.textTertiary,
                fontSize = 9.sp,
            )
        }
    }
}

/**
 * A tappable row for one skill. The name is kept to one ellipsized line next to its source badge.
 * A null or empty description is turned into nothing, so the row shrinks to a single line.
 */
@Composable
internal fun SkillCard(skill: CCSkill, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surfaceLight)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = LucideIcons.sparkles,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = QuanemexColors.accent,
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = skill.name,
                    color = QuanemexColors.textPrimary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(5.dp))
                SourceBadge(source = skill.source)
            }
            // `orEmpty` turns a null description into "", so null and empty are treated the same
            // and the text is skipped.
            val description = skill.description.orEmpty()
            if (description.isNotEmpty()) {
                Text(
                    text = description,
                    color = QuanemexColors.textTertiary,
                    fontSize = 10.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Icon(
            imageVector = LucideIcons.AutoMirrored.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = QuanemexColors.textTertiary,
        )
    }
}

/**
 * Mirrors SkillCard for slash commands but uses a terminal icon, a monospace name and the command
 * scope as the badge instead of a skill source.
 */
@Composable
internal fun CommandCard(command: CCCommand, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surfaceLight)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = LucideIcons.terminal,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = QuanemexColors.textTertiary,
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = command.name,
                    color = QuanemexColors.textPrimary,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(5.dp))
                // A null or empty scope falls back to the read-only label. For example, scope ""
                // gives a badge reading `ccCloudCommandReadOnly` in the tertiary colour, and scope
                // "user" gives the user label in the accent colour.
                SourceBadge(
                    source = command.scope.takeUnless { it.isNullOrEmpty() } ?: L10n.ccCloudCommandReadOnly,
                )
            }
            val description = command.description.orEmpty()
            if (description.isNotEmpty()) {
                Text(
                    text = description,
                    color = QuanemexColors.textTertiary,
                    fontSize = 10.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Icon(
            imageVector = LucideIcons.AutoMirrored.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = QuanemexColors.textTertiary,
        )
    }
}

/**
 * Centred spinner and caption, shown only while a load is running and nothing is cached yet.
 */
@Composable
private fun LoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = QuanemexColors.accent,
        )
        Text(
            text = L10n.ccCloudSkillsLoading,
            color = QuanemexColors.textSecondary,
            fontSize = 11.sp,
        )
    }
}

/**
 * Shows the error message with a retry button that calls the same load as refresh. The icon is
 * warning-coloured when the bridge is offline and error-coloured otherwise, and the extra hint
 * line appears only in the offline case.
 */
@Composable
private fun ErrorState(message: String, bridgeOffline: Boolean, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 50.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = LucideIcons.wifiOff,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = if (bridgeOffline) QuanemexColors.warning else QuanemexColors.error,
        )
        Text(
            text = message,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        if (bridgeOffline) {
            Text(
                text = L10n.ccCloudSkillsBridgeOfflineHint,
                color = QuanemexColors.textTertiary,
                fontSize = 10.sp,
            )
        }
        TextButton(onClick = onRetry) { Text(L10n.retry) }
    }
}

/**
 * Section title above the skills and commands groups, inset to line up with the cards.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        color = QuanemexColors.textSecondary,
        fontSize = 11.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
    )
}

/**
 * Placeholder text for a section that has no entries, indented more than the cards so it reads as
 * a note rather than an item.
 */
@Composable
private fun EmptyRow(text: String) {
    Text(
        text = text,
        color = QuanemexColors.textTertiary,
        fontSize = 11.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 8.dp),
    )
}

/**
 * Small badge tag for a source / scope string. user → accent, plugin →
 * success, project → textSecondary, read-only command → textTertiary.
 */
@Composable
private fun SourceBadge(source: String?) {
    // Null becomes "", which falls through to the `else` branch and yields an empty label. The
    // known values "user", "project" and "plugin" map to localized labels with their own colours.
    // Any other value is shown verbatim in the tertiary colour, for example "local" shows as
    // "local".
    val value = source ?: ""
    val (label, color) = when (value) {
        "user" -> L10n.ccCloudSkillSourceUser to QuanemexColors.accent
        "project" -> L10n.ccCloudSkillSourceProject to QuanemexColors.textSecondary
        "plugin" -> L10n.ccCloudSkillSourcePlugin to QuanemexColors.success
        L10n.ccCloudCommandReadOnly -> value to QuanemexColors.textTertiary
        else -> value to QuanemexColors.textTertiary
    }
    // Returning early from a composable emits nothing, so an empty or null source draws no badge
    // at all rather than an empty tinted box.
    if (label.isEmpty()) return
    Text(
        text = label,
        color = color,
        fontSize = 8.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 5.dp, vertical = 2.dp),
    )
}

/* ── detail dialog ── */

@Composable
private fun CCSkillDetailDialog(item: CCSkillDetailItem, onDismiss: () -> Unit) {
    // User and project items show their on-disk path; plugin items use the
    // catalog label; anything else shows the raw source.
    val sourceLabel = when (item.source) {
        "user" -> if (item.isCommand) "~/.claude/commands/${item.name}.md" else "~/.claude/skills/${item.name}/"
        "project" -> if (item.isCommand) ".claude/commands/${item.name}.md" else ".claude/skills/${item.name}/"
        "plugin" -> L10n.ccCloudSkillSourcePlugin
        else -> item.source
    }
    // The usage hint differs by kind. Commands and skills each get their own localized sentence
    // built from the item name.
    val howToUse = if (item.isCommand) L10n.ccCommandInvokeHint(item.name) else L10n.ccSkillInvokeHint(item.name)
    // Only a Done button is provided. Tapping it, tapping outside or pressing back all call
    // `onDismiss`, which clears `selected` in the screen and removes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(L10n.done) }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and the name font follow the same rule as the list cards: a terminal
                // icon and monospace for commands, sparkles and the default font for skills.
                Icon(
                    imageVector = if (item.isCommand) LucideIcons.terminal else LucideIcons.sparkles,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = QuanemexColors.accent,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = item.name,
                    color = QuanemexColors.textPrimary,
                    fontSize = 18.sp,
                    fontFamily = if (item.isCommand) FontFamily.Monospace else FontFamily.Default,
                )
                Spacer(Modifier.width(8.dp))
                SourceBadge(source = item.source)
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // The description block is dropped when the text is empty. The usage and source
                // blocks are always shown, so the dialog never appears blank.
                if (item.description.isNotEmpty()) {
                    DetailBlock(L10n.ccSkillDetailDescription, item.description)
                }
                DetailBlock(L10n.ccSkillDetailHowToUse, howToUse)
                DetailBlock(L10n.ccSkillDetailSource, sourceLabel)
            }
        },
        containerColor = QuanemexColors.background,
    )
}

/**
 * A small label over a body value, used for each section of the detail dialog.
 */
@Composable
private fun DetailBlock(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = title, color = QuanemexColors.textSecondary, fontSize = 11.sp)
        Text(text = body, color = QuanemexColors.textPrimary, fontSize = 13.sp)
    }
}

/* ── install dialog ── */

@Composable
private fun CCInstallSkillDialog(
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // The draft lives only while the dialog is in composition. Closing it by cancel, dismiss or
    // submit discards the text.
    var draft by remember { mutableStateOf("") }
    // Whitespace-only input counts as empty. For example, "   " keeps sending disabled, while "
    // foo " enables it and submits "foo".
    val canSend = draft.trim().isNotEmpty()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (canSend) onSubmit(draft.trim()) },
                enabled = canSend,
            ) {
                Text(
                    L10n.ccInstallSkillSend,
                    color = if (canSend) QuanemexColors.accent else QuanemexColors.textTertiary,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(L10n.cancel) }
        },
        title = { Text(L10n.ccInstallSkillTitle) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    L10n.ccInstallSkillBlurb,
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
                // The field grows to at most five visible lines. Its IME action is set to Go,
                // which routes the keyboard's action key to the same send check as the button.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    placeholder = { Text(L10n.ccInstallSkillPlaceholder) },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 5,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(
                        onGo = { if (canSend) onSubmit(draft.trim()) },
                    ),
                )
            }
        },
        containerColor = QuanemexColors.background,
    )
}

private fun CCSkill.toDetailItem() = CCSkillDetailItem(name, description ?: "", source ?: "", false)

private fun CCCommand.toDetailItem() = CCSkillDetailItem(name, description ?: "", scope ?: "", true)

/**
 * Each lambda is built once, so passing it as a slot gives the same instance on every
 * recomposition. L10n is read inside the body at each call, not fixed when the object initializes.
 */
internal object CCCloudSkillsScreenSingletons {
    val cloudSkillsSectionHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(L10n.ccCloudSkillsSkills) }
    val cloudSkillsEmptyRow: @Composable LazyItemScope.() -> Unit = { EmptyRow(L10n.ccCloudSkillsEmpty) }
    val cloudCommandsSectionHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader(L10n.ccCloudSkillsCommands) }
    val cloudCommandsEmptyRow: @Composable LazyItemScope.() -> Unit = { EmptyRow(L10n.ccCloudCommandsEmpty) }

    /**
     * The RowScope receiver fits the content slot of Material3 buttons such as TextButton.
     */
    val retryTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(L10n.retry, color = QuanemexColors.accent, fontSize = 12.sp)
    }

    val doneTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(L10n.hgDone, color = QuanemexColors.accent)
    }

    val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(L10n.cancel, color = QuanemexColors.textSecondary)
    }

    val installSkillTitle: @Composable () -> Unit = {
        Text(L10n.ccInstallSkillTitle, color = QuanemexColors.textPrimary)
    }

    val installSkillPlaceholder: @Composable () -> Unit = {
        Text(L10n.ccInstallSkillPlaceholder)
    }
}
