package com.belmevo.app.ui.remote

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.icons.LucideIcons

// Control cluster of the remote session screen: the mode, keyboard, microphone and display
// buttons, the voice status, the panel content and an optional send button aligned with the
// microphone slot.
@Composable
private fun RemoteControlCluster(
    metrics: RemoteChromeMetrics,
    vertical: Boolean,
    mode: RemoteInteractionMode,
    panel: RemoteControlPanel?,
    keyboard: Boolean,
    media: RemoteMediaState,
    speech: RemoteVoiceState,
    voice: RemoteVoiceInputCoordinator,
    sendVisible: Boolean,
    onMode: () -> Unit,
    onKeyboard: () -> Unit,
    onDisplay: () -> Unit,
    onMic: () -> Unit,
    onReturn: () -> Unit,
    requestMicrophone: () -> Boolean,
    agentEntry: @Composable () -> Unit,
    panelContent: @Composable () -> Unit,
) {
    // The icons, labels and active lists, the click mapping in button and the send placeholder
    // loop all share one slot order: 0 mode, 1 keyboard, 2 microphone, 3 display. Reordering one
    // means reordering all.
    val icons = listOf(if (mode == RemoteInteractionMode.Trackpad) LucideIcons.Mouse else LucideIcons.Hand, if (keyboard) LucideIcons.KeyboardOff else LucideIcons.Keyboard, LucideIcons.Mic, LucideIcons.Monitor)
    val labels = listOf(
        remoteCopy("Control Mode", "\u63a7\u5236\u6a21\u5f0f"),
        if (keyboard) remoteCopy("Hide Keyboard", "\u9690\u85cf\u952e\u76d8") else remoteCopy("Show Keyboard", "\u663e\u793a\u952e\u76d8"),
        remoteCopy("Hold to Type with Voice", "\u6309\u4f4f\u8bed\u97f3\u8f93\u5165"),
        remoteCopy("Screen", "\u5c4f\u5e55"),
    )
    // Mic reads as active while listening and while finishing; every other non-idle phase shows it
    // inactive.
    val active = listOf(
        panel == RemoteControlPanel.Mode,
        keyboard,
        speech.phase in setOf(RemoteVoicePhase.Listening, RemoteVoicePhase.Finishing),
        panel == RemoteControlPanel.Display,
    )
    // Any index other than 0, 1 or 2 falls to onDisplay.
    val button: @Composable (Int) -> Unit = { index ->
        RemoteToolButton(icons[index], labels[index], active[index], metrics, when (index) { 0 -> onMode; 1 -> onKeyboard; 2 -> onMic; else -> onDisplay })
    }
    val sendButton: @Composable () -> Unit = {
        RemoteActionButton(
            remoteCopy("Send", "\u53d1\u9001"), LucideIcons.ArrowUp, metrics, media.canRequestSend, onReturn,
            contentDescription = remoteCopy("Send Return", "\u53d1\u9001 Return"),
        )
    }
    val cluster: @Composable () -> Unit = {
        if (vertical) {
            Column(
                modifier = Modifier.testTag(RemoteTestTags.ControlCluster)
                    .remoteMetricScrim(metrics, RoundedCornerShape(22.dp), "control_rail")
                    .padding(horizontal = metrics.padding.dp, vertical = metrics.padding.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
            ) {
                button(0)
                button(1)
                button(2)
                button(3)
                agentEntry()
            }
        } else {
            // Only the horizontal dock scrolls. The scroll is applied after the padding, so the
            // padding stays fixed while the buttons scroll inside it.
            Row(
                modifier = Modifier.testTag(RemoteTestTags.ControlCluster)
                    .remoteMetricScrim(metrics, RoundedCornerShape(0.dp), "control_dock")
                    .padding(horizontal = metrics.padding.dp, vertical = metrics.padding.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                button(0)
                button(1)
                button(2)
                button(3)
                agentEntry()
            }
        }
    }
    if (vertical) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            // Voice status is shown for any phase except Idle.
            if (speech.phase != RemoteVoicePhase.Idle) RemoteVoiceStatus(speech)
            panelContent()
            if (sendVisible) {
                // Placeholders keep the send button level with the microphone slot.
                Column(
                    modifier = Modifier.padding(vertical = metrics.padding.dp),
                    verticalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Index 2 is the microphone slot. Each Spacer spans one button length
                    // (metrics.button), and the padding and spacing copy the rail's, so the send
                    // button lands beside the microphone.
                    for (index in 0 until 4) {
                        if (index == 2) sendButton() else Spacer(Modifier.width(1.dp).height(metrics.button.dp))
                    }
                }
            }
            // The cluster is emitted last, so it sits after the status, panel and send column.
            cluster()
        }
    } else {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (speech.phase != RemoteVoicePhase.Idle) RemoteVoiceStatus(speech)
            panelContent()
            if (sendVisible) {
                // Placeholders keep the send button level with the microphone slot.
                Row(
                    modifier = Modifier.padding(horizontal = metrics.padding.dp),
                    horizontalArrangement = Arrangement.spacedBy(metrics.spacing.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Same slot alignment as the vertical case, with the spacers spanning button
                    // width along the row.
                    for (index in 0 until 4) {
                        if (index == 2) sendButton() else Spacer(Modifier.width(metrics.button.dp).height(1.dp))
                    }
                }
            }
            // The cluster is emitted last, so it sits below the status, panel and send row.
            cluster()
        }
    }
}
