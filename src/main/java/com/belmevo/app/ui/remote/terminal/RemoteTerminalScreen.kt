/*
 * Shows an interactive terminal for one remote host, tied to the account that was signed in when
 * the host was opened. Inside a group keyed on that account and host, a TerminalSurface is built
 * once. Its controller is connected and told whether the screen is resumed, and the surface is
 * destroyed when the group leaves composition. The layout stacks back and reconnect buttons, the
 * controller's status text and the surface's WebView, or a fallback message if building the
 * surface failed.
 */
package com.belmevo.app.ui.remote.terminal

import android.content.Context
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteControlApi
import com.belmevo.app.ui.remote.RemoteHost

@Composable
fun RemoteTerminalScreen(
    host: RemoteHost,
    onClose: () -> Unit,
    dependencies: TerminalDependencies = hiltViewModel(),
) {
    val accountState by dependencies.accounts.state.collectAsState()
    // Keyed only on host.id, so a later account change does not update owner; the effect below
    // compares the live account against this snapshot instead.
    val owner = remember(host.id) { accountState.account }
    // Close the terminal when the signed-in account changes or is signed out.
    LaunchedEffect(accountState.account, owner) {
        // A snapshot with a null userId closes immediately, even if the account never changes.
        if (accountState.account != owner || owner.userId == null) onClose()
    }
    // Stops before any surface is built, so no terminal is opened for a signed-out owner.
    if (owner.userId == null) return
    // A different owner or host discards the remembered surface and reruns both DisposableEffects,
    // destroying the old surface.
    key(owner, host.id) {
        val context = LocalContext.current
        // Built once per key group; null here selects the fallback message below.
        val surface = remember {
            createTerminalSurface(context, dependencies.api, dependencies.accounts, owner, host, onClose)
        }
        BackHandler { onClose() }
        // Non-null only when this view is hosted in a dialog, whose window needs its own
        // soft-input setting.
        val sessionDialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Switches the dialog to resize for the keyboard and restores the previous mode on
        // dispose; with no dialog window this does nothing.
        DisposableEffect(sessionDialogWindow) {
            val previous = sessionDialogWindow?.attributes?.softInputMode
            sessionDialogWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            onDispose { previous?.let { sessionDialogWindow?.setSoftInputMode(it) } }
        }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Connects first, then reports foreground state, and repeats that report on every
        // lifecycle event.
        DisposableEffect(surface, lifecycle) {
            val observer = LifecycleEventObserver { _, _ ->
                surface?.controller?.foreground(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            }
            lifecycle.addObserver(observer)
            surface?.controller?.connect()
            surface?.controller?.foreground(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            onDispose {
                // The observer is removed before destroy, so no foreground call reaches a
                // destroyed surface.
                lifecycle.removeObserver(observer)
                surface?.destroy()
            }
        }
        Column(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding().imePadding()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                TextButton(onClick = onClose, content = ComposableSingletonsRemoteTerminalScreenKt.backLabel)
                // manual = true marks this as a user-requested reconnect; the button is disabled
                // when no surface exists.
                TextButton(onClick = { surface?.controller?.connect(manual = true) }, enabled = surface != null, content = ComposableSingletonsRemoteTerminalScreenKt.reconnectLabel)
            }
            if (surface != null) {
                val status by surface.controller.status.collectAsState()
                Text(status, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = Color.White)
                // The factory hands over the surface's existing WebView rather than creating a new
                // one.
                AndroidView(factory = { surface.web }, modifier = Modifier.fillMaxSize())
            } else {
                // terminalCopy receives English and Chinese versions of the unsupported-surface
                // message.
                Text(
                    terminalCopy(
                        "Terminal resources or this WebView version are unsupported. Update the app and Android System WebView.",
                        "终端资源或当前 WebView 版本不受支持，请升级应用及 Android System WebView。"
                    ),
                    Modifier.padding(16.dp),
                    color = Color.White,
                )
            }
        }
    }
}

// Returns null when the terminal surface cannot be created on this device.
private fun createTerminalSurface(
    context: Context,
    api: RemoteControlApi,
    accounts: AccountSubscriptionStore,
    owner: SubscriptionAccount,
    host: RemoteHost,
    close: () -> Unit,
): TerminalSurface? = try {
    TerminalSurface(context, api, accounts, owner, host, close)
} catch (e: Exception) {
    // Any Exception from construction becomes null; an Error still propagates.
    null
}
