/*
 * Draws the sign-in screen for email code, password and browser-based provider sign-in, keeping
 * field and progress state in LoginFormViewModel, which viewModel() keeps across recompositions.
 * No network work happens here: each action calls one of the caller's lambdas and handles the
 * Result passed to its callback. Each such call is bracketed by form.begin() and
 * form.finish(attempt), and a callback whose finish returns false changes nothing. Two effects
 * drive timing: one ticks a clock for the 60-second resend cooldown, and the other calls
 * onExpireOAuth each second while a browser flow is pending. While that flow is pending, the whole
 * form is replaced by a waiting view.
 */
package com.belmevo.app.ui.login

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belmevo.app.R
import com.belmevo.app.data.remote.AuthHttpException
import com.belmevo.app.data.remote.MfaSignInRequiredException
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(
    notice: String? = null,
    onLogin: (String, String, (Result<String>) -> Unit) -> Unit,
    onSignUp: (String, String, (Result<String>) -> Unit) -> Unit,
    onSendOtp: (String, Boolean, (Result<Unit>) -> Unit) -> Unit,
    onVerifyOtp: (String, String, (Result<String>) -> Unit) -> Unit = { _, _, _ -> },
    onOAuth: (String) -> Result<String>,
    oauthPending: Boolean,
    oauthError: String?,
    onCancelOAuth: () -> Unit,
    onExpireOAuth: () -> Unit,
    oauthExchanging: Boolean = false,
    form: LoginFormViewModel = viewModel()
) {
    // Subscribes to UI language changes
    L10n.languageFlow.collectAsState()
    // Read on every recomposition; every input, tab switch and button below checks it, so nothing
    // new starts while a request is in flight.
    val loading = form.isLoading
    val context = LocalContext.current
    // Local clock state; it is advanced only by the ticker effect below, and each change
    // recomposes the countdown text.
    var now by remember { mutableStateOf(SystemClock.uptimeMillis()) }
    // The resend button is enabled only when this is 0; a positive value is shown as the seconds
    // still to wait.
    val resendSecondsLeft = LoginFormPolicy.resendSecondsLeft(form.resendAvailableAt, now)

    // Keyed on the deadline, so each startCooldown restarts the ticker. It updates now every 250
    // ms and stops once the deadline is reached, so no ticking runs while idle. uptimeMillis is
    // the clock used both here and in startCooldown, so the two values are comparable.
    LaunchedEffect(form.resendAvailableAt) {
        // For example, with a deadline of 65_000 and an uptime of 5_000, this runs about 240 ticks
        // before breaking.
        while (true) {
            now = SystemClock.uptimeMillis()
            if (now >= form.resendAvailableAt) break
            delay(250)
        }
    }

    // While the browser flow is pending, let the caller check for expiry once a second
    LaunchedEffect(oauthPending) {
        // oauthPending is captured when the effect launches, so the loop does not end by
        // re-reading it. It ends when the key changes or the screen leaves composition, which
        // cancels the coroutine during delay.
        while (oauthPending) {
            // The caller decides whether the pending flow has expired; this screen only supplies
            // the once-a-second trigger.
            onExpireOAuth()
            delay(1000)
        }
    }

    // Sets a deadline 60 seconds from now. For example, an uptime of 5_000 gives 65_000. Changing
    // resendAvailableAt restarts the ticker effect keyed on it.
    fun startCooldown() {
        form.resendAvailableAt = SystemClock.uptimeMillis() + 60_000L
    }

    // Returns false and sets localError instead of throwing when no activity can handle the URL or
    // the start fails. Each caller uses the Boolean to decide whether to undo its own step.
    fun openBrowser(url: String): Boolean {
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (_: Exception) {
            form.localError = L10n.browserOpenFailed
            false
        }
    }

    // Switches the form into code entry for the trimmed email. That address is recorded in
    // signupCodeEmail, and a later sendOtp for the same address passes true as its second
    // argument. Both password fields and any old code are cleared.
    fun beginVerification() {
        form.signupCodeEmail = form.email.trim()
        form.loginMode = "otp"
        form.isSignUp = false
        form.otpSent = true
        form.otpCode = ""
        form.password = ""
        form.confirmPassword = ""
    }

    // Shared by sign-in and sign-up; isSignUp chooses the handler. If begin() returns null,
    // nothing is sent.
    fun submitPassword() {
        val attempt = form.begin() ?: return
        // Trimmed once, so the success message and any follow-up code request use the address that
        // was submitted, even if the field changes before the callback runs.
        val submittedEmail = form.email.trim()
        val handler = if (form.isSignUp) onSignUp else onLogin
        handler(submittedEmail, form.password) { result ->
            if (!form.finish(attempt)) return@handler
            val error = result.exceptionOrNull()
            // A successful result equal to "check_email" means a code is awaited. The form moves
            // to code entry and starts the cooldown, because a code is treated as already sent.
            val checkEmail = result.getOrNull() == "check_email"
            if (checkEmail) {
                beginVerification()
                startCooldown()
                form.successMessage = L10n.loginCodeSentTo(submittedEmail)
            } else if (error is AuthHttpException && error.errorCode == "email_not_confirmed") {
                beginVerification()
                val resendAttempt = form.begin() ?: return@handler
                onSendOtp(submittedEmail, true) { otpResult ->
                    if (!form.finish(resendAttempt)) return@onSendOtp
                    otpResult.fold(
                        onSuccess = {
                            startCooldown()
                            form.successMessage = L10n.loginCodeSentTo(submittedEmail)
                        },
                        onFailure = {
                            form.localError = LoginFormPolicy.requestFailureMessage(it, false)
                        }
                    )
                }
            } else if (error != null && error !is MfaSignInRequiredException) {
                // Any other failure gets a password-specific message. An
                // MfaSignInRequiredException sets no local error, and a plain success sets nothing
                // here.
                form.localError = LoginFormPolicy.passwordFailureMessage(error)
            }
        }
    }

    // isManual is true only from the first send button; it marks the code as sent so the code
    // field appears. Resends pass false because otpSent is already true.
    fun sendOtp(isManual: Boolean) {
        val attempt = form.begin() ?: return
        form.successMessage = null
        // Captured before the call, so the message names the address that was actually sent to.
        val emailSnapshot = form.email.trim()
        // The flag is true when this address is the one beginVerification recorded after a sign-up
        // or unconfirmed sign-in.
        onSendOtp(emailSnapshot, emailSnapshot == form.signupCodeEmail) { result ->
            if (!form.finish(attempt)) return@onSendOtp
            result.fold(
                onSuccess = {
                    if (isManual) form.otpSent = true
                    form.successMessage = L10n.loginCodeSentTo(emailSnapshot)
                    startCooldown()
                },
                onFailure = {
                    form.localError = LoginFormPolicy.requestFailureMessage(it, false)
                }
            )
        }
    }

    fun verifyOtp() {
        // The code field keeps digits only and at most six of them, so length 6 means a full
        // six-digit code. For example, pasting "12a34567" yields "123456". Shorter input is
        // ignored silently.
        if (form.otpCode.length != 6) return
        val attempt = form.begin() ?: return
        onVerifyOtp(form.email.trim(), form.otpCode) { result ->
            if (!form.finish(attempt)) return@onVerifyOtp
            // Success sets nothing here. Failures other than MfaSignInRequiredException are shown
            // using the code-specific message (true).
            result.onFailure {
                if (it !is MfaSignInRequiredException) {
                    form.localError = LoginFormPolicy.requestFailureMessage(it, true)
                }
            }
        }
    }

    // onOAuth returns the URL synchronously. A failure shows its message. If the URL cannot be
    // opened, onCancelOAuth is called so the pending state does not stay set. openBrowser has
    // already set the error text in that case.
    fun startOAuth(provider: String) {
        form.localError = null
        onOAuth(provider).fold(
            onSuccess = {
                if (!openBrowser(it)) onCancelOAuth()
            },
            onFailure = { form.localError = it.message }
        )
    }

    // Returns before the form is drawn, so nothing else on the screen is reachable. Both effects
    // above were already registered, so the expiry ticker keeps running. Exchanging takes
    // precedence over pending in the view below.
    if (oauthPending || oauthExchanging) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (oauthExchanging) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = QuanemexColors.accent,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    L10n.oauthCompleting,
                    textAlign = TextAlign.Center,
                )
            } else {
                // Pending without exchanging: the only action offered is Cancel, which hands back
                // to the caller.
                Text(
                    L10n.oauthBrowserPending,
                    textAlign = TextAlign.Center,
                )
                TextButton(onClick = onCancelOAuth) {
                    Text(L10n.cancel, color = QuanemexColors.textSecondary, fontSize = 13.sp)
                }
            }
        }
        return
    }

    // Drawn on top of the form. If the browser fails to open, resetMessage replaces the dialog
    // text and the dialog stays open. Opening the dialog from the form clears resetMessage again.
    if (form.showForgotDialog) {
        AlertDialog(
            onDismissRequest = { form.showForgotDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (openBrowser("https://auth.example/forgot-password")) form.showForgotDialog = false
                    else form.resetMessage = L10n.browserOpenFailed
                }) {
                    Text(L10n.openBrowser)
                }
            },
            dismissButton = {
                TextButton(onClick = { form.showForgotDialog = false }) {
                    Text(L10n.cancel)
                }
            },
            title = {
                Text(L10n.forgotPassword)
            },
            text = {
                Text(form.resetMessage ?: L10n.browserRecoveryDetail)
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.background)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(60.dp))

        // Logo
        Image(
            painter = painterResource(R.drawable.belmevo_logo),
            contentDescription = "Acme Logo",
            modifier = Modifier.size(72.dp)
        )

        Spacer(Modifier.height(12.dp))

        // The title changes only for password sign-up, not for code mode.
        Text(
            text = if (form.loginMode == "password" && form.isSignUp) L10n.createAccount else "Acme AI",
            color = QuanemexColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )

        Text(
            text = "Your AI Assistant",
            color = QuanemexColors.textTertiary,
            fontSize = 10.sp,
            letterSpacing = 0.8.sp
        )

        Spacer(Modifier.height(32.dp))

        // Tab clicks are ignored while loading. A switch clears both message lines but keeps the
        // email and the otpSent flag.
        LoginModePicker(
            selected = form.loginMode,
            onSelect = {
                if (!loading) {
                    form.loginMode = it
                    form.localError = null
                    form.successMessage = null
                }
            }
        )

        Spacer(Modifier.height(16.dp))

        // Once a code has been sent in code mode, the email is locked so the code and the address
        // cannot diverge. Changing the address goes through the trailing "change" text.
        val otpFlowActive = form.loginMode == "otp" && form.otpSent

        Text(
            text = L10n.email.uppercase(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            color = QuanemexColors.textTertiary,
            fontSize = 10.sp,
            letterSpacing = 0.8.sp
        )
        TextField(
            value = form.email,
            onValueChange = { form.email = it },
            modifier = Modifier.fillMaxWidth().testTag("login-email"),
            singleLine = true,
            enabled = !otpFlowActive && !loading,
            placeholder = { Text("you@example.com") },
            trailingIcon = if (otpFlowActive) {{
                Text(
                    L10n.loginChange,
                    modifier = Modifier
                        .clickable(enabled = !loading) {
                            // Returns the screen to the send-code step. The cooldown deadline is
                            // left as it is.
                            form.otpSent = false
                            form.otpCode = ""
                            form.localError = null
                            form.successMessage = null
                        }
                        .padding(horizontal = 12.dp),
                    color = QuanemexColors.accent,
                    fontSize = 11.sp
                )
            }} else null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next
            ),
            shape = RoundedCornerShape(8.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = QuanemexColors.surface,
                unfocusedContainerColor = QuanemexColors.surface,
                disabledContainerColor = QuanemexColors.surface.copy(alpha = 0.5f),
                focusedIndicatorColor = QuanemexColors.accent,
                unfocusedIndicatorColor = QuanemexColors.surface,
                disabledIndicatorColor = QuanemexColors.surface
            )
        )

        // Code mode shows the code field and verify/resend only after a send; before that it shows
        // a single send button.
        if (form.loginMode == "otp") {
            if (form.otpSent) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = L10n.loginVerificationCode,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                    color = QuanemexColors.textTertiary,
                    fontSize = 10.sp,
                    letterSpacing = 0.8.sp
                )
                TextField(
                    value = form.otpCode,
                    onValueChange = { input -> form.otpCode = input.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth().testTag("login-otp"),
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(
                        fontSize = 20.sp,
                        textAlign = TextAlign.Center
                    ),
                    placeholder = { Text("000000") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { verifyOtp() }),
                    shape = RoundedCornerShape(8.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = QuanemexColors.surface,
                        unfocusedContainerColor = QuanemexColors.surface,
                        focusedIndicatorColor = QuanemexColors.accent,
                        unfocusedIndicatorColor = QuanemexColors.surface
                    )
                )
            }

            // A local error takes precedence over the caller's OAuth error. Only this branch
            // passes successMessage, so "code sent" lines appear only in code mode.
            LoginMessages(notice, form.successMessage, form.localError ?: oauthError)

            Spacer(Modifier.height(20.dp))
            if (form.otpSent) {
                PrimaryButton(
                    text = L10n.loginVerifySignIn,
                    isLoading = loading,
                    enabled = form.otpCode.length == 6 && !loading,
                    onClick = ::verifyOtp
                )
                Spacer(Modifier.height(8.dp))
                // The click handler repeats the enabled check, so a tap that arrives while the
                // state is changing still cannot start a resend during the cooldown or a request.
                TextButton(
                    onClick = { if (resendSecondsLeft == 0 && !loading) sendOtp(false) },
                    enabled = resendSecondsLeft == 0 && !loading
                ) {
                    // For example, 42 seconds left shows the resend label followed by " 42s" in
                    // the muted colour; at 0 it shows the plain label in the accent colour.
                    Text(
                        if (resendSecondsLeft > 0) "${L10n.loginResendCodeIn} ${resendSecondsLeft}s" else L10n.loginResendCode,
                        color = if (resendSecondsLeft > 0) QuanemexColors.textTertiary else QuanemexColors.accent,
                        fontSize = 11.sp
                    )
                }
            } else {
                PrimaryButton(
                    text = L10n.loginSendVerificationCode,
                    isLoading = loading,
                    enabled = LoginFormPolicy.isValidEmail(form.email) && !loading,
                    onClick = { sendOtp(true) }
                )
            }
        } else {
            Spacer(Modifier.height(16.dp))
            Text(
                text = L10n.password.uppercase(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                color = QuanemexColors.textTertiary,
                fontSize = 10.sp,
                letterSpacing = 0.8.sp
            )
            // In sign-up, Next moves to the confirm field. In sign-in, Done submits using the same
            // non-blank test that enables the button.
            TextField(
                value = form.password,
                onValueChange = { form.password = it },
                modifier = Modifier.fillMaxWidth().testTag("login-password"),
                singleLine = true,
                enabled = !loading,
                placeholder = { Text("••••••••") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    imeAction = if (form.isSignUp) ImeAction.Next else ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    if (!form.isSignUp && form.email.isNotBlank() && form.password.isNotBlank()) submitPassword()
                }),
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = QuanemexColors.surface,
                    unfocusedContainerColor = QuanemexColors.surface,
                    focusedIndicatorColor = QuanemexColors.accent,
                    unfocusedIndicatorColor = QuanemexColors.surface
                )
            )
            if (form.isSignUp) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = L10n.confirmPassword.uppercase(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                    color = QuanemexColors.textTertiary,
                    fontSize = 10.sp,
                    letterSpacing = 0.8.sp
                )
                TextField(
                    value = form.confirmPassword,
                    onValueChange = { form.confirmPassword = it },
                    modifier = Modifier.fillMaxWidth().testTag("login-confirm-password"),
                    singleLine = true,
                    enabled = !loading,
                    placeholder = { Text("••••••••") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (LoginFormPolicy.canSignUp(form.email, form.password, form.confirmPassword)) submitPassword()
                    }),
                    shape = RoundedCornerShape(8.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = QuanemexColors.surface,
                        unfocusedContainerColor = QuanemexColors.surface,
                        focusedIndicatorColor = QuanemexColors.accent,
                        unfocusedIndicatorColor = QuanemexColors.surface
                    )
                )
            }

            // success is null here, so a code-sent message set in this mode stays hidden until the
            // form is in code mode.
            LoginMessages(notice, success = null, error = form.localError ?: oauthError)
            // Shown live while typing in sign-up, including while the field is still empty if
            // tooShort accepts an empty password.
            if (form.isSignUp && SetPasswordPolicy.tooShort(form.password)) {
                Spacer(Modifier.height(8.dp))
                Text(
                    L10n.setPasswordTooShort,
                    modifier = Modifier.fillMaxWidth(),
                    color = QuanemexColors.error,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
            // Hidden until something is typed in the confirm field, so an untouched field is not
            // flagged.
            if (form.isSignUp && form.confirmPassword.isNotEmpty() && form.password != form.confirmPassword) {
                Spacer(Modifier.height(8.dp))
                Text(
                    L10n.setPasswordMismatch,
                    modifier = Modifier.fillMaxWidth(),
                    color = QuanemexColors.error,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(20.dp))
            PrimaryButton(
                text = if (form.isSignUp) L10n.createAccount else L10n.signIn,
                isLoading = loading,
                enabled = (if (form.isSignUp) LoginFormPolicy.canSignUp(form.email, form.password, form.confirmPassword) else form.email.isNotBlank() && form.password.isNotBlank()) && !loading,
                onClick = ::submitPassword
            )

            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // In sign-up there is no reset link. The weighted spacer holds its place, so the
                // toggle stays at the right edge.
                if (!form.isSignUp) {
                    TextButton(
                        onClick = { form.showForgotDialog = true; form.resetMessage = null }
                    ) {
                        Text(L10n.forgotPassword, color = QuanemexColors.textTertiary, fontSize = 11.sp)
                    }
                } else {
                    Spacer(Modifier.weight(1f))
                }

                // Switching between sign-in and sign-up clears both password fields but keeps the
                // email.
                TextButton(
                    onClick = {
                        form.isSignUp = !form.isSignUp
                        form.password = ""
                        form.confirmPassword = ""
                    },
                    enabled = !loading
                ) {
                    Text(if (form.isSignUp) L10n.alreadyHaveAccount else L10n.createAccount, color = QuanemexColors.accent, fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        Text(
            text = "或使用第三方账号 / Or continue with",
            modifier = Modifier.fillMaxWidth(),
            color = QuanemexColors.textTertiary,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both provider buttons go through startOAuth and are disabled while loading.
            OutlinedButton(
                onClick = { startOAuth("google") },
                modifier = Modifier.weight(1f),
                enabled = !loading
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_google_logo),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    alpha = if (loading) 0.38f else 1f
                )
                Spacer(Modifier.width(8.dp))
                Text("Google", fontSize = 12.sp)
            }
            OutlinedButton(
                onClick = { startOAuth("apple") },
                modifier = Modifier.weight(1f),
                enabled = !loading
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_apple_logo),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = QuanemexColors.textPrimary.copy(alpha = if (loading) 0.38f else 1f)
                )
                Spacer(Modifier.width(8.dp))
                Text("Apple", fontSize = 12.sp)
            }
        }

        // Leaves scrollable space below the last buttons.
        Spacer(Modifier.height(300.dp))
    }
}

/**
 * Two equal-width tabs. selected is compared with the same "otp" and "password" strings that
 * LoginScreen stores in loginMode, and any other value highlights neither tab.
 */
@Composable
private fun LoginModePicker(selected: String, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(QuanemexColors.surface.copy(alpha = 0.4f))
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        LoginModeTab(
            label = L10n.loginVerificationCodeTab,
            isSelected = selected == "otp",
            modifier = Modifier.weight(1f)
        ) { onSelect("otp") }
        LoginModeTab(
            label = L10n.loginPasswordTab,
            isSelected = selected == "password",
            modifier = Modifier.weight(1f)
        ) { onSelect("password") }
    }
}

/**
 * The selected tab gets the surface background and primary text colour. The modifier passed in,
 * such as the weight, is applied before the clip and click.
 */
@Composable
private fun LoginModeTab(
    label: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (isSelected) QuanemexColors.surface else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (isSelected) QuanemexColors.textPrimary else QuanemexColors.textTertiary,
            fontSize = 12.sp
        )
    }
}

/**
 * Each line appears only when its value is non-null, each with its own 12 dp gap above it, so with
 * all three set they stack in the order notice, success, error.
 */
@Composable
private fun LoginMessages(notice: String?, success: String?, error: String?) {
    if (notice != null) {
        Spacer(Modifier.height(12.dp))
        Text(
            notice,
            modifier = Modifier
                .fillMaxWidth()
                .background(QuanemexColors.surface, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }
    if (success != null) {
        Spacer(Modifier.height(12.dp))
        Text(success, modifier = Modifier.fillMaxWidth(), color = QuanemexColors.accent, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
    if (error != null) {
        Spacer(Modifier.height(12.dp))
        Text(error, modifier = Modifier.fillMaxWidth(), color = QuanemexColors.error, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Full-width 48 dp button. While loading, a spinner replaces the label. Callers already pass
 * enabled = false while loading, so a click cannot start a second request.
 */
@Composable
private fun PrimaryButton(
    text: String,
    isLoading: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = QuanemexColors.accent,
            disabledContainerColor = QuanemexColors.accent.copy(alpha = 0.4f)
        )
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = QuanemexColors.surfaceLight,
                strokeWidth = 2.dp
            )
        } else {
            Text(text, fontSize = 15.sp)
        }
    }
}
