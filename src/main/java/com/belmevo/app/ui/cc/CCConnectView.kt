/*
 * Builds a Compose screen that lists connected Macs, lets the user pick an install platform and
 * shows that platform's install command with a copy button. CCConnectView keeps the chosen
 * platform in remembered state, and changing it through the selector recomposes the screen so the
 * step texts, the command string and the bridge recommendation all follow the new value.
 * CommandBox keeps its own copied flag: a tap writes the command to the clipboard and sets the
 * flag, and an effect keyed on that flag clears it 1.5 seconds later. Divider draws a thin rule
 * from a plain Box.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

/**
 * "Connect CC" content.
 *
 * Sections:
 *  1. Currently-connected Macs.
 *  2. Install CC Connect instructions with a platform selector (Mac / Windows)
 *     that swaps copy. Default = Mac. On Mac a bridge install recommendation
 *     is shown above the card.
 *  3. Command preview with a single Copy button that swaps to a Check icon
 *     after copying.
 */
@Composable
fun CCConnectView(
    viewModel: CcConnectionViewModel,
) {
    // Recompose on language change — L10n is a plain object, not Compose state.
    L10n.languageFlow.collectAsState()

    // Held with remember, so the choice survives recomposition but not leaving composition or a
    // configuration change, and every fresh display starts on MAC again.
    var platform by remember { mutableStateOf(InstallPlatform.MAC) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Connected Macs ──
        CCConnectedMacSection(viewModel = viewModel)

        // Picking Windows drops the recommendation from composition, so the card below moves up.
        if (platform == InstallPlatform.MAC) {
            MacBridgeInstallRecommendation()
        }

        // ── Connect & Install card ──
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(QuanemexColors.surface)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Headline
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription marks the icon as decorative, and accessibility
                // services skip it.
                Icon(
                    imageVector = LucideIcons.Terminal,
                    contentDescription = null,
                    tint = QuanemexColors.accent,
                )
                Text(
                    text = L10n.ccConnectTitle,
                    color = QuanemexColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            Text(
                text = L10n.ccConnectBlurb,
                color = QuanemexColors.textSecondary,
                fontSize = 15.sp,
                lineHeight = 21.sp,
            )

            // Resolves to the private Divider at the end of this file, which is a 1dp coloured
            // Box.
            Divider()

            // Platform selector — default Mac.
            InstallPlatformSelector(
                platform,
                { platform = it },
            )

            // Step 1 — Install command; copy swaps to Check briefly.
            Text(
                text = if (platform == InstallPlatform.MAC) L10n.ccConnectStep1 else L10n.ccConnectStep1Windows,
                color = QuanemexColors.textPrimary,
                fontSize = 15.sp,
            )
            // CommandBox sits in the same place in the tree for both platforms, so its remembered
            // copied flag is kept when only the command changes; switching platform within 1.5 s
            // of a copy still shows the Check state.
            CommandBox(
                command = if (platform == InstallPlatform.MAC)
                    L10n.ccConnectCommandMac
                else L10n.ccConnectCommandWindows,
            )

            // Step 2
            Text(
                text = if (platform == InstallPlatform.MAC) L10n.ccConnectStep2 else L10n.ccConnectStep2Windows,
                color = QuanemexColors.textTertiary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

@Composable
private fun CommandBox(command: String) {
    // Read from the composition local, so it is whatever clipboard manager the hosting composition
    // provides.
    val clipboard = LocalClipboardManager.current
    var justCopied by remember { mutableStateOf(false) }
    // Keyed on the flag: setting it to true starts this coroutine, and setting it back to false
    // restarts the effect with a key for which it does nothing. If CommandBox leaves composition
    // during the wait, the coroutine is cancelled.
    LaunchedEffect(justCopied) {
        if (justCopied) {
            // A second tap during this wait assigns true again without changing the key, so the
            // timer is not restarted and the Check still clears 1.5 s after the first tap.
            delay(1500)
            justCopied = false
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Code preview
        Text(
            text = command,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.surfaceHover)
                .padding(10.dp),
            color = QuanemexColors.textPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
        )

        // Copy button — flips to a Check briefly after copy.
        val copyInteraction = remember { MutableInteractionSource() }
        // With indication set to null there is no ripple, so the icon and label swap is the only
        // visual feedback. Because padding comes after clickable, the padded area also counts as
        // part of the tap target.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.accent)
                .clickable(
                    indication = null,
                    interactionSource = copyInteraction,
                ) {
                    // setText takes an AnnotatedString, so the plain command is wrapped in one
                    // with no styling.
                    clipboard.setText(AnnotatedString(command))
                    justCopied = true
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            // The icon and the label below both read justCopied, so they always switch together.
            Icon(
                imageVector = if (justCopied) LucideIcons.Check else LucideIcons.Copy,
                contentDescription = null,
                tint = Color.White,
            )
            Text(
                text = if (justCopied) L10n.ccCopied2 else L10n.ccCopyCommand,
                color = Color.White,
                fontSize = 15.sp,
            )
        }
    }
}

/**
 * Used instead of a Material divider so its colour comes from the QuanemexColors palette.
 */
@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(QuanemexColors.divider),
    )
}
