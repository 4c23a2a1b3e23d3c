/*
 * Renders the OpenClaw management list from the view model's flows and sends every change back as
 * view-model calls. The screen collects seven state flows and refreshes once on entry and again
 * from the toolbar. It lays out gateway health, channels, MCP servers, notes and voice in a single
 * LazyColumn. Two dialogs sit outside the list: note editing, shown while editing holds a key and
 * value, and adding an MCP server, shown while addingMcp is true. Only these dialog states live in
 * the screen; all list data comes from the view model.
 */
package com.belmevo.app.ui.openclaw

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.util.L10n

/** The user's OpenClaw gateway: health, channels, MCP servers, memory notes and voice. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OpenClawManagementScreen(
    onBack: () -> Unit,
    viewModel: OpenClawManagementViewModel = hiltViewModel(),
) {
    val s = `ComposableSingletons$OpenClawManagementScreen`
    val channels by viewModel.channels.collectAsState()
    val mcp by viewModel.mcp.collectAsState()
    val notes by viewModel.notes.collectAsState()
    val voice by viewModel.voice.collectAsState()
    val health by viewModel.health.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    var editing by remember { mutableStateOf<Pair<String, String>?>(null) }
    var addingMcp by remember { mutableStateOf(false) }
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = s.managementTitle,
                // The icons carry no description of their own: each button is named here.
                navigationIcon = { IconButton(onClick = onBack, Modifier.semantics { contentDescription = L10n.back }, content = s.backIcon) },
                actions = { IconButton(onClick = viewModel::refresh, Modifier.semantics { contentDescription = L10n.chatRefresh }, content = s.refreshIcon) },
            )
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The progress bar is the first item and appears only while loading. The rest of the
            // list stays visible under it.
            if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            item { Text("Gateway: $health", style = MaterialTheme.typography.bodyMedium) }
            // The error line is added as an item only when error is non-null.
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }

            item(content = s.channelsHeader)
            // Lazy keys must be unique across the whole list. The section prefix keeps a channel
            // apart from an MCP server or note with the same name.
            items(channels, key = { "channel/${it.name}" }) { channel ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(channel.name, Modifier.weight(1f))
                    // The switch shows channel.enabled from the view model and only asks it to
                    // change. It moves only once the channels flow carries the update.
                    Switch(checked = channel.enabled, onCheckedChange = { viewModel.setChannelEnabled(channel.name, it) })
                }
            }

            item(content = s.mcpServersHeader)
            // The placeholder shows only for an empty server list; the add button below always
            // shows.
            if (mcp.isEmpty()) item(content = s.noMcpServersItem)
            items(mcp, key = { "mcp/${it.name}" }) { server ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(server.name, style = MaterialTheme.typography.titleSmall)
                        // Shows the command and its arguments as one line. For example, command
                        // "npx" with args ["-y", "srv"] reads "npx -y srv".
                        Text((listOf(server.command) + server.args).joinToString(" "), style = MaterialTheme.typography.bodySmall)
                    }
                    IconButton(onClick = { viewModel.removeMcp(server.name) }, content = s.deleteIcon)
                }
            }
            item { TextButton(onClick = { addingMcp = true }, content = s.addMcpContent) }

            item(content = s.notesHeader)
            // The notes map is turned into a list of entries for items(), and each entry is
            // destructured into key and value.
            items(notes.entries.toList(), key = { "note/${it.key}" }) { (key, value) ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(key, style = MaterialTheme.typography.titleSmall)
                        Text(value, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                    }
                    // Opening the editor stores the note's current key and value, which the edit
                    // dialog below reads.
                    TextButton(onClick = { editing = key to value }, content = s.editText)
                }
            }

            item(content = s.voiceHeader)
            item {
                Column {
                    // voiceId falls back to "default" when the map has no value for it.
                    Text("Voice: ${voice["voiceId"] ?: "default"}", style = MaterialTheme.typography.bodyMedium)
                    (voice["wakeWord"] as? String)?.takeIf { it.isNotBlank() }?.let { Text("Wake word: $it", style = MaterialTheme.typography.bodySmall) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Interruptible / \u53ef\u6253\u65ad", Modifier.weight(1f))
                        // A missing or non-Boolean "interruptible" value shows as on.
                        Switch(checked = voice["interruptible"] as? Boolean ?: true, onCheckedChange = viewModel::setInterruptible)
                    }
                }
            }
            item(content = s.spacerItem)
        }
    }

    // The draft text is remembered per key, so opening a different note starts from that note's
    // own text. Dismiss, cancel and save all clear editing, which removes the dialog. Save calls
    // saveNote before clearing.
    editing?.let { (key, original) ->
        var text by remember(key) { mutableStateOf(original) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(key) },
            text = { OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.saveNote(key, text)
                    editing = null
                }, content = s.saveText)
            },
            dismissButton = { TextButton(onClick = { editing = null }, content = s.cancelText) },
        )
    }
    // The field states are remembered inside this block. They are dropped when the dialog closes,
    // so a reopened dialog starts empty.
    if (addingMcp) {
        var name by remember { mutableStateOf("") }
        var command by remember { mutableStateOf("") }
        var args by remember { mutableStateOf("") }
        // Confirming trims name and command, then splits the arguments on runs of whitespace and
        // drops empty pieces. For example, "  -y  srv " becomes ["-y", "srv"], and a blank field
        // gives an empty list. The Add button is enabled only when name and command are both
        // non-blank.
        AlertDialog(
            onDismissRequest = { addingMcp = false },
            title = s.addMcpServerTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, label = s.nameLabel, singleLine = true)
                    OutlinedTextField(command, { command = it }, label = s.commandLabel, singleLine = true)
                    OutlinedTextField(args, { args = it }, label = s.argumentsLabel, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.addMcp(name.trim(), command.trim(), args.trim().split(Regex("\\s+")).filter { it.isNotEmpty() })
                        addingMcp = false
                    },
                    enabled = name.isNotBlank() && command.isNotBlank(),
                    content = s.addText,
                )
            },
            dismissButton = { TextButton(onClick = { addingMcp = false }, content = s.addCancelText) },
        )
    }
}
