/*
 * Shows the rating prompt as a modal bottom sheet and closes it through onDismissed. Star taps
 * change only local state, which colors the stars and swaps the prompt and button labels. The main
 * button tries to open the Play Store page and dismisses the sheet only when that start succeeds.
 * Swiping the sheet away, tapping outside it and the text button all call onDismissed as well.
 */
package com.belmevo.app.ui.rating

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.AppVersionGate
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * The one-time rating prompt after the first delivered new session: pick stars, then leave them on
 * Google Play, or put it off. Either way the prompt is done ([AppRatingPromptPolicy] stored it as
 * consumed when it was presented).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRatingPromptSheet(onDismissed: () -> Unit) {
    L10n.languageFlow.collectAsState()
    val context = LocalContext.current
    // 0 means no star has been picked yet; each tap sets a value from 1 to 5.
    var stars by remember { mutableIntStateOf(0) }
    // Set when the store could not be opened. It stays set, so the error line remains until the
    // sheet closes or a later try opens the store and dismisses it.
    var openFailed by remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismissed, containerColor = QuanemexColors.surface) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(L10n.appRatingBadge, color = QuanemexColors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.appRatingTitle, color = QuanemexColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.appRatingBody, color = QuanemexColors.textSecondary, fontSize = 14.sp)
            Text(if (stars == 0) L10n.appRatingPrompt else L10n.appRatingSelectedPrompt, color = QuanemexColors.textPrimary, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Stars up to the picked value use the accent color; for example, stars = 3 lights
                // stars 1 to 3 and dims 4 and 5. Each star gets its own spoken label, since the
                // glyph alone carries no count.
                for (value in 1..5) {
                    Text(
                        "★",
                        color = if (value <= stars) QuanemexColors.accent else QuanemexColors.textTertiary,
                        fontSize = 32.sp,
                        modifier = Modifier
                            .semantics { contentDescription = L10n.appRatingStarLabel(value) }
                            .clickable { stars = value },
                    )
                }
            }
            Button(
                onClick = {
                    val opened = runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that isn't an
                        // activity. runCatching turns a failed start, such as no app that handles
                        // the URL, into openFailed instead of a crash.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(AppVersionGate.DEFAULT_PLAY_STORE_URL))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }.isSuccess
                    if (opened) onDismissed() else openFailed = true
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (stars == 0) L10n.appRatingRate else L10n.appRatingGoStore) }
            if (openFailed) {
                Text(L10n.appRatingOpenStoreFailed, color = QuanemexColors.error, fontSize = 12.sp)
            }
            // The text button closes the sheet the same way as swiping it away.
            TextButton(onClick = onDismissed, content = AppRatingPromptSheetLambdas.lambda)
        }
    }
}
