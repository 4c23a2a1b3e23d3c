/*
 * Shows an onboarding dialog that helps the user add a computer to the current account. It offers
 * to share or open a Mac download link, lists computers fetched from the view model, and lets the
 * user open one. A lifecycle-bound effect refetches the list while the screen is resumed and
 * writes into local state that the dialog body reads. The refresh button bumps a counter that
 * restarts that effect. The account captured at first composition guards both the list update and
 * each selection, so results for a switched account are ignored.
 */
package com.belmevo.app.ui.onboarding

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.ui.settings.ControlDevicePolicy
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Explains why a computer may not appear and lists the account's computers. While resumed, the list
 * is polled every 5 seconds, up to 12 times; the dialog closes when the selected account changes.
 */
@Composable
fun ComputerConnectionGuide(onDismiss: () -> Unit, onOpenComputer: (String) -> Unit = {}, model: ConnectionSetupViewModel = hiltViewModel()) {
    val selectionState by model.selection.collectAsState()
    // The account is captured once, at first composition; later comparisons with it reveal a
    // switch, since selectionState itself keeps changing.
    val openAccount = remember { selectionState.account }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val uri = LocalUriHandler.current
    val context = LocalContext.current
    val ctx = context
    val computers = remember { mutableStateOf<List<LoginDevice>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    // Recompose when the language changes.
    L10n.languageFlow.collectAsState()
    // This runs on every account change, but the first run sees equal values, so the dialog closes
    // only after a later switch.
    LaunchedEffect(selectionState.account) {
        if (openAccount != selectionState.account) onDismiss()
    }
    // Keying on retry restarts the loop, so pressing refresh resets the count to a fresh 12
    // fetches. Leaving RESUMED cancels the block, and resuming starts it over.
    LaunchedEffect(openAccount, retry, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            repeat(12) {
                loading = true
                try {
                    val list = model.computers()
                    // A result arriving after cancellation or after an account switch is dropped,
                    // and polling stops for this resume, so one account's computers never appear
                    // under another.
                    if (!isActive || model.selection.value.account != openAccount) return@repeatOnLifecycle
                    computers.value = list
                    error = null
                } catch (_: TimeoutCancellationException) {
                    error = L10n.loginDevicesLoadFailed
                } catch (e: CancellationException) {
                    // Real cancellation is rethrown so that leaving RESUMED or a key change
                    // actually stops the loop.
                    throw e
                } catch (_: Exception) {
                    error = L10n.loginDevicesLoadFailed
                } finally {
                    loading = false
                }
                // The wait also follows the last fetch, so 12 rounds span roughly a minute.
                delay(5_000)
            }
        }
    }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text(L10n.howToOpenChat) } }, title = ComposableSingletonsComputerConnectionGuideKt.addComputerText, text = {
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(L10n.computerConnectionGuide)
                model.email?.let { Text(it) }
                TextButton({
                        // Sends the link through a share chooser, so the user can pass it to the
                        // computer by another app.
                        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "https://downloads.example/download/mac") }, null))
                    }) { Text(L10n.sendMacDownloadLink) }
                TextButton({ uri.openUri("https://downloads.example/download/mac") }) { Text(L10n.downloadMacApp) }
                // The spinner shows only before any list has arrived; later polls keep the old
                // list visible without it.
                if (loading && computers.value.isEmpty()) CircularProgressIndicator(Modifier.size(24.dp))
                computers.value.forEach { info ->
                    TextButton({ if (openAccount == model.selection.value.account && model.choose(info.deviceId, computers.value)) {
                                onOpenComputer(info.deviceId)
                                onDismiss()
                            }
                        }) {
                        Text(ControlDevicePolicy.computerDisplayName(info.deviceName))
                        Spacer(Modifier.weight(1f))
                        Text(if (L10n.isZh()) "打开" else "Open")
                    }
                }
                error?.let { Text(it) }
                Text(L10n.computerNotVisible)
                // Disabled while a fetch runs; incrementing retry restarts the polling effect
                // above.
                TextButton({ retry++ }, enabled = !loading) { Text(L10n.refresh) }
            }
        })
}
