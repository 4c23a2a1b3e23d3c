/*
 * Guides the user through connecting their own OpenClaw, either through a success view or a
 * scrolling page of connection schemes. State comes from ConnectionGuideViewModel's PairState:
 * Connecting disables the connect buttons, Error shows a message, and Success replaces the whole
 * page. Pairing-code entry lives in a local dialog whose text is reduced to digits and sent with
 * bindWithCode only once it has six. CommandChip rows copy their command to the clipboard, and
 * SchemeHeader numbers each scheme.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Connects the user's own OpenClaw: sign in on the computer and connect automatically, or enter
 * the 6-digit pairing code the computer shows, or use the Mac app. [onQuanemexAI] leaves for the
 * hosted Quanemex AI instead; [onFinish] closes the guide after a connection.
 */
@Composable
fun MyOpenClawGuideScreen(
    onFinish: () -> Unit,
    onQuanemexAI: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ConnectionGuideViewModel = hiltViewModel(),
) {
    // The value is discarded; collecting it makes the screen recompose when the language changes,
    // so the L10n strings below are read again.
    L10n.languageFlow.collectAsState()
    val state by viewModel.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    var showPairDialog by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    // Used to disable both the auto-connect and the pairing-code buttons while a connection is
    // underway.
    val connecting = state is ConnectionGuideViewModel.PairState.Connecting

    // Success returns early, so none of the guide or the pairing dialog is composed while it
    // shows.
    if (state is ConnectionGuideViewModel.PairState.Success) {
        Column(
            modifier = modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(LucideIcons.CircleCheck, contentDescription = null, tint = QuanemexColors.success, modifier = Modifier.size(40.dp))
            Text(L10n.ocgPairedSuccess, color = QuanemexColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.ocgPairedMessage, color = QuanemexColors.textSecondary, fontSize = 14.sp)
            Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) { Text(L10n.ocgContinueBtn) }
        }
        return
    }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(L10n.ocgPairTitle, color = QuanemexColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(L10n.ocgPairSubtitle, color = QuanemexColors.textSecondary, fontSize = 13.sp)
        Text(L10n.ocgLoginSchemesTitle, color = QuanemexColors.textTertiary, fontSize = 12.sp)

        SchemeHeader(1, L10n.ocgSchemeAccountTitle, true)
        Text(L10n.ocgSchemeAccountDesc, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        // Tapping copies exactly the command text shown in the chip.
        CommandChip(L10n.ocgLoginCommand) { clipboard.setText(AnnotatedString(L10n.ocgLoginCommand)) }
        Text(L10n.ocgSchemeAccountAfter, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        Button(
            onClick = { viewModel.autoConnect(false) },
            enabled = !connecting,
            modifier = Modifier.fillMaxWidth().testTag("ocg-auto-connect"),
        ) { Text(if (connecting) L10n.ocgConnecting else L10n.ocgConnectMyOpenClaw) }
        Text(L10n.ocgSchemeInstallTitle, color = QuanemexColors.textSecondary, fontSize = 13.sp)
        Text(L10n.ocgSchemeInstallDesc, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        CommandChip(L10n.ocgInstallCommand) { clipboard.setText(AnnotatedString(L10n.ocgInstallCommand)) }

        SchemeHeader(2, L10n.ocgSchemePairTitle, false)
        Text(L10n.ocgSchemePairDesc, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        OutlinedButton(
            onClick = { code = ""; viewModel.resetState(); showPairDialog = true },
            enabled = !connecting,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(L10n.ocgEnterPairingCode) }

        ComposableSingletonsMyOpenClawGuideScreenKt.macSchemeContent()

        (state as? ConnectionGuideViewModel.PairState.Error)?.let {
            Text(it.message, color = QuanemexColors.error, fontSize = 12.sp)
        }
        Text(L10n.ocgCloudRelayInfo, color = QuanemexColors.textTertiary, fontSize = 11.sp)
        Text(L10n.ocgSelfHostedInfo, color = QuanemexColors.textTertiary, fontSize = 11.sp)

        Spacer(Modifier.size(8.dp))
        Text(L10n.ocgNoOpenClawYet, color = QuanemexColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Text(L10n.ocgQuanemexAIPromo, color = QuanemexColors.textSecondary, fontSize = 12.sp)
        TextButton(onClick = onQuanemexAI) { Text(L10n.ocgUseQuanemexAI, color = QuanemexColors.accent) }
    }

    // Drawn after the Column so it overlays the guide.
    if (showPairDialog) {
        AlertDialog(
            onDismissRequest = { showPairDialog = false },
            title = ComposableSingletonsMyOpenClawGuideScreenKt.pairDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(L10n.ocgPairDialogMessage, color = QuanemexColors.textSecondary, fontSize = 13.sp)
                    TextField(
                        value = code,
                        onValueChange = { value -> code = value.filter { it.isDigit() }.take(6) },
                        modifier = Modifier.testTag("ocg-pair-code"),
                        singleLine = true,
                        placeholder = ComposableSingletonsMyOpenClawGuideScreenKt.pairCodePlaceholder,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { showPairDialog = false; viewModel.bindWithCode(code, false) },
                    enabled = code.length == 6,
                    content = ComposableSingletonsMyOpenClawGuideScreenKt.pairText,
                )
            },
            dismissButton = {
                TextButton(onClick = { showPairDialog = false }, content = ComposableSingletonsMyOpenClawGuideScreenKt.cancelText)
            },
        )
    }
}

/** A numbered way to connect, with "(Recommended)" after the one to try first. */
@Composable
internal fun SchemeHeader(number: Int, title: String, recommended: Boolean) {
    // A filled circle with the scheme number, then the title, then the recommended label when the
    // flag is set.
    Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(20.dp).clip(CircleShape).background(QuanemexColors.accent),
            contentAlignment = Alignment.Center,
        ) {
            Text(number.toString(), color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        Spacer(Modifier.width(8.dp))
        Text(title, color = QuanemexColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (recommended) Text(L10n.ocgRecommended, color = QuanemexColors.accent, fontSize = 12.sp)
    }
}

/**
 * The whole row is clickable and calls onCopy, so a tap anywhere on the chip copies.
 */
@Composable
private fun CommandChip(command: String, onCopy: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(QuanemexColors.surface)
            .clickable(onClick = onCopy)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(command, color = QuanemexColors.textSecondary, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
        Icon(LucideIcons.Copy, contentDescription = L10n.copy, tint = QuanemexColors.textTertiary, modifier = Modifier.size(14.dp))
    }
}
