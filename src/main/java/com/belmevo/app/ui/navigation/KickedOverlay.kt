/*
 * Draws a full-screen overlay that blocks all touches and shows a card saying the session has
 * ended, with texts chosen by whether the reason marks an expiry or a kick. The card has two
 * states. It first shows the explanation with a re-login button and an appeal button. After a
 * successful appeal it switches to a confirmation. The appeal runs through a callback-in-callback
 * contract: the overlay passes onAppeal a completion function, and its Boolean result drives the
 * local state that picks what the card shows.
 */
package com.belmevo.app.ui.navigation

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Full-screen overlay shown when the session has ended, either because the user
 * was kicked or because the session expired ("session_expired").
 *
 * Consumes every tap so nothing beneath is reachable; offers going back to login
 * and sending an appeal.
 */
@Composable
fun KickedOverlay(
    reason: String,
    onReLogin: () -> Unit,
    // Receives a callback that reports whether the appeal was submitted.
    onAppeal: ((Boolean) -> Unit) -> Unit,
) {
    // Collected so a language change recomposes the texts.
    val L by L10n.languageFlow.collectAsState()
    // The reason string tells a session expiry apart from a kick.
    val isExpired = reason == "session_expired"
    // Only the exact value "session_expired" selects the expiry texts; any other reason gets the
    // kick title and body.
    val title = if (isExpired) L10n.sessionExpiredTitle else L10n.kickedTitle
    val body = if (isExpired) L10n.sessionExpiredBody else L10n.kickedBody

    // Appeal state: request in flight, request succeeded, last error message.
    var appealing by remember { mutableStateOf(false) }
    // These states use remember, not rememberSaveable, so they reset if the overlay leaves
    // composition or the activity is recreated.
    var appealSent by remember { mutableStateOf(false) }
    var appealError by remember { mutableStateOf<String?>(null) }

    // On Android 12 (API 31, VERSION_CODES.S) and later the white scrim is 72% opaque; on earlier
    // versions it is 86%.
    val scrimAlpha = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 0.72f else 0.86f
    // Swallow every pointer event so nothing reaches the app underneath.
    val blockModifier = Modifier
        .fillMaxSize()
        .background(Color.White.copy(alpha = scrimAlpha))
        .pointerInput(Unit) {
            // Keying pointerInput on Unit keeps this handler alive across recompositions instead
            // of restarting it.
            awaitPointerEventScope {
                while (true) {
                    // Every change in every event is consumed. The loop ends only when the
                    // pointerInput coroutine is cancelled as the overlay leaves composition.
                    awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
        }

    // The Box is the full-screen touch blocker, and the card is centred inside it with 32dp of
    // side padding.
    Box(modifier = blockModifier, contentAlignment = Alignment.Center) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Once the appeal is sent, the confirmation replaces the body and
                // the appeal button.
                if (appealSent) {
                    // The title stays the same in both branches, so only the body and the buttons
                    // change when the appeal succeeds.
                    Text(
                        text = title,
                        color = QuanemexColors.textPrimary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = L10n.appealSubmitted,
                        color = QuanemexColors.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    // In this branch no appeal is in flight, so re-login is not disabled here.
                    Button(
                        onClick = onReLogin,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.accent),
                    ) { Text(L10n.backToLogin, fontWeight = FontWeight.SemiBold) }
                } else {
                    Text(
                        text = title,
                        color = QuanemexColors.textPrimary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = body,
                        color = QuanemexColors.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                    // This is set only when onAppeal reports false, and it is cleared at the start
                    // of each new attempt.
                    appealError?.let {
                        Text(
                            text = it,
                            color = QuanemexColors.error,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Re-login is disabled while an appeal is pending, so the user cannot leave
                    // before the callback returns.
                    Button(
                        onClick = onReLogin,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !appealing,
                        colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.accent),
                    ) { Text(L10n.backToLogin, fontWeight = FontWeight.SemiBold) }
                    // The early return and enabled = !appealing both stop a second request.
                    // onAppeal must call the passed function eventually; until then appealing
                    // stays true and both buttons stay disabled.
                    TextButton(
                        onClick = {
                            if (appealing) return@TextButton
                            appealing = true
                            appealError = null
                            onAppeal { ok ->
                                appealing = false
                                // For example, ok = true sets appealSent, which swaps the card to
                                // the confirmation branch. ok = false shows the failure text and
                                // re-enables both buttons so the user can retry.
                                if (ok) appealSent = true
                                else appealError = L10n.appealFailed
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !appealing,
                    ) {
                        // While the request is pending, the label changes to the submitting text.
                        Text(
                            text = if (appealing) L10n.appealSubmitting else L10n.appeal,
                            color = QuanemexColors.textSecondary,
                        )
                    }
                }
            }
        }
    }
}
