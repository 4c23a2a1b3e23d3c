/*
 * Builds a privacy explainer as a vertical stack of cards. PrivacyContent asks
 * OnboardingGuidePresentation.privacySections(compact) for an ordered list of section values and
 * turns each value into one composable: a centered hero, a card of four agent logos, a row led by
 * a drawable logo, or a row led by a tinted vector icon. ModeRow and LogoModeRow differ only in
 * that leading graphic, and both hand layout to ModeRowShell through a slot lambda. The compact
 * flag is passed down to every composable and shrinks spacing, padding and most icon and font
 * sizes, and no state is kept between calls.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.Image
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.onboarding.OnboardingGuidePresentation
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/** Privacy explainer, showing the sections in the order given for the current layout. */
@Composable
fun PrivacyContent(modifier: Modifier = Modifier, compact: Boolean = false) {
    // fillMaxWidth comes before the padding, so the cards span the full width minus a 16dp inset
    // on each side; the gap between cards is 8dp when compact and 12dp otherwise.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
    ) {
        // Which sections appear, and in what order, is decided by privacySections(compact), so the
        // compact list may differ from the regular one. Each branch maps one PrivacySection value
        // to its composable, so a new value needs a branch here before it is drawn.
        OnboardingGuidePresentation.privacySections(compact).forEach { section ->
            when (section) {
                OnboardingGuidePresentation.PrivacySection.RELAY_PROMISE -> Hero(compact)
                OnboardingGuidePresentation.PrivacySection.MAC_AGENTS -> MacAgentsCard(compact)
                // QUANEMEX_AI pairs the logo_belmevo drawable with the privacyQuanemex strings,
                // using the same shell as the icon rows.
                OnboardingGuidePresentation.PrivacySection.QUANEMEX_AI -> LogoModeRow(
                    logo = R.drawable.logo_belmevo,
                    title = L10n.privacyQuanemexTitle,
                    desc = L10n.privacyQuanemexDesc,
                    compact = compact,
                )
                // SELF_HOSTED pairs the logo_openclaw drawable with the privacyDevice strings.
                OnboardingGuidePresentation.PrivacySection.SELF_HOSTED -> LogoModeRow(
                    logo = R.drawable.logo_openclaw,
                    title = L10n.privacyDeviceTitle,
                    desc = L10n.privacyDeviceDesc,
                    compact = compact,
                )
                // MEDIA and LOCAL both tint their icon with the accent color, so they differ only
                // in icon and text.
                OnboardingGuidePresentation.PrivacySection.MEDIA -> ModeRow(
                    icon = LucideIcons.image,
                    iconColor = QuanemexColors.accent,
                    title = L10n.privacyMediaTitle,
                    desc = L10n.privacyMediaDesc,
                    compact = compact,
                )
                OnboardingGuidePresentation.PrivacySection.LOCAL -> ModeRow(
                    icon = LucideIcons.smartphone,
                    iconColor = QuanemexColors.accent,
                    title = L10n.privacyLocalTitle,
                    desc = L10n.privacyLocalDesc,
                    compact = compact,
                )
            }
        }
    }
}

@Composable
private fun Hero(compact: Boolean) {
    // This vertical padding adds to the parent's spacing, giving the hero more room above and
    // below than the cards get.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = if (compact) 8.dp else 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon has a null content description because the title and text below it carry the
        // meaning.
        Icon(
            imageVector = LucideIcons.shield,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 28.dp else 36.dp),
            tint = QuanemexColors.accent,
        )
        Text(
            L10n.privacyControlTitle,
            color = QuanemexColors.textPrimary,
            fontSize = if (compact) 18.sp else 20.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
        // The 12dp side padding applies only in the regular layout, narrowing the centered
        // description; compact mode uses the full width.
        Text(
            L10n.privacyControlDesc,
            color = QuanemexColors.textSecondary,
            fontSize = if (compact) 13.sp else 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = if (compact) 0.dp else 12.dp),
        )
    }
}

@Composable
private fun MacAgentsCard(compact: Boolean) {
    // clip comes before background so the surface color gets the 12dp rounded corners, and padding
    // comes after background so the inset sits inside the colored area; swapping clip and
    // background would paint square corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .padding(if (compact) 10.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The four logos are drawn left to right in this fixed order, each in a 26dp or 32dp
            // square, with Fit keeping each image's aspect ratio inside that square.
            listOf(
                R.drawable.logo_anthropic,
                R.drawable.logo_openai,
                R.drawable.logo_grok,
                R.drawable.logo_cursor,
            ).forEach { logo ->
                Image(
                    painter = painterResource(logo),
                    contentDescription = null,
                    modifier = Modifier.size(if (compact) 26.dp else 32.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // The title and description here use fixed 14sp and 12sp sizes that do not change with
        // compact, unlike the hero and row titles.
        Text(
            L10n.privacyMacAgentsTitle,
            color = QuanemexColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            L10n.privacyMacAgentsDesc,
            color = QuanemexColors.textSecondary,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun ModeRow(icon: ImageVector, iconColor: Color, title: String, desc: String, compact: Boolean) {
    ModeRowShell(title = title, desc = desc, compact = compact) {
        // The leading box is 32dp or 40dp square and filled with the icon color at 10% alpha, so
        // the icon sits on a faint tile of its own hue.
        Box(
            modifier = Modifier
                .size(if (compact) 32.dp else 40.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(iconColor.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            // At 16dp or 18dp the icon leaves a margin inside the tile; for example, 40dp minus
            // 18dp leaves 11dp on each side.
            Icon(icon, contentDescription = null, modifier = Modifier.size(if (compact) 16.dp else 18.dp), tint = iconColor)
        }
    }
}

@Composable
private fun LogoModeRow(logo: Int, title: String, desc: String, compact: Boolean) {
    ModeRowShell(title = title, desc = desc, compact = compact) {
        // The logo is sized before it is clipped, so the 8dp rounded corners apply to the final
        // 32dp or 40dp square.
        Image(
            painter = painterResource(logo),
            contentDescription = null,
            modifier = Modifier
                .size(if (compact) 32.dp else 40.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun ModeRowShell(
    title: String,
    desc: String,
    compact: Boolean,
    icon: @Composable () -> Unit,
) {
    // Same clip, background, padding order as MacAgentsCard, and for the same reason.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .padding(if (compact) 10.dp else 12.dp),
    ) {
        // The Row keeps its default top alignment, so the graphic lines up with the top of the
        // title rather than the middle of the text.
        icon()
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width remains after the graphic and the 12dp
        // spacer, so long descriptions wrap instead of pushing past the card edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = QuanemexColors.textPrimary, fontSize = if (compact) 14.sp else 15.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text(desc, color = QuanemexColors.textSecondary, fontSize = 12.sp)
        }
    }
}
