/*
 * Shows the subscription plan as a modal bottom sheet, driven by the state flow of one
 * SubscriptionLifecycleViewModel and by the L10n language flow. QuanemexPlanSheet tracks the
 * entitlement flag to decide when to report a new subscription. It then picks a title and shows
 * either a short subscribed note or the feature card, and passes the same view model on to
 * SubscriptionLifecyclePanel. PlanFeatureCard is a private, stateless list of icon and text rows.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Plan bottom sheet hosting [SubscriptionLifecyclePanel]. Calls [onSubscribed]
 * once the account goes from unentitled to entitled while the sheet is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuanemexPlanSheet(
    onSubscribed: () -> Unit,
    onDismiss: () -> Unit,
    viewModel: SubscriptionLifecycleViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()
    val language by L10n.languageFlow.collectAsState()
    // Held with remember, so it lasts across recompositions but is lost if the sheet leaves
    // composition. It keeps a sheet opened by an already entitled account from calling
    // onSubscribed.
    var sawUnentitled by remember { mutableStateOf(false) }
    // The effect restarts only when isEntitled changes. A false value sets the flag, and the next
    // true value calls onSubscribed. For example, false then true fires once. A sheet that opens
    // with true never fires. Each later false-to-true flip fires again, because the flag is never
    // cleared.
    LaunchedEffect(state.isEntitled) {
        if (!state.isEntitled) sawUnentitled = true
        else if (sawUnentitled) onSubscribed()
    }

    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = QuanemexColors.background
    ) {
        // Rebuild the content when the UI language changes
        key(language) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.logo_belmevo),
                    contentDescription = null,
                    modifier = Modifier.size(44.dp)
                )
                Spacer(Modifier.height(12.dp))
                // Entitlement is checked first, so billing state matters only for an unentitled
                // account. If subscription or billing is null, the value is null, the set test is
                // false, and the trial title is used. For example, an unentitled account with
                // billing state "canceled" sees the resubscribe title, while one with "active"
                // sees the trial title.
                val title = if (state.isEntitled) {
                    "Quanemex AI"
                } else if (state.subscription?.billing?.state in setOf("expired", "canceled")) {
                    // L10n strings are read inside key(language), so a language change rebuilds
                    // this block and picks up the new text.
                    L10n.planResubscribe
                } else {
                    L10n.planStartTrial
                }
                Text(
                    title,
                    color = QuanemexColors.textPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(16.dp))
                // An entitled account gets only the note, so the feature card is shown only while
                // unentitled.
                if (state.isEntitled) {
                    Text(
                        L10n.planAlreadySubscribed,
                        color = QuanemexColors.textSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                } else {
                    PlanFeatureCard()
                }
                Spacer(Modifier.height(16.dp))
                // The sheet's own view model instance is passed in, so the state the panel works
                // with is the same state this sheet observes.
                SubscriptionLifecyclePanel(true, viewModel)
                Spacer(Modifier.height(32.dp))
            }
        }
    }
}

@Composable
private fun PlanFeatureCard() {
    // The labels are read from L10n on each composition, which keeps them in the current language
    // after the key block is rebuilt.
    val features = listOf(
        LucideIcons.Sparkles to L10n.planFeatHosted,
        LucideIcons.Server to L10n.planFeatAlwaysOn,
        LucideIcons.Mic to L10n.planFeatVoice,
        LucideIcons.CalendarDays to L10n.planFeatReminders
    )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = QuanemexColors.surface
    ) {
        // spacedBy puts 18dp only between rows, not before the first row or after the last.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Each Pair is split into its icon and its label. The list order sets the row order.
            features.forEach { (icon, text) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = QuanemexColors.textSecondary
                    )
                    Spacer(Modifier.width(14.dp))
                    Text(text, color = QuanemexColors.textPrimary, fontSize = 15.sp)
                }
            }
        }
    }
}
