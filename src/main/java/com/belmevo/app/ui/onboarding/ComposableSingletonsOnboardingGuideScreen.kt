/*
 * Draws the remote guide page as a centered, vertically scrolling column: a title, a body,
 * RemoteShowcase, then one RemoteFeature row per entry in
 * OnboardingGuidePresentation.REMOTE_FEATURES. It runs in BoxWithConstraintsScope so it can read
 * maxHeight and switch font sizes and gaps to a compact set below 600 dp. Scrolling keeps the
 * lower rows reachable when even the compact layout is taller than the screen, and the 8 dp bottom
 * padding sits inside the scrolled content.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

object ComposableSingletonsOnboardingGuideScreenKt {
  internal val remoteGuidePage: @Composable BoxWithConstraintsScope.() -> Unit = {
    // Short screens get tighter spacing and smaller text.
    val compact = maxHeight < 600.dp
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(bottom = 8.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // maxLines 2 caps the title, so a longer translation is cut off instead of pushing the rest
      // of the page down.
      Text(
        L10n.guideRemoteTitle,
        modifier = Modifier.padding(horizontal = 16.dp),
        color = QuanemexColors.TextPrimary,
        fontSize = if (compact) 20.sp else 22.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        maxLines = 2,
      )
      // On a 550 dp tall screen compact is true, so this gap is 6 dp and the gaps around the
      // showcase are 10 dp; at 600 dp or more they are 8 and 14.
      Spacer(Modifier.height(if (compact) 6.dp else 8.dp))
      // The body is capped at four lines, at 13 sp when compact and 14 sp otherwise.
      Text(
        L10n.guideRemoteBody,
        modifier = Modifier.padding(horizontal = 16.dp),
        color = QuanemexColors.TextSecondary,
        fontSize = if (compact) 13.sp else 14.sp,
        textAlign = TextAlign.Center,
        maxLines = 4,
      )
      Spacer(Modifier.height(if (compact) 10.dp else 14.dp))
      RemoteShowcase(compact)
      Spacer(Modifier.height(if (compact) 10.dp else 14.dp))
      // The order of REMOTE_FEATURES sets the order of the rows on screen.
      for (feature in OnboardingGuidePresentation.REMOTE_FEATURES) {
        // The when is used as a value and has no else branch, so adding a RemoteFeature value will
        // not compile until a branch for it is added here.
        val (title, desc, icon) = when (feature) {
          OnboardingGuidePresentation.RemoteFeature.WATCH ->
            Triple(L10n.guideRemoteWatch, L10n.guideRemoteWatchDesc, LucideIcons.Monitor)
          OnboardingGuidePresentation.RemoteFeature.INPUT ->
            Triple(L10n.guideRemoteInput, L10n.guideRemoteInputDesc, LucideIcons.MousePointerClick)
          OnboardingGuidePresentation.RemoteFeature.JUMP_TO_AGENT ->
            Triple(L10n.guideRemoteJump, L10n.guideRemoteJumpDesc, LucideIcons.AutoMirrored.ExternalLink)
        }
        // Each row gets the same compact flag the page computed from maxHeight.
        RemoteFeature(title, desc, icon, compact)
      }
    }
  }
}
