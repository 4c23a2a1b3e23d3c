/*
 * Shows a full-screen prompt asking the signed-in user to set a password, with a confirm field, a
 * submit button and a skip button. Visibility is local state that resets for each user id. One
 * effect asks auth whether the prompt is needed, and a second effect hides it after a submit
 * finishes without an error. Field checks come from SetPasswordPolicy. Submission, loading and
 * error state live in the view model.
 */
package com.belmevo.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * The set-password page: asks an account that signed up with a code or a browser sign-in (no email password) to set an
 * app password. It shows once per account until the password is set or the prompt is skipped.
 */
@Composable
fun SetPasswordPrompt(viewModel: SetPasswordViewModel = hiltViewModel()) {
    // Collected only so that a language change recomposes the prompt with fresh L10n strings.
    L10n.languageFlow.collectAsState()
    val uid by viewModel.auth.currentUserIdFlow.collectAsState()
    // All form state is keyed on uid. When the user changes, the fields are emptied and the prompt
    // stays hidden until the check below decides again.
    var visible by remember(uid) { mutableStateOf(false) }
    var password by remember(uid) { mutableStateOf("") }
    var confirm by remember(uid) { mutableStateOf("") }
    var submitted by remember(uid) { mutableStateOf(false) }
    // Runs again on every uid change. A null uid (no one signed in) keeps the prompt hidden
    // without asking auth at all.
    LaunchedEffect(uid) { visible = uid != null && viewModel.auth.needsPasswordPrompt() }
    // A finished submit without an error has set the password and dismissed the prompt.
    LaunchedEffect(viewModel.loading, submitted) {
        // The submitted flag stops the idle starting state (not loading, no error) from hiding the
        // prompt before any submit. The effect runs again when loading or submitted changes, so it
        // catches the moment a request ends.
        if (submitted && !viewModel.loading && viewModel.error == null) visible = false
    }
    // Returning early draws nothing while the prompt is hidden, including while the auth check is
    // still pending.
    if (!visible) return
    Surface(modifier = Modifier.fillMaxSize(), color = QuanemexColors.background) {
        Column(
            modifier = Modifier.statusBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(L10n.setPasswordTitle, color = QuanemexColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.setPasswordExplain, color = QuanemexColors.textSecondary, fontSize = 13.sp)
            Text(L10n.setPasswordLabel, color = QuanemexColors.textTertiary, fontSize = 10.sp, modifier = Modifier.padding(top = 12.dp))
            TextField(
                value = password,
                onValueChange = { password = it; viewModel.clearError() },
                modifier = Modifier.fillMaxWidth().testTag("set-password"),
                singleLine = true,
                placeholder = { Text(L10n.setPasswordPlaceholder) },
                visualTransformation = PasswordVisualTransformation(),
            )
            // Checked live on every keystroke, before any submit; whether a given length is too
            // short is up to SetPasswordPolicy.
            if (SetPasswordPolicy.tooShort(password)) {
                Text(L10n.setPasswordTooShort, color = QuanemexColors.error, fontSize = 11.sp)
            }
            Text(L10n.setPasswordConfirmLabel, color = QuanemexColors.textTertiary, fontSize = 10.sp, modifier = Modifier.padding(top = 12.dp))
            TextField(
                value = confirm,
                onValueChange = { confirm = it; viewModel.clearError() },
                modifier = Modifier.fillMaxWidth().testTag("set-password-confirm"),
                singleLine = true,
                placeholder = { Text(L10n.setPasswordConfirmPlaceholder) },
                visualTransformation = PasswordVisualTransformation(),
            )
            // The mismatch note appears only once something is typed into confirm, so an empty
            // confirm field is not flagged.
            if (confirm.isNotEmpty() && password != confirm) {
                Text(L10n.setPasswordMismatch, color = QuanemexColors.error, fontSize = 11.sp)
            }
            // Shows the server-side error from the view model; an edit in either field clears it
            // through clearError.
            viewModel.error?.let { Text(it, color = QuanemexColors.error, fontSize = 11.sp) }
            // submitted is set before submit so that the dismiss effect above can act when loading
            // ends. Whether the button is enabled is left to canSubmit, which also receives the
            // loading flag.
            Button(
                onClick = { submitted = true; viewModel.submit(password) },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                enabled = SetPasswordPolicy.canSubmit(password, confirm, viewModel.loading),
            ) { Text(L10n.setPasswordSubmit) }
            // Skip records the dismissal with auth and hides the prompt locally at once, without
            // waiting for any effect to run.
            TextButton(
                onClick = { viewModel.auth.dismissPasswordPrompt(); visible = false },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(L10n.setPasswordSkip, color = QuanemexColors.textSecondary) }
        }
    }
}
