/*
 * Shows the E2ESafetyNumberViewModel state and lets the user mark a peer as verified. On first
 * composition it asks the view model to load, then renders one of three states: Loading, Error or
 * Loaded. The Loaded state shows an instructions card followed by one PeerSafetyCard per entry.
 * Each card's button calls markVerified with that entry's deviceId. Whatever state the view model
 * emits next is collected here, so the cards recompose from the new entries.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Displays the E2E safety number (fingerprint) for each known peer.
 * Both sides must confirm they see the same number to rule out MITM.
 */
@Composable
fun E2ESafetyNumberScreen(
    onBack: () -> Unit,
    viewModel: E2ESafetyNumberViewModel = hiltViewModel(),
) {
    // collectAsState keeps collecting while this composable is in composition. Every new value
    // recomposes the when below, so the view model alone decides which branch is shown.
    val state by viewModel.state.collectAsState()
    // Observe language changes
    @Suppress("UNUSED_VARIABLE") val lang by L10n.languageFlow.collectAsState()

    // The Unit key makes this effect run once when the screen enters composition, not on
    // recomposition. Leaving the screen and coming back starts it again, which calls load again.
    LaunchedEffect(Unit) {
        // The argument is a fixed literal; nothing on this screen changes it.
        viewModel.load("cc")
    }

    SubPageScaffold(title = L10n.e2eSafetyNumberTitle, onBack = onBack) {
        // Binding the value to s lets each branch smart-cast it. A delegated property like state
        // cannot be smart-cast directly.
        when (val s = state) {
            is SafetyNumberState.Loading -> {
                Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = QuanemexColors.accent)
                }
            }
            is SafetyNumberState.Error -> {
                // The error branch shows only the message, with no retry control. Loading starts
                // only from the effect above.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
                ) {
                    Text(
                        s.message,
                        modifier = Modifier.padding(16.dp),
                        color = QuanemexColors.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            is SafetyNumberState.Loaded -> {
                // Instructions card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
                ) {
                    Text(
                        L10n.e2eSafetyNumberDesc,
                        modifier = Modifier.padding(16.dp),
                        color = QuanemexColors.textSecondary,
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.height(16.dp))

                // The instructions card above is drawn even with no entries; only the per-peer
                // cards are replaced by this centered text.
                if (s.entries.isEmpty()) {
                    Text(
                        L10n.e2eSafetyNumberNoPeers,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                        color = QuanemexColors.textTertiary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // Cards follow list order, and each onMarkVerified lambda captures its own
                    // entry, so a tap marks only that card's deviceId.
                    s.entries.forEach { entry ->
                        PeerSafetyCard(entry = entry, onMarkVerified = { viewModel.markVerified(entry.deviceId) })
                        // The spacer follows every card, including the last, leaving 12 dp below
                        // the final one.
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws one peer as a column: a label row with an optional verified badge, a shortened device id,
 * the safety number in a tinted box, and an action button. The badge and the button both depend
 * only on entry.isVerified.
 */
@Composable
private fun PeerSafetyCard(
    entry: PeerSafetyEntry,
    onMarkVerified: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Peer identifier row
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    L10n.e2eSafetyNumberPeerDevice,
                    color = QuanemexColors.textTertiary,
                    fontSize = 12.sp,
                )
                // The badge appears only for verified entries; unverified ones show just the label
                // on the left.
                if (entry.isVerified) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            LucideIcons.shieldCheck,
                            null,
                            Modifier.size(14.dp),
                            tint = QuanemexColors.success,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            L10n.e2eSafetyNumberVerified,
                            color = QuanemexColors.success,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // The id is cut to 20 characters with an ellipsis only when it is longer. For example,
            // a 32-character id shows its first 20 characters plus "…", while a 20-character id
            // shows in full with no ellipsis, because take returns the whole string when it is
            // short enough.
            Text(
                entry.deviceId.take(20) + if (entry.deviceId.length > 20) "…" else "",
                fontSize = 11.sp,
                color = QuanemexColors.textTertiary,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
            )

            // Safety number — large, monospace, centered
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(QuanemexColors.background)
                    .padding(vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The number is drawn exactly as the entry holds it, with no grouping or
                // formatting here. The 4 sp letter spacing and centering apply to whatever string
                // arrives, and long values wrap inside the box.
                Text(
                    text = entry.safetyNumber,
                    color = QuanemexColors.textPrimary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(12.dp))

            // Unverified entries get an enabled button. Verified ones swap it for a disabled one,
            // so this screen offers no way to undo verification.
            if (!entry.isVerified) {
                // "Mark as verified" button
                Button(
                    onClick = onMarkVerified,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.accent),
                ) {
                    Text(L10n.e2eSafetyNumberMarkVerified)
                }
            } else {
                // Its empty onClick together with enabled = false makes it act as a status label
                // that cannot be pressed.
                OutlinedButton(
                    onClick = {},
                    modifier = Modifier.fillMaxWidth(),
                    enabled = false,
                ) {
                    Text(L10n.e2eSafetyNumberVerified)
                }
            }
        }
    }
}
