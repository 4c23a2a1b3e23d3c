package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.util.UUID

@Composable
fun ClaudeCodeScreen(
    onDismiss: () -> Unit,
    viewModel: ClaudeCodeViewModel = hiltViewModel(),
) {
    // Observe the language flow so the screen recomposes when the language changes.
    L10n.languageFlow.collectAsState()
    val sessions = viewModel.sessions.collectAsState()
    val bridgeOnline = viewModel.bridgeOnline.collectAsState()
    val cloudPresence = viewModel.cloudPresence.collectAsState()
    val loading = viewModel.loading.collectAsState()
    var composerhosted by remember { mutableStateOf<Pair<String, String>?>(null) }
    var cwdText by remember { mutableStateOf("") }
    var actionSession by remember { mutableStateOf<CCSession?>(null) }
    var showFolders by remember { mutableStateOf(false) }
    var selectedSession by remember { mutableStateOf<CCSession?>(null) }

    // A unique token kept across recompositions, so the view model can pair this screen's start
    // and stop presence calls.
    val presenceEpoch = remember { Any() }
    // Keyed on the view model: if it changes, the old observation is stopped before a new one
    // starts.
    DisposableEffect(viewModel) {
        viewModel.observePresence(presenceEpoch, true)
        onDispose { viewModel.observePresence(presenceEpoch, false) }
    }

    // While a session is open, it replaces the list completely. The return below skips the folder
    // browser and rename dialog.
    if (composerhosted != null) {
        val (si, cwd) = composerhosted!!
        CCSessionScreen(
            si,
            cwd,
            cwdText,
            {
                composerhosted = null
                // The list is refreshed when it comes back.
                viewModel.refresh()
            },
        )
        return
    }

    Surface(modifier = Modifier.fillMaxSize(), color = QuanemexColors.background) {
        CCSessionListScreen(
            sessions = sessions.value,
            bridgeOnline = bridgeOnline.value,
            cloudOnline = cloudPresence.value.online,
            loading = loading.value,
            onNewSession = { showFolders = true },
            onEnterSession = { s ->
                selectedSession = null
                composerhosted = s.sessionId to s.cwd
            },
            onLongPressSession = { selectedSession = it },
            onClose = onDismiss,
            onSessionCwd = { cwdText = it },
        )
    }
    if (showFolders) {
        // Offers each known working directory once, in sorted order. The list is empty when there
        // are no sessions.
        val folders = sessions.value.map { it.cwd }.distinct().sorted()
        FolderBrowser(
            folders = folders,
            listDir = { path -> viewModel.listDir(path) },
            onFolderPicked = { path ->
                cwdText = path
                val si = "ccs_${UUID.randomUUID()}"
                showFolders = false
                composerhosted = si to path
            },
            onHide = { showFolders = false },
        )
    }
    selectedSession?.let { session ->
        AgentSessionRenameDialog(
            engine = AgentSessionRenameEngine.Claude,
            session = session,
            onHide = { selectedSession = null },
            onRename = viewModel::renameSession,
        )
    }
}
