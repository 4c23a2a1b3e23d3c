/*
 * Shows the intro pager that runs before sign-in and reports how it ended through one callback.
 * OnboardingGuideScreen owns the pager state, the kept agent pick and a coroutine scope. Each page
 * is a private composable, and the button row under the pager changes with the current page. Page
 * order comes from OnboardingGuidePolicy, and the pick page sits directly before MAC_GUIDE_PAGE.
 * The pick page has no Continue button and cannot be swiped, so the user leaves it either by
 * picking an agent or by skipping. MacGuidePage builds its feature rows from RemoteFeature, the
 * same row composable defined here.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch

/**
 * The five-page intro before sign-in: welcome and language, remote control, privacy, the agent
 * pick, and the Mac app for the agents that run on a computer. [onFinished] gets the picked agent,
 * or null when the user skips the pick.
 */
@Composable
fun OnboardingGuideScreen(onFinished: (OnboardingGuideAgent?) -> Unit) {
    // Keeps the language flow collected while the intro is on screen. Every label below is read
    // from L10n, and the welcome page's language chips change it through setLanguage.
    L10n.languageFlow.collectAsState()
    // The page count comes from the policy. The when below maps pages 0 to 2 and pickPage
    // explicitly and sends every other index to MacGuidePage.
    val pager = rememberPagerState { OnboardingGuidePolicy.PAGE_COUNT }
    val scope = rememberCoroutineScope()
    // Holds the picked agent only when the Mac page follows it. The Mac page's button passes it to
    // onFinished. It is remembered across recompositions but not if the screen leaves composition.
    var picked by remember { mutableStateOf<OnboardingGuideAgent?>(null) }
    // The pick page's index is derived from the Mac page's index. For example, a MAC_GUIDE_PAGE of
    // 4 puts the pick on page 3.
    val pickPage = OnboardingGuidePolicy.MAC_GUIDE_PAGE - 1

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QuanemexColors.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The pager takes the remaining height with weight 1, so the button row below stays at the
        // bottom. Swiping is off on every page from pickPage onward, including the Mac page, so
        // the user also can't swipe back from the Mac page to the pick.
        HorizontalPager(
            state = pager,
            modifier = Modifier.weight(1f),
            // The pick decides whether the Mac page follows, so it can't be swiped past.
            userScrollEnabled = pager.currentPage < pickPage,
        ) { page ->
            Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
                when (page) {
                    0 -> WelcomePage()
                    // Page 1 sits in a BoxWithConstraints so that its content can read the width
                    // and height it is given.
                    1 -> BoxWithConstraints(
                        Modifier.fillMaxSize(),
                        content = ComposableSingletonsOnboardingGuideScreenKt.remoteGuidePage,
                    )
                    2 -> PrivacyPage()
                    // An agent with a Mac guide is kept and the pager moves on. Any other agent
                    // ends the intro at once with that agent.
                    pickPage -> PickPage(onPick = { agent ->
                        if (OnboardingGuidePolicy.showsMacGuide(agent)) {
                            picked = agent
                            // The pager scroll runs in a coroutine launched from the screen's
                            // scope. picked is assigned first, so it is already set when the Mac
                            // page's button reads it.
                            scope.launch { scrollToAgentPage(pager) }
                        } else {
                            onFinished(agent)
                        }
                    })
                    else -> MacGuidePage()
                }
            }
        }
        val buttonModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .height(OnboardingGuidePresentation.CONTINUE_BUTTON_HEIGHT.dp)
        // On the pick page the button skips and finishes with null. On the Mac page it finishes
        // with the kept pick. Every other page gets a Continue button that advances the pager.
        when (pager.currentPage) {
            pickPage -> TextButton(onClick = { onFinished(null) }, modifier = buttonModifier) {
                Text(L10n.onbSkipForNow, color = QuanemexColors.textSecondary)
            }
            OnboardingGuidePolicy.MAC_GUIDE_PAGE -> Button(onClick = { onFinished(picked) }, modifier = buttonModifier) {
                Text(L10n.guideMacInstalled)
            }
            else -> Button(onClick = { scope.launch { scrollToNextPage(pager) } }, modifier = buttonModifier) {
                // Page 0 reads "Get started"; every later page that reaches this branch reads
                // "Continue".
                Text(if (pager.currentPage == 0) L10n.guideGetStarted else L10n.guideContinue)
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun WelcomePage() {
    // The page scrolls vertically, so the centered block stays reachable on short screens or with
    // large fonts.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Image(painterResource(R.drawable.belmevo_logo), contentDescription = null, modifier = Modifier.size(72.dp))
        Text(L10n.guideWelcomeHello, color = QuanemexColors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        Text(L10n.guideWelcomeTitle, color = QuanemexColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        Text(L10n.guideWelcomeBody, color = QuanemexColors.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        Text(L10n.guideTagline, color = QuanemexColors.accent, fontSize = 13.sp)
        // Separates the hero copy from the language chooser by a presentation constant rather than
        // the 12 dp column spacing.
        Spacer(Modifier.height(OnboardingGuidePresentation.HERO_COPY_BOTTOM_INSET.dp))
        Text(L10n.guideChooseLanguage, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each code is passed to L10n.setLanguage when tapped, and each label is written in
            // its own language.
            listOf("en" to "English", "zh" to "中文").forEach { (code, label) ->
                val selected = L10n.isZh() == (code == "zh")
                // Modifier order matters here. Clipping before the background rounds the fill, and
                // padding after clickable puts the padding inside the touch area.
                Text(
                    label,
                    color = if (selected) QuanemexColors.accent else QuanemexColors.textSecondary,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(QuanemexColors.surface)
                        .clickable { L10n.setLanguage(code) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/** The drawer entry of remote control, with the hand that points at it. */
@Composable
internal fun RemoteShowcase(compact: Boolean) {
    // compact shrinks the drawer image from 160 dp to 120 dp tall. The image and the hand are each
    // behind a presentation flag, and the caption always shows.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (OnboardingGuidePresentation.REMOTE_SHOWCASE_SHOWS_DRAWER_ENTRY) {
            Image(
                painterResource(R.drawable.onboarding_remote_drawer),
                contentDescription = null,
                modifier = Modifier.height(if (compact) 120.dp else 160.dp).clip(RoundedCornerShape(12.dp)),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (OnboardingGuidePresentation.REMOTE_SHOWCASE_SHOWS_POINTING_HAND) {
                Icon(LucideIcons.Hand, contentDescription = null, tint = QuanemexColors.accent, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(L10n.guideRemoteDrawerCaption, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        }
    }
}

/** One remote-control capability: icon, title and a line of detail. */
@Composable
internal fun RemoteFeature(title: String, desc: String, icon: ImageVector, compact: Boolean) {
    // compact tightens the vertical padding (4 dp instead of 6), the icon (18 dp instead of 20)
    // and both text sizes by 1 sp.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (compact) 4.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is tinted with the accent color only while the frame flag is on; otherwise it
        // uses the secondary text color.
        Icon(
            icon,
            contentDescription = null,
            tint = if (OnboardingGuidePresentation.REMOTE_FEATURE_ICONS_USE_ACCENT_FRAME) QuanemexColors.accent else QuanemexColors.textSecondary,
            modifier = Modifier.size(if (compact) 18.dp else 20.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = QuanemexColors.textPrimary, fontSize = if (compact) 13.sp else 14.sp, fontWeight = FontWeight.Medium)
            Text(desc, color = QuanemexColors.textSecondary, fontSize = if (compact) 11.sp else 12.sp)
        }
    }
}

@Composable
private fun PrivacyPage() {
    // The page is a scrollable column centered vertically with 16 dp gaps, so short content sits
    // mid-page.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Icon(LucideIcons.LockKeyhole, contentDescription = null, tint = QuanemexColors.accent, modifier = Modifier.size(36.dp))
        Text(L10n.guidePrivacyTitle, color = QuanemexColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        Text(L10n.guidePrivacyBody, color = QuanemexColors.textSecondary, fontSize = 14.sp)
    }
}

@Composable
private fun PickPage(onPick: (OnboardingGuideAgent) -> Unit) {
    // The page scrolls because the list of agent rows can be taller than the screen.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(L10n.guidePickTitle, color = QuanemexColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        Text(L10n.guidePickSubtitle, color = QuanemexColors.textSecondary, fontSize = 14.sp)
        // Builds one clickable row per PICK_ROWS entry, in list order, and each tap reports its
        // agent through onPick.
        for (row in OnboardingGuidePresentation.PICK_ROWS) {
            // valueOf maps the row to an agent by enum name. Every PickRow therefore needs an
            // OnboardingGuideAgent constant with the same name, or valueOf throws
            // IllegalArgumentException while the page composes.
            val agent = OnboardingGuideAgent.valueOf(row.name)
            // Each row gets a title, an optional detail line and a logo. Grok and Cursor have no
            // detail, so their detail Text is skipped further down.
            val (title, desc, logo) = when (row) {
                OnboardingGuidePresentation.PickRow.QUANEMEX_AI -> Triple(L10n.modeQuanemexAI, L10n.guidePickQuanemexDesc, R.drawable.logo_belmevo)
                OnboardingGuidePresentation.PickRow.CLAUDE_CODE -> Triple("Claude Code", L10n.guideModeClaudeCode, R.drawable.agent_claude_mark)
                OnboardingGuidePresentation.PickRow.CODEX -> Triple("Codex", L10n.guideModeCodex, R.drawable.agent_codex_mark)
                OnboardingGuidePresentation.PickRow.GROK -> Triple("Grok Build", null, R.drawable.agent_grok_mark)
                OnboardingGuidePresentation.PickRow.CURSOR -> Triple("Cursor", null, R.drawable.agent_cursor_mark)
                OnboardingGuidePresentation.PickRow.OPEN_CLAW -> Triple(L10n.modeMyOpenClaw, L10n.guideModeOpenClaw, R.drawable.logo_openclaw)
                OnboardingGuidePresentation.PickRow.HERMES -> Triple(L10n.modeMyHermes, L10n.guideModeHermesLocal, R.drawable.logo_hermes)
            }
            // Only the Quanemex row can be highlighted, and only while the flag is on.
            // Highlighting adds the kicker line and the soft accent background.
            val highlighted = OnboardingGuidePresentation.PICK_HIGHLIGHTS_QUANEMEX_AS_ALL_AGENTS &&
                row == OnboardingGuidePresentation.PickRow.QUANEMEX_AI
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (highlighted) QuanemexColors.accentSoft else QuanemexColors.surface)
                    .clickable { onPick(agent) }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painterResource(logo), contentDescription = null, modifier = Modifier.size(28.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    if (highlighted) Text(L10n.guidePickQuanemexKicker, color = QuanemexColors.accent, fontSize = 10.sp)
                    Text(title, color = QuanemexColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    desc?.let { Text(it, color = QuanemexColors.textSecondary, fontSize = 12.sp) }
                }
                Icon(LucideIcons.AutoMirrored.ChevronRight, contentDescription = null, tint = QuanemexColors.textTertiary)
            }
        }
    }
}

@Composable
private fun MacGuidePage() {
    val clipboard = LocalClipboardManager.current
    // Switches the copy button's label after the first copy. It never switches back while the page
    // stays composed.
    var copied by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(L10n.guideMacRecommendTitle, color = QuanemexColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        RemoteFeature(L10n.guideMacBridgeTitle, L10n.guideMacBridgeBody, LucideIcons.Zap, compact = false)
        RemoteFeature(L10n.guideMacAgentTitle, L10n.guideMacAgentBody, LucideIcons.Sparkles, compact = false)
        RemoteFeature(L10n.guideMacDevicesTitle, L10n.guideMacDevicesBody, LucideIcons.Monitor, compact = false)
        // The URL is shown as plain text; the button below is what puts it on the clipboard.
        Text(OnboardingGuidePresentation.MAC_DOWNLOAD_URL, color = QuanemexColors.accent, fontSize = 13.sp)
        Text(L10n.guideMacInstallRequirements, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        TextButton(onClick = {
            clipboard.setText(AnnotatedString(OnboardingGuidePresentation.MAC_DOWNLOAD_URL))
            copied = true
        }) {
            Text(if (copied) L10n.guideMacInstallLinkCopied else L10n.guideMacInstallCopyLink)
        }
    }
}
