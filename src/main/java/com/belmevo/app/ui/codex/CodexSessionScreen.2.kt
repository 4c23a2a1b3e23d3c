package com.belmevo.app.ui.codex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel

// CodexSessionBody sets up the session view model, keeps the Mac presence in sync,
// and hosts the body content inside the file link host.
@Composable
fun CodexSessionBody(
    resumeSessionId: String,
    cwd: String,
    externalOpenIn: String? = null,
    sourceDeviceId: String? = null,
    viewModel: CodexSessionViewModel = hiltViewModel(),
    modifier: Modifier = Modifier,
    switcherTitle: String = "",
    onSwitcher: (() -> Unit)? = null,
    onNewSession: (() -> Unit)? = null,
    newSessionLabel: String = "",
    macCloudOnline: Boolean? = null
) {
    // Observe Mac cloud presence
    LaunchedEffect(macCloudOnline) {
        // Keyed on macCloudOnline, so this runs once on first composition and again only when the
        // value changes, including to or from null, not on every recomposition.
        viewModel.noteMacPresence(macCloudOnline)
    }
    // Collecting as state recomposes this host whenever the view model's session id changes, so
    // the host receives that id rather than resumeSessionId.
    val sessionIds = viewModel.currentSessionId.collectAsState()
    val currentSessionId = sessionIds.value
    AgentFileLinkHost(
        "codex",
        currentSessionId,
        cwd
    ) {
        CodexSessionBodyContent(
            resumeSessionId,
            cwd,
            externalOpenIn,
            sourceDeviceId,
            viewModel,
            modifier,
            switcherTitle,
            onSwitcher,
            onNewSession,
            newSessionLabel
        )
    }
}
