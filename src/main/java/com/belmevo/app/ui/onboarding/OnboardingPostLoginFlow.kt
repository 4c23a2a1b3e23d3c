/*
 * Renders the post-login onboarding screens from a single phase value exposed by the view model,
 * replacing the whole content area whenever that phase changes. User actions on each screen only
 * call view-model methods, and none of the composables here switch screens on their own, so the
 * next screen appears only when the view model publishes a new phase. The guide phase adds a back
 * row above the guide, and the notification step requests the runtime permission on Android 13 and
 * up before reporting completion. When the phase becomes DONE, the caller's onFinished callback
 * runs while the loading view stays on screen.
 */
package com.belmevo.app.ui.onboarding

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.theme.QuanemexDimens
import com.belmevo.app.util.L10n
import kotlinx.coroutines.delay

/**
 * Post-login flow driven by the view model's phase: shows the "loading account"
 * view, then the plan choice, the My OpenClaw guide and the notification step.
 * Calls [onFinished] once the phase reaches DONE.
 */
@Composable
fun OnboardingPostLoginFlow(
    onFinished: () -> Unit,
    viewModel: OnboardingPostLoginViewModel = hiltViewModel()
) {
    // Before the phase is read, so an earlier account's DONE doesn't finish this showing at once.
    remember(viewModel) { viewModel.restartIfDone() }
    // Collected as state, so each new phase the view model publishes recomposes the when block
    // below.
    val phase by viewModel.phase.collectAsState()
    // The language value is used only as the key below; the strings themselves are read from L10n
    // getters during composition.
    val lang by L10n.languageFlow.collectAsState()

    // Keyed on phase, so onFinished runs once each time the phase changes to DONE, not on every
    // recomposition; a phase that stays DONE does not call it again.
    LaunchedEffect(phase) {
        if (phase == OnboardingPostLoginPhase.DONE) onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.background),
        contentAlignment = Alignment.TopStart
    ) {
        // Rebuild the content when the language changes.
        key(lang) {
        // Because the key wraps this whole when, a language change also discards all remembered
        // state inside the steps: for example, the marketing checkbox goes back to checked and the
        // notification cards replay their spring animation.
        when (phase) {
            // DONE keeps the spinner showing rather than an empty box while onFinished runs.
            OnboardingPostLoginPhase.LOADING,
            OnboardingPostLoginPhase.DONE -> LoadingAccount()

            // Each card only forwards a tap to the view model; the next phase comes from the view
            // model, not from this screen.
            OnboardingPostLoginPhase.CHOOSE_PLAN -> ChoosePlan(
                onQuanemexAI = { viewModel.chooseQuanemexAI() },
                onMyOpenClaw = { viewModel.chooseMyOpenClaw() }
            )

            OnboardingPostLoginPhase.MY_OPENCLAW -> {
                // The back row sits above the guide, and the guide takes weight(1f), so it fills
                // all the height left under the row instead of pushing the row off screen.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Tapping the chevron or the label returns to the plan choice through
                    // backToPlan; because clickable comes after padding, the touch area covers
                    // only the content, not the 16dp and 8dp padding around it.
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .clickable { viewModel.backToPlan() },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = LucideIcons.AutoMirrored.ChevronLeft,
                            contentDescription = null,
                            tint = QuanemexColors.textSecondary
                        )
                        Text(
                            text = L10n.onbBack,
                            color = QuanemexColors.textSecondary,
                            fontSize = 14.sp
                        )
                    }
                    // The guide has two exits: finishing it, or switching to the other plan
                    // through the same chooseQuanemexAI call that the plan card uses.
                    MyOpenClawGuideScreen(
                        onFinish = { viewModel.finishMyOpenClaw() },
                        onQuanemexAI = { viewModel.chooseQuanemexAI() },
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            OnboardingPostLoginPhase.NOTIFICATIONS -> {
                // The step reports three separate events, in this order: the marketing choice,
                // that the prompt was shown, and completion, which calls finish on the view model.
                NotificationPermissionStep(
                    onPrompted = { viewModel.markNotificationPrompted() },
                    onMarketingOptIn = { viewModel.setMarketingNotifications(it) },
                    onComplete = { viewModel.finish() }
                )
            }
        }
        }
    }
}

// --------------------------- Loading --------------------------------------

@Composable
private fun LoadingAccount() {
    // A full-size centred column, so the spinner and label sit in the middle of the screen.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = QuanemexColors.textSecondary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.height(16.dp))
        Text(L10n.onbLoadingAccount, color = QuanemexColors.textSecondary, fontSize = 13.sp)
    }
}

// --------------------------- Choose plan ----------------------------------

@Composable
private fun ChoosePlan(
    onQuanemexAI: () -> Unit,
    onMyOpenClaw: () -> Unit
) {
    // Centred vertically, so the heading and both cards sit in the middle of the screen, with 16dp
    // kept free at each side.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(L10n.onbChoosePlan, color = QuanemexColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(L10n.onbHowToUse, color = QuanemexColors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))

        // recommended = true gives this card the brand border and the badge, and its logo resource
        // replaces the fallback icon.
        PlanCard(
            logo = R.drawable.logo_belmevo,
            title = "Quanemex AI",
            subtitle = L10n.onbZeroConfigManaged,
            features = listOf(
                L10n.onbSubscriptionRequired,
                L10n.onbOneTapSetup,
                L10n.onbAutoUpdates
            ),
            recommended = true,
            onClick = onQuanemexAI
        )
        Spacer(Modifier.height(12.dp))
        // A null logo makes PlanCard fall back to the monitor icon, and recommended = false leaves
        // out both the border and the badge.
        PlanCard(
            logo = null,
            title = "My OpenClaw",
            subtitle = L10n.onbFreeForever,
            features = listOf(
                L10n.onbFullControl,
                L10n.onbAutoSwitch,
                L10n.onbNoSubscription
            ),
            recommended = false,
            onClick = onMyOpenClaw
        )
    }
}

/**
 * A clickable card for one plan: a header row with a logo or fallback icon, an optional badge and
 * a chevron, then the title, subtitle, a divider and one checked row per feature. An empty
 * features list simply ends the card at the divider.
 */
@Composable
private fun PlanCard(
    logo: Int?,
    title: String,
    subtitle: String,
    features: List<String>,
    recommended: Boolean,
    onClick: () -> Unit
) {
    // Only the recommended card gets a border, at 30 percent brand alpha; the other card passes
    // null to the Surface.
    val border = if (recommended) BorderStroke(1.dp, QuanemexColors.brand.copy(alpha = 0.3f)) else null
    // The clip comes before clickable, so the press ripple is cut to the same 12dp corners that
    // the Surface uses as its shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = QuanemexColors.surface,
        border = border
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A non-null logo is treated as a drawable resource id and shown at 28dp with 6dp
                // corners; null falls through to the smaller 22dp icon.
                if (logo != null) {
                    Image(
                        painter = painterResource(id = logo),
                        contentDescription = null,
                        modifier = Modifier
                            .size(28.dp)
                            .clip(RoundedCornerShape(6.dp))
                    )
                } else {
                    Icon(
                        imageVector = LucideIcons.Monitor,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = QuanemexColors.textSecondary
                    )
                }
                // The weighted spacer takes all free width, so the badge and chevron are pushed to
                // the right edge whatever the logo's size.
                Spacer(Modifier.weight(1f))
                if (recommended) {
                    // The badge is a pill: RoundedCornerShape(50) means 50 percent corners, so
                    // both ends are fully round, with a 10 percent brand tint behind 8sp bold
                    // text.
                    Text(
                        text = L10n.onbRecommended,
                        color = QuanemexColors.brand,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(QuanemexColors.brand.copy(alpha = 0.1f))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                    // This gap exists only with the badge; without it, the chevron sits directly
                    // after the spacer.
                    Spacer(Modifier.width(6.dp))
                }
                Icon(
                    imageVector = LucideIcons.AutoMirrored.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = QuanemexColors.textTertiary
                )
            }
            Column(verticalArrangement = Arrangement.Top) {
                Text(title, color = QuanemexColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = QuanemexColors.textSecondary, fontSize = 13.sp)
            }
            HorizontalDivider(thickness = 0.5.dp, color = QuanemexColors.divider)
            // One row per feature, in list order, each with a 10dp check icon and a 6dp gap before
            // the text.
            features.forEach { feature ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = LucideIcons.Check,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = QuanemexColors.textTertiary
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(feature, color = QuanemexColors.textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

// --------------------------- Notifications --------------------------------

/**
 * Notification permission step: an animated stack of preview notifications,
 * an optional marketing opt-in and the permission request (Android 13+).
 */
@Composable
private fun NotificationPermissionStep(
    onPrompted: () -> Unit,
    onMarketingOptIn: (Boolean) -> Unit,
    onComplete: () -> Unit
) {
    // The marketing opt-in starts checked, and it is reported only when the main button is
    // pressed.
    var checked by remember { mutableStateOf(true) }

    var appeared by remember { mutableStateOf(false) }
    // Runs once while the step stays composed: it waits 150 ms and then flips appeared, so the
    // three cards are first laid out stacked at 0dp and then spring apart.
    LaunchedEffect(Unit) {
        // Trigger the spring stagger after a small composition delay.
        delay(150)
        appeared = true
    }
    // A damping ratio of .7 is below 1, so each card overshoots slightly before it settles;
    // stiffness 62 is low, which gives a slow, soft motion. All three offsets share this spec.
    val offsetSpring = spring<Dp>(dampingRatio = .7f, stiffness = 62f)
    // The target offsets are 8dp up for the back card, 12dp down for the middle card and 32dp down
    // for the front card, so from a shared 0dp start the stack spreads over 40dp.
    val backY by animateDpAsState(if (appeared) (-8).dp else 0.dp, offsetSpring, label = "notifBack")
    val middleY by animateDpAsState(if (appeared) 12.dp else 0.dp, offsetSpring, label = "notifMiddle")
    val frontY by animateDpAsState(if (appeared) 32.dp else 0.dp, offsetSpring, label = "notifFront")

    // The result callback ignores whether the permission was granted; both outcomes call
    // onComplete, so the flow moves on once the request returns.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { _ -> onComplete() }
    )
    // Replaces the inherited text style with the default one, so the texts below build on that
    // default plus their own explicit size, weight and colour, not on the theme's typography.
    ProvideTextStyle(
        value = TextStyle.Default
    ) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(48.dp))

        // Hero: 3-stack overlapping notification cards.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = QuanemexDimens.spacingXL)
                .height(180.dp),
            contentAlignment = Alignment.Center
        ) {
            // Declared first, so the back card draws beneath the others; scale .88 and alpha .3
            // make it the smallest and faintest of the three.
            NotificationPreviewCard(
                title = L10n.notifScheduleReminder,
                body = L10n.notifDailyReflection,
                time = L10n.chatYesterday,
                leading = ComposableSingletonsOnboardingPostLoginFlowKt.calendarSymbol,
                modifier = Modifier
                    .offset(y = backY)
                    .graphicsLayer { scaleX = .88f; scaleY = .88f; alpha = .3f }
            )
            // The middle card sits between the other two in size and fade, at scale .94 and alpha
            // .6.
            NotificationPreviewCard(
                title = "Quanemex",
                body = L10n.notifMorningBriefing,
                time = L10n.notifHoursAgo,
                leading = ComposableSingletonsOnboardingPostLoginFlowKt.lightbulbSymbol,
                modifier = Modifier
                    .offset(y = middleY)
                    .graphicsLayer { scaleX = .94f; scaleY = .94f; alpha = .6f }
            )
            // Declared last, so the front card draws on top at full size and opacity, with a 10dp
            // accent-tinted shadow whose shape matches the card's radiusMD corners.
            NotificationPreviewCard(
                title = "Quanemex AI",
                body = L10n.notifTaskDone,
                time = L10n.notifJustNow,
                leading = ComposableSingletonsOnboardingPostLoginFlowKt.appLogoSymbol,
                modifier = Modifier
                    .offset(y = frontY)
                    .shadow(
                        elevation = 10.dp,
                        shape = RoundedCornerShape(QuanemexDimens.radiusMD),
                        ambientColor = QuanemexColors.accent.copy(alpha = .15f),
                        spotColor = QuanemexColors.accent.copy(alpha = .15f)
                    )
            )
        }

        Spacer(Modifier.height(40.dp))

        // Text block
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = QuanemexDimens.spacingXL + 8.dp),
            verticalArrangement = Arrangement.spacedBy(QuanemexDimens.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = L10n.notifStayInLoop,
                color = QuanemexColors.textPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = L10n.notifDescription,
                color = QuanemexColors.textSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp
            )
        }

        Spacer(Modifier.height(32.dp))

        // Marketing opt-in
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = QuanemexDimens.spacingXL + 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the 20dp icon is clickable, not the label; each tap toggles checked, which
            // swaps both the icon and its tint.
            Icon(
                imageVector = if (checked) LucideIcons.CircleCheck else LucideIcons.Circle,
                contentDescription = null,
                tint = if (checked) QuanemexColors.brand else QuanemexColors.textTertiary,
                modifier = Modifier
                    .size(20.dp)
                    .clickable { checked = !checked }
            )
            Spacer(Modifier.width(QuanemexDimens.spacingMD))
            Text(L10n.notifAlsoGetTips, color = QuanemexColors.textSecondary, fontSize = 16.sp)
        }

        // The weighted spacer takes all leftover height, so the actions sit at the bottom of the
        // full-height column while the blocks above keep their fixed sizes.
        Spacer(Modifier.weight(1f))

        // Bottom actions
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = QuanemexDimens.spacingXL, end = QuanemexDimens.spacingXL, bottom = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The marketing choice and the prompted flag are sent before the permission request
            // starts, so both are reported whatever the request later returns.
            Button(
                onClick = {
                    onMarketingOptIn(checked)
                    onPrompted()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // On API 33 (TIRAMISU) and up, notifications need the POST_NOTIFICATIONS
                        // runtime permission, and completion waits for the launcher's result
                        // callback.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Below API 33 there is no runtime notification permission to ask for, so
                        // the step completes at once.
                        onComplete()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(QuanemexDimens.radiusMD),
                colors = ButtonDefaults.buttonColors(
                    containerColor = QuanemexColors.accent,
                    contentColor = Color.White
                ),
                content = ComposableSingletonsOnboardingPostLoginFlowKt.enableNotificationsContent,
            )
            Spacer(Modifier.height(QuanemexDimens.spacingMD))
            Text(
                text = L10n.notifMaybeLater,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable {
                        // The skip path marks the prompt as shown but never calls
                        // onMarketingOptIn, so the checkbox state is not reported on this path.
                        onPrompted()
                        onComplete()
                    },
                color = QuanemexColors.textTertiary,
                fontSize = 16.sp
            )
        }
    }
    }
}

/**
 * A 36dp tile with 8dp corners, filled with the tint at 15 percent alpha and showing the icon
 * centred at 18dp in the full tint.
 */
@Composable
internal fun NotificationPreviewSymbol(
    icon: ImageVector,
    tint: Color
) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(tint.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint
        )
    }
}

/**
 * One preview notification row; the caller's modifier comes first, so offsets, scaling and shadows
 * act on the whole card before its width, clip and background are applied.
 */
@Composable
private fun NotificationPreviewCard(
    title: String,
    body: String,
    time: String,
    modifier: Modifier = Modifier,
    leading: @Composable () -> Unit
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(QuanemexDimens.radiusMD))
            .background(QuanemexColors.surface)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The leading slot is drawn at the top left, since the row aligns to the top, and the card
        // adds a 12dp gap after it.
        leading()
        Spacer(Modifier.width(12.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes weight(1f), so the time label is pushed to the right edge and
                // keeps its own width, while a long title gets only the space that remains.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = QuanemexColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(time, color = QuanemexColors.textTertiary, fontSize = 11.sp)
            }
            // The body is limited to two lines and ends with an ellipsis, so long localized text
            // cannot grow the card.
            Text(
                text = body,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
