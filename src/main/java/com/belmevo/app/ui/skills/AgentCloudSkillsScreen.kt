/*
 * Shows the skills that the view model loads for an engine and working directory, with a detail
 * dialog for each skill and a dialog that turns a typed name into an install prompt. The screen
 * reads four state flows from the view model and reloads whenever engine or cwd changes. Tapping a
 * skill stores it in local state, which opens the detail dialog. The install button sets a flag
 * that opens the name dialog. Nothing is installed here: the trimmed name goes through
 * installPrompt, and the result is handed to onInstallSkill.
 */
package com.belmevo.app.ui.skills

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.CCSkill
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * All visible labels come from the caller, so only the install button text and the dialog
 * singletons are fixed by this screen.
 */
@Composable
fun AgentCloudSkillsScreen(
    engine: String,
    cwd: String?,
    title: String,
    subtitle: String,
    empty: String,
    installPrompt: (name: String) -> String,
    onInstallSkill: (prompt: String) -> Unit,
    viewModel: AgentCloudSkillsViewModel = hiltViewModel(),
) {
    val catalog by viewModel.catalog.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val bridgeOffline by viewModel.bridgeOffline.collectAsState()
    // A non-null value is what shows the detail dialog, and clearing it hides the dialog.
    // installName is not reset when the install dialog closes, so reopening it shows the last
    // typed text.
    var detail by remember { mutableStateOf<CCSkill?>(null) }
    var showInstall by remember { mutableStateOf(false) }
    var installName by remember { mutableStateOf("") }

    // Keyed on engine and cwd, so the load runs on first composition and again only when either
    // value changes, not on every recomposition.
    LaunchedEffect(engine, cwd) {
        viewModel.load(engine, cwd)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        Text(title, fontSize = 14.sp, color = QuanemexColors.textPrimary)
        Text(subtitle, fontSize = 10.sp, color = QuanemexColors.textTertiary)
        Spacer(Modifier.height(8.dp))
        // The spinner and the error text appear only while no skills are held. For example, a
        // reload with three skills already loaded falls through to the list.
        when {
            loading && catalog.skills.isEmpty() -> {
                CircularProgressIndicator(color = QuanemexColors.accent)
            }
            error != null && catalog.skills.isEmpty() -> {
                // The fallback is needed because a delegated property cannot be smart-cast to
                // non-null after the check above.
                Text(error ?: "", fontSize = 13.sp, color = QuanemexColors.textSecondary)
            }
            else -> {
                // The button is shown even when the list is empty, but clicks are ignored while
                // the bridge is offline.
                TextButtonRow(
                    text = L10n.ccInstallSkillButton,
                    enabled = !bridgeOffline,
                    onClick = { showInstall = true },
                )
                if (catalog.skills.isEmpty()) {
                    Text(empty, fontSize = 11.sp, color = QuanemexColors.textTertiary)
                } else {
                    LazyColumn {
                        // The key joins name and source, so two skills with the same name from
                        // different sources still get separate list items.
                        items(catalog.skills, key = { it.name + it.source }) { skill ->
                            Text(
                                skill.name,
                                modifier = Modifier.clickable { detail = skill },
                            )
                        }
                    }
                }
            }
        }
    }

    // Both the dismiss request and the OK button clear detail, and either one closes the dialog.
    detail?.let { skill ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = {
                TextButton(onClick = { detail = null }, content = AgentCloudSkillsScreenComposableSingletons.okButtonText)
            },
            title = { Text(skill.name) },
            text = {
                // A blank description falls back to the skill's source; a missing one shows nothing
                Text(
                    skill.description?.let { if (it.isBlank()) skill.source ?: "" else it }
                        ?: ""
                )
            },
        )
    }

    if (showInstall) {
        AlertDialog(
            onDismissRequest = {
                showInstall = false
            },
            title = AgentCloudSkillsScreenComposableSingletons.installSkillTitle,
            text = {
                OutlinedTextField(
                    value = installName,
                    onValueChange = { installName = it },
                    placeholder = AgentCloudSkillsScreenComposableSingletons.installSkillPlaceholder,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val name = installName.trim()
                        if (name.isNotEmpty()) {
                            // A blank or whitespace-only name leaves the dialog open and sends
                            // nothing. For example, "  foo " is trimmed to "foo" before it goes
                            // through installPrompt.
                            onInstallSkill(installPrompt(name))
                            showInstall = false
                        }
                    },
                    content = AgentCloudSkillsScreenComposableSingletons.installSkillSendText,
                )
            },
            dismissButton = {
                TextButton(onClick = {
                    showInstall = false
                }, content = AgentCloudSkillsScreenComposableSingletons.cancelButtonText)
            },
        )
    }
}

/**
 * This is a full-width clickable text rather than a button. When disabled, it switches to the
 * tertiary colour and its click handler is turned off.
 */
@Composable
private fun TextButtonRow(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 8.dp),
        color = if (enabled) QuanemexColors.accent else QuanemexColors.textTertiary,
        fontSize = 13.sp,
    )
}
