/*
 * Shows the connection guide for the chosen target inside a full-screen dialog. Each guide screen
 * fills the window over the theme background. The host only forwards callbacks: dismissal closes
 * the dialog, and the cloud choice also asks the caller to switch mode.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.belmevo.app.ui.theme.QuanemexColors

@Composable
fun ConnectionGuideHost(
    target: GuideTarget,
    onDismiss: () -> Unit,
    onSwitchMode: (String) -> Unit,
) {
    // Taps outside are ignored, so only back press or the screens' own controls dismiss. Disabling
    // platform width lets fillMaxSize cover the whole window.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        when (target) {
            // The cloud option requests the switch first, then closes the dialog.
            GuideTarget.MY_OPENCLAW -> MyOpenClawGuideScreen(
                onDismiss,
                onQuanemexAI = {
                    onSwitchMode("cloud")
                    onDismiss()
                },
                Modifier
                    .fillMaxSize()
                    .background(QuanemexColors.background),
            )
            GuideTarget.HERMES -> HermesGuideScreen(
                onDismiss,
                Modifier
                    .fillMaxSize()
                    .background(QuanemexColors.background),
            )
        }
    }
}
