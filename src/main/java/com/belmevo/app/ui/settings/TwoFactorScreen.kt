/*
 * Runs the two-factor page from three view models: status reports whether it is on, setup walks
 * the enrolment steps, and stepUp re-verifies a code before it regenerates recovery codes or
 * disables two-factor. A saveable action string, "regenerate" or "disable", puts the step-up flow
 * ahead of everything else. Otherwise the enrolled state or the load result chooses between the
 * status card, a spinner, an error and the setup wizard. Both system back and header back go
 * through one leave lambda. CodeField submits codes on its own, and secrets go to
 * SensitiveClipboard with CLIPBOARD_TTL_MS.
 */
package com.belmevo.app.ui.settings

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.asImageBitmap
import com.caverock.androidsvg.SVG
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/** How long copied secrets and recovery codes stay on the clipboard. */
private const val CLIPBOARD_TTL_MS = 60_000L

/**
 * Two-factor sign-in (TOTP): its status; when off, the setup wizard (key, code, recovery codes);
 * when on, re-verification to show new recovery codes or to turn it off.
 */
@Composable
fun TwoFactorScreen(
    onBack: () -> Unit,
    status: TwoFactorStatusViewModel = hiltViewModel(),
    setup: TwoFactorSetupViewModel = hiltViewModel(),
    stepUp: TwoFactorStepUpViewModel = hiltViewModel(),
) {
    // This is read only so that a language change recomposes the page.
    L10n.languageFlow.collectAsState()
    val load by status.load.collectAsState()
    val step by setup.step.collectAsState()
    // rememberSaveable keeps an open step-up action across configuration changes; askUnsaved uses
    // plain remember and does not.
    var action by rememberSaveable { mutableStateOf<String?>(null) }
    var askUnsaved by remember { mutableStateOf(false) }
    // Keyed on the status view model, so this runs when the page is first shown: it reloads the
    // status and then starts setup.
    LaunchedEffect(status) {
        status.reload()
        setup.start()
    }
    // The order matters. Recovery codes that are not yet saved block leaving first. An open
    // step-up is then closed and forgotten, but the page stays, so back from a step-up returns to
    // the status card. Only otherwise is setup cancelled and the page left.
    val leave = {
        when {
            // The cast repeats the is check because step is a delegated property, and Kotlin does
            // not smart-cast delegated properties.
            step is TwoFactorStep.RecoveryCodes && !(step as TwoFactorStep.RecoveryCodes).saved -> askUnsaved = true
            action != null -> {
                action = null
                stepUp.forget()
            }
            else -> {
                setup.cancel()
                onBack()
            }
        }
    }
    BackHandler(onBack = leave)

    SubPageScaffold(L10n.TwoFactor.title, leave) {
        // A Done step counts as enrolled even before the status reload reports On.
        val enrolled = load is TwoFactorLoad.On || step == TwoFactorStep.Done
        when {
            // Step-up comes before every other state; when it finishes, the action is cleared, the
            // step-up state is forgotten, the status is reloaded and setup is started again.
            action != null -> StepUpContent(stepUp, disable = action == "disable") {
                action = null
                stepUp.forget()
                status.reload()
                setup.start()
            }
            // The RecoveryCodes step is left out here so that freshly issued codes stay on screen
            // even after the status already reports On.
            enrolled && step !is TwoFactorStep.RecoveryCodes -> {
                // The as? cast gives a null name when enrolment is known only from the Done step.
                CardDark { SettingsRow(L10n.TwoFactor.statusOn((load as? TwoFactorLoad.On)?.name)) }
                CardDark {
                    SettingsRow(L10n.TwoFactor.regenerateRow) {
                        // Setting action switches the page to StepUpContent on the next
                        // recomposition, and loadFactor is called at the same moment so that the
                        // step-up begins loading.
                        action = "regenerate"
                        stepUp.loadFactor()
                    }
                    RowDivider()
                    SettingsRow(L10n.TwoFactor.disableRow, titleColor = QuanemexColors.error) {
                        action = "disable"
                        stepUp.loadFactor()
                    }
                }
            }
            // These load cases are reached only when the user is not enrolled and no step-up
            // action is open.
            load == TwoFactorLoad.Loading -> SmallProgress()
            load == TwoFactorLoad.Unsupported -> Text(L10n.TwoFactor.unsupported, color = QuanemexColors.textSecondary)
            load == TwoFactorLoad.Failed -> {
                Text(L10n.TwoFactor.statusFailed, color = QuanemexColors.textSecondary)
                TextButton(onClick = status::reload) { Text(L10n.TwoFactor.retry) }
            }
            else -> SetupContent(setup, step)
        }
    }

    // Going back keeps the user on the codes. Skip marks them saved and finishes setup, which gets
    // past the checkbox that otherwise keeps Done disabled.
    if (askUnsaved) AlertDialog(
        onDismissRequest = { askUnsaved = false },
        title = unsavedTitle,
        text = unsavedBody,
        confirmButton = { TextButton(onClick = { askUnsaved = false }, content = goBackToSaveLabel) },
        dismissButton = {
            TextButton(onClick = {
                askUnsaved = false
                setup.markSaved(true)
                setup.finish()
            }, content = skipForNowLabel)
        },
    )
}

/**
 * Draws the current setup step; clearTick comes from the setup view model and is passed to
 * CodeField to empty it after each attempt.
 */
@Composable
private fun SetupContent(setup: TwoFactorSetupViewModel, step: TwoFactorStep) {
    val context = LocalContext.current
    val clearTick by setup.clearTick.collectAsState()
    val copy = L10n.TwoFactor
    when (step) {
        TwoFactorStep.Intro -> {
            Text(copy.introTitle, color = QuanemexColors.textPrimary, fontSize = 17.sp)
            Text(copy.introBody, color = QuanemexColors.textSecondary, fontSize = 14.sp)
            Text(copy.introApps, color = QuanemexColors.textTertiary, fontSize = 12.sp)
            TextButton(onClick = setup::begin) { Text(copy.turnOn) }
        }
        TwoFactorStep.Preparing, TwoFactorStep.FetchingCodes -> SmallProgress()
        is TwoFactorStep.Scan, is TwoFactorStep.Verifying, is TwoFactorStep.CodeRejected -> {
            // All three code-entry steps carry an enrolment; the else branch casts because only
            // CodeRejected can be left at that point.
            val enrollment = when (step) {
                is TwoFactorStep.Scan -> step.enrollment
                is TwoFactorStep.Verifying -> step.enrollment
                else -> (step as TwoFactorStep.CodeRejected).enrollment
            }
            // Keyed on factorId, so a new enrolment clears the no-authenticator hint.
            var noAuthenticator by remember(enrollment.factorId) { mutableStateOf(false) }
            Text(copy.addTitle, color = QuanemexColors.textPrimary, fontSize = 17.sp)
            Text(copy.addBody, color = QuanemexColors.textSecondary, fontSize = 14.sp)
            // The enrolment's otpauth address opens an authenticator app on this phone, if one is installed.
            TextButton(onClick = {
                noAuthenticator = runCatching {
                    // FLAG_ACTIVITY_NEW_TASK allows the launch from this context. startActivity
                    // throws when no app handles the URI, and runCatching turns that into the flag
                    // that shows the hint under the key.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(enrollment.uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.isFailure
            }) { Text(copy.addTitle) }
            TwoFactorQr(enrollment.qrSVG)
            CardDark {
                // The key is shown in groups of four for manual typing, so ABCDEFGHIJ becomes ABCD
                // EFGH IJ; the subtitle appears only after opening an authenticator has failed.
                SettingsRow(enrollment.secret.chunked(4).joinToString(" "), copy.noAuthenticator.takeIf { noAuthenticator }, trailing = {
                    TextButton(onClick = { SensitiveClipboard.copy(context, enrollment.secret, CLIPBOARD_TTL_MS) }) {
                        Text(copy.copyKey)
                    }
                })
            }
            Text(copy.codeTitle, color = QuanemexColors.textPrimary, fontSize = 15.sp)
            // The field is disabled while a code is being verified, so a second code cannot be
            // typed in during the check.
            CodeField(clearTick, enabled = step !is TwoFactorStep.Verifying, onComplete = setup::submit)
            when (step) {
                is TwoFactorStep.Verifying -> Text(copy.verifying, color = QuanemexColors.textSecondary, fontSize = 12.sp)
                is TwoFactorStep.CodeRejected -> Text(TwoFactorCopy.message(step.error), color = QuanemexColors.error, fontSize = 12.sp)
                else -> Text(copy.autoSubmitHint, color = QuanemexColors.textTertiary, fontSize = 12.sp)
            }
            TextButton(onClick = setup::cancel, content = previousLabel)
        }
        TwoFactorStep.RecoveryUnavailable -> {
            Text(copy.codesUnavailable, color = QuanemexColors.textSecondary)
            TextButton(onClick = setup::retryCodes) { Text(copy.retry) }
        }
        is TwoFactorStep.RecoveryCodes -> RecoveryCodesContent(step.codes) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = step.saved, onCheckedChange = { setup.markSaved(it) })
                Text(copy.savedCheck, color = QuanemexColors.textPrimary, fontSize = 14.sp)
            }
            TextButton(onClick = setup::finish, enabled = step.saved) { Text(copy.done) }
        }
        TwoFactorStep.Done -> Text(copy.statusOn(null), color = QuanemexColors.success)
        is TwoFactorStep.Failed -> {
            Text(TwoFactorCopy.message(step.error), color = QuanemexColors.error)
            TextButton(onClick = setup::begin) { Text(copy.retry) }
        }
    }
}

/** The enrolment's QR code (SVG markup) drawn for an authenticator on another device to scan. */
@Composable
private fun TwoFactorQr(markup: String) {
    // The rendered bitmap is cached per markup string; any parse or render error becomes null, and
    // the failure text is shown instead.
    val qr = remember(markup) {
        runCatching {
            val svg = SVG.getFromString(markup)
            // When the markup has no viewBox, one is built from the original width and height
            // before they are replaced, so that the new size scales the drawing.
            if (svg.documentViewBox == null) svg.setDocumentViewBox(0f, 0f, svg.documentWidth, svg.documentHeight)
            // The code is rendered at 480 px square on a white fill whatever the theme, then shown
            // at 180 dp.
            val size = 480
            svg.documentWidth = size.toFloat()
            svg.documentHeight = size.toFloat()
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
                Canvas(bitmap).apply { drawColor(android.graphics.Color.WHITE) }.let(svg::renderToCanvas)
            }.asImageBitmap()
        }.getOrNull()
    }
    if (qr == null) Text(L10n.TwoFactor.qrFailed, color = QuanemexColors.error, fontSize = 12.sp)
    else Image(qr, L10n.TwoFactor.addTitle, Modifier.size(180.dp))
}

/** Re-verify with a code, then show new recovery codes or turn two-factor off. */
@Composable
private fun StepUpContent(stepUp: TwoFactorStepUpViewModel, disable: Boolean, onFinished: () -> Unit) {
    // The phase chooses what is shown; the verifying, error and clearTick flows matter only in the
    // code phase.
    val phase by stepUp.phase.collectAsState()
    val verifying by stepUp.verifying.collectAsState()
    val error by stepUp.error.collectAsState()
    val clearTick by stepUp.clearTick.collectAsState()
    val copy = L10n.TwoFactor
    Text(copy.stepUpTitle, color = QuanemexColors.textPrimary, fontSize = 17.sp)
    Text(if (disable) copy.disableBody else copy.regenerateBody, color = QuanemexColors.textSecondary, fontSize = 14.sp)
    when (val p = phase) {
        StepUpPhase.LoadingFactor, StepUpPhase.Working -> SmallProgress()
        StepUpPhase.Code -> {
            // The previous error is cleared before each new attempt, so a stale message never sits
            // beside a pending check.
            CodeField(clearTick, enabled = !verifying) {
                stepUp.clearError()
                stepUp.verifyThenAct(it, disable)
            }
            error?.let { Text(TwoFactorCopy.message(it), color = QuanemexColors.error, fontSize = 12.sp) }
        }
        is StepUpPhase.Codes -> RecoveryCodesContent(p.codes) {
            TextButton(onClick = onFinished) { Text(copy.done) }
        }
        is StepUpPhase.Disabled -> {
            Text(copy.disabledResult(p.computers), color = QuanemexColors.textPrimary)
            TextButton(onClick = onFinished) { Text(copy.done) }
        }
        is StepUpPhase.Failed -> {
            Text(p.message, color = QuanemexColors.error)
            TextButton(onClick = TwoFactorStepUpLoadFactor(stepUp)) { Text(copy.retry) }
        }
    }
}

/**
 * Shows the codes in monospace and copies them as a single newline-separated block; footer places
 * the caller's controls beneath them.
 */
@Composable
private fun RecoveryCodesContent(codes: List<String>, footer: @Composable () -> Unit) {
    val context = LocalContext.current
    val copy = L10n.TwoFactor
    Text(copy.codesTitle, color = QuanemexColors.textPrimary, fontSize = 17.sp)
    Text(copy.codesBody, color = QuanemexColors.textSecondary, fontSize = 14.sp)
    CardDark {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            codes.forEach { Text(it, color = QuanemexColors.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 15.sp) }
        }
    }
    TextButton(onClick = { SensitiveClipboard.copy(context, codes.joinToString("\n"), CLIPBOARD_TTL_MS) }) { Text(copy.copy) }
    footer()
}

/** Six-digit code entry that submits itself when complete and clears when [clearTick] changes. */
@Composable
private fun CodeField(clearTick: Int, enabled: Boolean, onComplete: (String) -> Unit) {
    // Keyed on clearTick, so each new tick from a view model throws away the typed code and starts
    // again empty.
    var code by remember(clearTick) { mutableStateOf("") }
    // Each edit is filtered through TwoFactorCode.digits before it is stored, and onComplete fires
    // as soon as the filtered code is complete; there is no submit button.
    OutlinedTextField(
        value = code,
        onValueChange = {
            code = TwoFactorCode.digits(it)
            if (TwoFactorCode.isComplete(code)) onComplete(code)
        },
        enabled = enabled,
        singleLine = true,
        placeholder = { Text("000000", fontFamily = FontFamily.Monospace) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}
