/*
 * Composables for the session's floating chrome. RemoteFloatingControls connects the session
 * controller, the voice coordinator and the caller's panel and keyboard state to
 * RemoteControlCluster, and RemoteToolButton and RemoteActionButton draw the cluster's round and
 * pill buttons. This file holds no panel state of its own: every button and picker choice reports
 * the next panel through onPanelChange, and the caller's new value flows back in as [panel]. A
 * picker choice first acts on the controller and then clears the panel, so each picker closes
 * after one choice. The scrim modifier tags a backdrop with its placement so it can be found by
 * test tag.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Test tags of the session chrome. */
object RemoteTestTags {
    const val ControlCluster = "remote_control_cluster"
}

/** The session's floating controls: the control cluster, its pickers and the agent entry. */
@Composable
internal fun RemoteFloatingControls(
    controller: RemoteSessionController,
    metrics: RemoteChromeMetrics,
    vertical: Boolean,
    keyboardOpen: Boolean,
    voice: RemoteVoiceInputCoordinator,
    voiceState: RemoteVoiceState,
    requestMicrophone: () -> Boolean,
    mode: RemoteInteractionMode,
    panel: RemoteControlPanel?,
    onPanelChange: (RemoteControlPanel?) -> Unit,
    media: RemoteMediaState,
    keyboard: RemoteKeyboardPresentation,
    onKeyboardChange: (RemoteKeyboardPresentation) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    agentEntry: @Composable (Boolean, Double, () -> Unit) -> Unit,
) {
    // keyboardOpen feeds both the keyboard state and sendVisible, so the send control shows
    // exactly while the keyboard is open. The keyboard button clears any open picker before it
    // flips the keyboard presentation through toggleFromUser.
    RemoteControlCluster(
        metrics = metrics,
        vertical = vertical,
        mode = mode,
        panel = panel,
        keyboard = keyboardOpen,
        media = media,
        speech = voiceState,
        voice = voice,
        sendVisible = keyboardOpen,
        // A picker button closes its own picker and replaces any other one.
        onMode = { onPanelChange(if (panel == RemoteControlPanel.Mode) null else RemoteControlPanel.Mode) },
        onKeyboard = {
            onPanelChange(null)
            onKeyboardChange(keyboard.toggleFromUser())
        },
        onDisplay = { onPanelChange(if (panel == RemoteControlPanel.Display) null else RemoteControlPanel.Display) },
        // The microphone starts voice input when idle and ends it when listening.
        onMic = {
            if (voiceState.phase == RemoteVoicePhase.Idle) {
                // requestMicrophone returns whether the permission is already granted. When it is
                // not, the session screen's version starts the permission request and returns
                // false, so voice input begins only on a later tap, after the grant.
                if (requestMicrophone()) voice.begin()
            } else {
                // Any phase other than Idle counts as listening here, so a tap in that phase
                // releases voice input instead of starting it again.
                voice.release()
            }
        },
        onReturn = { controller.voiceReturn() },
        requestMicrophone = requestMicrophone,
        agentEntry = { agentEntry(expanded, metrics.button) { onExpandedChange(!expanded) } },
        panelContent = {
            panel?.let {
                // The picker is drawn only while a panel is chosen. Its mode, display and system
                // actions each close it by passing null to onPanelChange after acting.
                RemoteControlPicker(
                    panel = it,
                    mode = mode,
                    media = media,
                    onMode = { next ->
                        controller.interactionMode(next)
                        onPanelChange(null)
                    },
                    onDisplay = { id ->
                        controller.selectDisplay(id)
                        onPanelChange(null)
                    },
                    onSystemAction = { missionControl ->
                        remoteSystemAction(controller, missionControl)
                        onPanelChange(null)
                    },
                )
            }
        },
    )
}

/** A round icon button of the control cluster, lit while [active]. */
@Composable
internal fun RemoteToolButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    metrics: RemoteChromeMetrics,
    onClick: () -> Unit,
) {
    // Clipping comes before the background, so the highlight of an active button is a circle of
    // metrics.button dp. The label is set through semantics because the icon carries no
    // description of its own.
    Box(
        modifier = Modifier
            .size(metrics.button.dp)
            .clip(CircleShape)
            .background(if (active) Color.White.copy(alpha = 0.20f) else Color.Transparent)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The description is null so screen readers announce the Box's label once rather than
        // twice.
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
    }
}

/** A labelled pill button of the control cluster, dimmed while not [enabled]. */
@Composable
internal fun RemoteActionButton(
    label: String,
    icon: ImageVector,
    metrics: RemoteChromeMetrics,
    enabled: Boolean,
    onClick: () -> Unit,
    contentDescription: String = label,
) {
    // A disabled button stays visible at 0.45 alpha, but clickable(enabled = false) drops its
    // taps. Padding comes after the background and clip, so the pill widens with its label.
    Row(
        modifier = Modifier
            .height(metrics.button.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.18f))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and label are spaced 6 dp apart by the Row and are both white so they show on
        // the translucent pill.
        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The translucent backdrop behind a control rail or dock, tagged with where it sits. */
internal fun Modifier.remoteMetricScrim(metrics: RemoteChromeMetrics, shape: RoundedCornerShape, placement: String): Modifier =
    testTag("remote_scrim_$placement").remoteChrome(shape)
