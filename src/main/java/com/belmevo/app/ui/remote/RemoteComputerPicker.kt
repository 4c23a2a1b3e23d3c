/*
 * Shows a full-screen dialog that finds the remote conversation matching the given target and lets
 * the user open it. A keyed effect first confirms that the session is still current. It then asks
 * the controller to resolve the agent, reads the computer's paper for the resolved session id
 * through the catalog API, and matches that row against the target. The state it writes drives
 * RemoteAgentCurrentCard, and the retry button bumps attempt so the effect runs again.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belmevo.app.ui.session.SessionSwitcherHeader
import com.belmevo.app.ui.theme.QuanemexColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun RemoteComputerPicker(
    target: RemoteAgentContext,
    active: RemoteSessionEntry,
    viewModel: RemoteSessionViewModel,
    onOpen: (RemoteAgentRow) -> Unit,
    onDismiss: () -> Unit,
) {
    // These five values are remembered per target, so a new target starts over with attempt zero,
    // resolving true and no row.
    var attempt by remember(target) { mutableIntStateOf(0) }
    var row by remember(target) { mutableStateOf<RemoteAgentRow?>(null) }
    var resolving by remember(target) { mutableStateOf(true) }
    var failed by remember(target) { mutableStateOf(false) }
    var failureMessage by remember(target) { mutableStateOf<String?>(null) }
    // Any change to these keys cancels the running lookup and starts a new one, which is why every
    // state value is reset first.
    LaunchedEffect(active, target, attempt) {
        resolving = true; row = null; failed = false; failureMessage = null
        // Set once the session is known and its paper is being read.
        var readingPaper = false
        val unidentified = remoteCopy(
            "Could not identify the current conversation. Open an existing Quanemex computer conversation on your computer, then try again.",
            "\u672a\u80fd\u786e\u8ba4\u7535\u8111\u5f53\u524d\u4f1a\u8bdd\u3002\u8bf7\u5728\u7535\u8111\u6253\u5f00\u5df2\u6709\u7684 Quanemex \u7535\u8111\u7aef\u4f1a\u8bdd\u540e\u518d\u6b21\u8bc6\u522b\u3002"
        )
        val unreadable = remoteCopy(
            "Could not read this computer's conversation. Try again.",
            "\u672a\u80fd\u8bfb\u53d6\u8fd9\u53f0\u7535\u8111\u7684\u4f1a\u8bdd\uff0c\u8bf7\u518d\u6b21\u8bc6\u522b\u3002"
        )
        try {
            // The whole lookup is capped at 12 seconds. A timeout or any early null return leaves
            // current null, which is then treated like a failed match.
            val current = withTimeoutOrNull(12_000) {
                if (!viewModel.current(active)) return@withTimeoutOrNull null
                val resolvedContext = active.controller.resolveAgent(target) ?: return@withTimeoutOrNull null
                val sessionId = resolvedContext.sessionId ?: return@withTimeoutOrNull null
                readingPaper = true
                val resolvedRow = viewModel.catalogApi.remoteComputerPaper(sessionId, active.owner)
                // Checking again after the read drops a result that arrives after this session
                // stopped being current.
                if (!viewModel.current(active)) return@withTimeoutOrNull null
                RemoteAgentCurrentSession.match(target, resolvedContext, listOf(resolvedRow))
            }
            // State is written only while this session is still current. If it is not, row keeps
            // the null set at the start.
            if (viewModel.current(active)) {
                row = current?.let { row ->
                    if (row.title.isBlank()) row.copy(title = remoteCopy("Quanemex conversation", "Quanemex \u4f1a\u8bdd")) else row
                }
                // For example, if resolveAgent returns a context whose sessionId is null,
                // readingPaper is still false, so the unidentified message is shown.
                if (current == null) failureMessage = if (readingPaper) unreadable else unidentified
            }
        }
        catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            if (viewModel.current(active)) {
                failed = true
                // An exception before the paper read sets failed but leaves failureMessage null.
                if (readingPaper) failureMessage = unreadable
            }
        }
        finally {
            // The finally block clears resolving on every path, including timeout, exception and
            // cancellation.
            resolving = false
        }
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxSize()
                .background(QuanemexColors.background)
                .systemBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SessionSwitcherHeader("Quanemex", onDismiss)
            Box(Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
                RemoteAgentCurrentCard(
                    row = row,
                    resolving = resolving,
                    resolutionFailed = failed,
                    retryEnabled = !resolving,
                    onRetry = { attempt += 1 },
                    onOpen = {
                        val current = if (viewModel.current(active)) row else null
                        if (current != null) onOpen(current) else onDismiss()
                    },
                    failureMessage = failureMessage,
                )
            }
        }
    }
}
