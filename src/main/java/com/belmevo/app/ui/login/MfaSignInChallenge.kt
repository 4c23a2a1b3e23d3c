/*
 * Runs the two-factor step of a sign-in that is waiting on a second factor, switching between
 * three pages held in local state: code entry, recovery-code entry and a lost-device help page.
 * Typed input is cut down to digits. Once the code is complete, it goes to submitMfaCode, together
 * with the shared error, clear-counter and verifying state holders, in the composable's coroutine
 * scope. The recovery page hands the api, candidate and its own state holders to recoverMfa in the
 * same way. Every piece of form state is keyed on the candidate, so a new candidate starts over on
 * the code page.
 */
package com.belmevo.app.ui.login

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.MfaSignInCandidate
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.settings.TwoFactorCode
import com.belmevo.app.ui.settings.TwoFactorCopy
import com.belmevo.app.ui.settings.TwoFactorError
import com.belmevo.app.ui.settings.backIcon
import com.belmevo.app.ui.settings.backLabel
import com.belmevo.app.ui.settings.codePlaceholder
import com.belmevo.app.ui.settings.contactSupportLabel
import com.belmevo.app.ui.settings.recoverMfa
import com.belmevo.app.ui.settings.submitMfaCode
import com.belmevo.app.ui.settings.switchAccountLabel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch

/**
 * Pages of the challenge; CODE is the first page shown and the target of both back actions.
 */
private enum class MfaPage { CODE, RECOVERY, LOST }

/**
 * The two-factor challenge of a parked sign-in: a 6-digit authenticator code that verifies as soon
 * as it is complete, a recovery code for a lost authenticator, or a way out to another account.
 */
@Composable
fun MfaSignInChallenge(
    candidate: MfaSignInCandidate,
    api: QuanemexCloudAPI,
    onSubmitCode: suspend (String) -> Result<Unit>,
    onRecovered: (MfaSignInCandidate) -> Unit,
    onCancel: () -> Unit,
) {
    // Only collected so that a language change recomposes the screen and every L10n string is read
    // again; the returned state is not used.
    L10n.languageFlow.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each remember is keyed on candidate, so switching to a different candidate resets page,
    // typed codes, errors and busy flags instead of carrying them over.
    var page by remember(candidate) { mutableStateOf(MfaPage.CODE) }
    var code by remember(candidate) { mutableStateOf("") }
    // These are kept as MutableState objects rather than delegated vars because the holders
    // themselves, not their current values, are passed to submitMfaCode and recoverMfa.
    val codeError = remember(candidate) { mutableStateOf<TwoFactorError?>(null) }
    // The effect below is keyed on this counter: each new value above zero empties the code field,
    // and the starting value of 0 leaves it untouched on first composition.
    val clearTick = remember(candidate) { mutableIntStateOf(0) }
    val verifying = remember(candidate) { mutableStateOf(false) }
    val recoveryCode = remember(candidate) { mutableStateOf("") }
    val recoveryError = remember(candidate) { mutableStateOf<String?>(null) }
    val recovering = remember(candidate) { mutableStateOf(false) }

    // A rejected code is cleared so the next one can be typed from the start.
    LaunchedEffect(clearTick.intValue) { if (clearTick.intValue > 0) code = "" }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.background)
            .statusBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every page except CODE gets a back arrow that returns to the code page.
        if (page != MfaPage.CODE) {
            IconButton(onClick = { page = MfaPage.CODE }, content = backIcon)
        }
        when (page) {
            MfaPage.CODE -> {
                Text(L10n.TwoFactor.signInTitle, color = QuanemexColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(L10n.TwoFactor.signInBody, color = QuanemexColors.textSecondary, fontSize = 14.sp)
                // The code is submitted automatically, with no button: each change is reduced to
                // digits and stored, and verification starts as soon as the digits form a complete
                // code while no check is already running. The field is disabled while verifying,
                // so edits cannot pile up behind a running check.
                TextField(
                    value = code,
                    onValueChange = { raw ->
                        val digits = TwoFactorCode.digits(raw)
                        code = digits
                        if (TwoFactorCode.isComplete(digits) && !verifying.value) {
                            // verifying is set before the launch, so a second change arriving
                            // before the coroutine runs fails the guard and cannot start another
                            // submit. The old error is cleared so it does not stay on screen
                            // during the new check.
                            verifying.value = true
                            codeError.value = null
                            // The local digits are passed rather than the code state, so what gets
                            // verified is exactly the value that met the completeness check.
                            scope.launch { submitMfaCode(onSubmitCode, digits, codeError, clearTick, verifying) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("mfa-code"),
                    enabled = !verifying.value,
                    singleLine = true,
                    placeholder = { Text("000000") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // The hint line swaps to the verifying text while a check is running and otherwise
                // explains that the code submits itself.
                Text(
                    if (verifying.value) L10n.TwoFactor.verifying else L10n.TwoFactor.autoSubmitHint,
                    color = QuanemexColors.textTertiary,
                    fontSize = 12.sp,
                )
                // A null error shows nothing; otherwise TwoFactorCopy maps the error value to the
                // text shown to the user.
                codeError.value?.let {
                    Text(TwoFactorCopy.message(it), color = QuanemexColors.error, fontSize = 12.sp)
                }
                TextButton(onClick = { page = MfaPage.RECOVERY }) { Text(L10n.TwoFactor.useRecoveryCode) }
                TextButton(onClick = { page = MfaPage.LOST }) { Text(L10n.TwoFactor.lostPhone) }
                // Leaves the challenge through the caller's onCancel.
                TextButton(onClick = onCancel, content = switchAccountLabel)
            }
            MfaPage.RECOVERY -> {
                Text(L10n.TwoFactor.recoveryTitle, color = QuanemexColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(L10n.TwoFactor.recoveryWarning, color = QuanemexColors.textSecondary, fontSize = 14.sp)
                // Any edit clears the last recovery error, so an old message does not stay under
                // new input.
                TextField(
                    value = recoveryCode.value,
                    onValueChange = { recoveryCode.value = it; recoveryError.value = null },
                    modifier = Modifier.fillMaxWidth().testTag("mfa-recovery-code"),
                    enabled = !recovering.value,
                    singleLine = true,
                    placeholder = codePlaceholder,
                )
                // Unlike the code page, the recovery error is already a display string and is
                // shown as is.
                recoveryError.value?.let { Text(it, color = QuanemexColors.error, fontSize = 12.sp) }
                // The button needs non-blank input and no request running. recovering is set
                // before the launch, which disables both the field and the button for as long as
                // it stays true.
                Button(
                    onClick = {
                        recovering.value = true
                        scope.launch { recoverMfa(api, candidate, onRecovered, recoveryCode, recoveryError, recovering) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = recoveryCode.value.isNotBlank() && !recovering.value,
                ) { Text(L10n.TwoFactor.recoverySignIn) }
            }
            MfaPage.LOST -> {
                Text(L10n.TwoFactor.lostTitle, color = QuanemexColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(L10n.TwoFactor.lostWithCodes, color = QuanemexColors.textSecondary, fontSize = 14.sp)
                Text(L10n.TwoFactor.lostWithoutCodes, color = QuanemexColors.textSecondary, fontSize = 14.sp)
                // Opens a mail composer with a localized subject encoded into the URI. runCatching
                // absorbs the exception thrown when no app handles ACTION_SENDTO, so in that case
                // the tap does nothing.
                TextButton(
                    onClick = {
                        val mail = Uri.parse("mailto:hello@app.example?subject=" + Uri.encode(L10n.TwoFactor.supportSubject))
                        runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, mail)) }
                    },
                    content = contactSupportLabel,
                )
                TextButton(onClick = { page = MfaPage.CODE }, content = backLabel)
            }
        }
    }
}
