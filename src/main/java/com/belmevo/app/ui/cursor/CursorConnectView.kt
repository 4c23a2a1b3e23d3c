/*
 * Renders a scrollable card that walks the user through two numbered steps and shows a copyable
 * setup command. The platform choice (Mac by default) is the only state held here: it selects
 * which localized command and step texts appear and whether the Mac recommendation is shown above
 * the card. `CursorCommandBox` receives just the chosen command string and manages its own copy
 * feedback, which clears itself 1.5 seconds after a copy.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.components.InstallPlatform
import com.belmevo.app.ui.components.InstallPlatformSelector
import com.belmevo.app.ui.components.MacBridgeInstallRecommendation
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.delay

@Composable
fun CursorConnectView() {
    // Observed so the texts recompose when the language changes.
    L10n.languageFlow.collectAsState()
    // Held with plain `remember`, so the choice resets to Mac whenever this view leaves the
    // composition and is built again.
    var installPlatform by remember { mutableStateOf(InstallPlatform.MAC) }
    val isMac = installPlatform == InstallPlatform.MAC
    // Recomputed on every recomposition, so switching the platform immediately passes a different
    // string to the command box below.
    val command = if (isMac) L10n.cursorConnectCommandMac else L10n.cursorConnectCommandWindows
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the Mac path shows this recommendation, and it sits outside the rounded card.
        if (isMac) MacBridgeInstallRecommendation()
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(QuanemexColors.surface)
                .padding(24.dp),
        ) {
            Text(
                text = L10n.cursorConnectTitle,
                color = QuanemexColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = L10n.cursorConnectBlurb,
                color = QuanemexColors.textSecondary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )
            // Writing the selection back into `installPlatform` recomposes every
            // platform-dependent text and the command at once.
            InstallPlatformSelector(
                selected = installPlatform,
                onSelect = { installPlatform = it },

            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Step numbers are fixed digits, styled in the accent color and monospace so they
                // read as markers beside the step text.
                Text(
                    text = "1",
                    color = QuanemexColors.accent,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    text = if (isMac) L10n.cursorConnectStep1 else L10n.cursorConnectStep1Windows,
                    color = QuanemexColors.textPrimary,
                    fontSize = 15.sp,
                )
            }
            // Placed between the two steps, so the command appears right after the instruction
            // that refers to it.
            CursorCommandBox(command)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "2",
                    color = QuanemexColors.accent,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    text = if (isMac) L10n.cursorConnectStep2 else L10n.cursorConnectStep2Windows,
                    color = QuanemexColors.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
            }
        }
    }
}

@Composable
private fun CursorCommandBox(command: String) {
    val clipboard = LocalClipboardManager.current
    // This single flag drives both the icon and the button label, which switch together between
    // their copy and copied forms.
    var copied by remember { mutableStateOf(false) }

    // Resets the "copied" feedback after a short delay.
    LaunchedEffect(copied) {
        // The effect restarts only when `copied` changes. Setting it back to false starts a run
        // that does nothing, which ends the cycle. A second click while it is still true does not
        // restart the 1500 ms delay, so the feedback clears on the first click's timer.
        if (copied) {
            delay(1500)
            copied = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = command,
            color = QuanemexColors.textPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(QuanemexColors.surfaceHover)
                .padding(12.dp),
        )
        // Paired with `indication = null` below, so the button shows no ripple; the icon and label
        // change is the only click feedback.
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed on `command` so that after a platform switch the lambda copies the new command,
        // not the one captured at first composition.
        val onCopyClick = remember(clipboard, command) {
            {
                // The command is placed on the clipboard as plain annotated text with no styling
                // spans.
                clipboard.setText(AnnotatedString(command))
                copied = true
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(QuanemexColors.accent)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onCopyClick,
                )
                .padding(horizontal = 16.dp, vertical = 9.dp),
        ) {
            // Uses a null content description because the text next to the icon already states the
            // action.
            Icon(
                imageVector = if (copied) LucideIcons.check else LucideIcons.copy,
                contentDescription = null,
                tint = Color.White,
            )
            Text(
                text = if (copied) L10n.cursorCopied else L10n.cursorCopyCommand,
                color = Color.White,
                fontSize = 15.sp,
            )
        }
    }
}
