/*
 * Renders a scrollable setup screen that walks the user through two numbered steps with a copyable
 * command for the chosen platform. GrokConnectView keeps the selected platform in remembered
 * state, starting on Mac. Changing it through the selector swaps the command, both step texts and
 * whether the Mac recommendation is shown. The chosen command goes down to GrokCommandBox, which
 * displays it, copies it to the clipboard, and tracks its own short-lived copied flag that a
 * launched effect clears.
 */
package com.belmevo.app.ui.grok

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
fun GrokConnectView() {
    // Collected so the screen recomposes when the app language changes
    val language by L10n.languageFlow.collectAsState()
    // Held with remember, so the choice lasts across recompositions only and starts back at MAC
    // whenever this composable re-enters composition.
    var selectedPlatform by remember { mutableStateOf(InstallPlatform.MAC) }
    val isMac = selectedPlatform == InstallPlatform.MAC
    // Derived on every recomposition from the selection; picking Windows makes isMac false, so
    // this becomes grokConnectCommandWindows and both steps below switch to their Windows texts.
    val command = if (isMac) L10n.grokConnectCommandMac else L10n.grokConnectCommandWindows

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Shown only for Mac and placed above the rounded card rather than inside it.
        if (isMac) MacBridgeInstallRecommendation()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(QuanemexColors.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                L10n.grokConnectTitle,
                color = QuanemexColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                L10n.grokConnectBlurb,
                color = QuanemexColors.textSecondary,
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
            // Writing the state from onSelect triggers a recomposition, which re-derives isMac and
            // command for the whole screen.
            InstallPlatformSelector(
                selected = selectedPlatform,
                onSelect = { selectedPlatform = it }
            )
            // Top alignment keeps the step number level with the first line when the step text
            // wraps.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "1",
                    color = QuanemexColors.accent,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = if (isMac) L10n.grokConnectStep1 else L10n.grokConnectStep1Windows,
                    color = QuanemexColors.textPrimary,
                    fontSize = 15.sp
                )
            }
            // Sits between the two steps, so the user copies the command after reading step 1.
            GrokCommandBox(command)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "2",
                    color = QuanemexColors.accent,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace
                )
                Text(
                    text = if (isMac) L10n.grokConnectStep2 else L10n.grokConnectStep2Windows,
                    color = QuanemexColors.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 21.sp
                )
            }
        }
    }
}

/**
 * Displays one command and a button that copies exactly that string.
 */
@Composable
private fun GrokCommandBox(command: String) {
    val clipboard = LocalClipboardManager.current
    // Local to each box, so it is not tied to which command is shown; if the platform changes
    // while this is true, the button keeps its copied look until the reset fires.
    var copied by remember { mutableStateOf(false) }

    // Reset the "copied" feedback after a short delay
    LaunchedEffect(copied) {
        // The effect restarts on every change of copied; when it is reset to false the restarted
        // effect does nothing. A second tap while already true leaves the key unchanged, so the
        // running delay is not restarted and the feedback ends 1500 ms after the first tap.
        if (copied) {
            delay(1500)
            copied = false
        }
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            command,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(QuanemexColors.surfaceHover)
                .padding(12.dp),
            color = QuanemexColors.textPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
        // Passing this source with a null indication removes the ripple, leaving the icon and
        // label swap as the only tap feedback.
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(QuanemexColors.accent)
                .clickable(interactionSource = interactionSource, indication = null) {
                    // Copies the same string that the box above shows, wrapped as an
                    // AnnotatedString for the clipboard API.
                    clipboard.setText(AnnotatedString(command))
                    copied = true
                }
                .padding(horizontal = 16.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description is given because the text beside the icon already says what
            // the button does.
            Icon(
                if (copied) LucideIcons.check else LucideIcons.copy,
                contentDescription = null,
                tint = Color.White
            )
            // Switches between the copy and copied labels in step with the icon.
            Text(
                if (copied) L10n.grokCopied else L10n.grokCopyCommand,
                color = Color.White,
                fontSize = 15.sp
            )
        }
    }
}
