package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.theme.QuanemexColors

private const val codexOlderQuestionLookupTimeoutMs = 8_000L

/**
 * Only these exact, case-sensitive state strings count as needing reconciliation. Any other value,
 * including an unknown or empty state, returns false.
 */
fun codexIntentNeedsReconciliation(state: String): Boolean =
    state in setOf("accepted", "cloudQueued", "claimed", "routing", "dispatching", "unconfirmed")

/**
 * Both conditions must hold, so a failed, expired or cancelled intent stays non-retryable unless
 * the caller marks it safe to retry.
 */
fun codexIntentAllowsRetry(state: String, safeToRetry: Boolean): Boolean =
    safeToRetry && state in setOf("failed", "expired", "cancelled")

/**
 * A cloudQueued state with any owner other than "cloud" returns false.
 */
fun codexIntentIsCloudQueued(state: String, deliveryOwner: String): Boolean =
    state == "cloudQueued" && deliveryOwner == "cloud"

// The entry floor is only known once the authoritative cursor has been confirmed.
fun codexCanonicalEntryFloor(authoritativeCursorConfirmed: Boolean, authoritativeTotal: Int): Int? =
    if (authoritativeCursorConfirmed) authoritativeTotal else null

@Composable
fun CodexSessionScreen(
    resumeSessionId: String,
    cwd: String,
    title: String,
    externalOpenIn: String? = null,
    onBack: () -> Unit,
    viewModel: CodexSessionViewModel = hiltViewModel(),
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = QuanemexColors.background,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                IconButton(onClick = onBack) {
                    androidx.compose.material3.Icon(
                        androidx.compose.material.icons.Icons.Filled.ChevronLeft,
                        contentDescription = "Back",
                        tint = QuanemexColors.textSecondary,
                        modifier = Modifier.size(22.dp),
                    )
                }
                // The weight lets the title take only the width left beside the back button, and
                // one line keeps the header height fixed.
                Text(
                    text = title,
                    color = QuanemexColors.textPrimary,
                    fontSize = 16.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
            }
            // The weight gives the body all height left after the header row, so the header keeps
            // its natural size.
            CodexSessionBody(
                resumeSessionId,
                cwd,
                externalOpenIn,
                viewModel = viewModel,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
