/*
 * Renders a centered panel that recommends the desktop install: an illustration, a localized title
 * and body, and a tappable row that copies a fixed download link to the clipboard. Tapping the row
 * sets a remembered copied flag. That flag swaps the trailing icon to a check, changes the row's
 * accessibility state text, and keys a LaunchedEffect that clears it again. The illustration is
 * drawn from boxes, borders and the app logo, and its semantics are cleared so screen readers skip
 * it.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import kotlinx.coroutines.delay

@Composable
fun MacBridgeInstallRecommendation() {
    // Read once from the composition local and captured by the row's click lambda below.
    val clipboardManager = LocalClipboardManager.current
    // This uses plain remember, not rememberSaveable, so the flag survives recomposition but not a
    // configuration change.
    var copied by remember { mutableStateOf(false) }
    // Reset the "copied" indicator after a short delay.
    LaunchedEffect(copied) {
        // The effect restarts only when the key changes. A second tap while the flag is already
        // true leaves the key unchanged, so the running timer is not extended: taps at 0 s and 1.5
        // s still revert the icon at 2 s. When the flag is reset to false, the effect relaunches
        // but this branch is skipped.
        if (copied) {
            delay(2_000)
            copied = false
        }
    }

    // The four children (illustration, title, body, link row) are separated by a fixed 16 dp gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MacRecommendationIllustration()

        Text(
            text = L10n.bridgeInstallMacTitle,
            color = QuanemexColors.textPrimary,
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )

        Text(
            text = L10n.bridgeInstallMacBody,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 21.sp,
            textAlign = TextAlign.Center,
        )

        // Modifier order matters here. Clip comes before background so the fill follows the
        // rounded corners. Clickable comes before padding so the padded area is also tappable.
        // heightIn keeps the row at least 48 dp tall for touch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(13.dp))
                .background(QuanemexColors.divider.copy(alpha = 0.5f))
                .border(1.dp, QuanemexColors.divider, RoundedCornerShape(13.dp))
                .clickable(role = Role.Button) {
                    // The same link literal is used three times in this row, and all three must
                    // stay identical.
                    clipboardManager.setText(AnnotatedString("https://downloads.example/download/mac"))
                    copied = true
                }
                .semantics {
                    contentDescription = L10n.guideMacInstallCopyLink
                    // Normally the row announces the link itself. While the flag is true it
                    // announces the localized copied confirmation instead, so a screen reader
                    // reports the change.
                    stateDescription =
                        if (copied) L10n.guideMacInstallLinkCopied else "https://downloads.example/download/mac"
                }
                .heightIn(min = 48.dp)
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the link text all the width left after the icon and the 10 dp gap,
            // which keeps the icon pinned to the end.
            Text(
                text = "https://downloads.example/download/mac",
                modifier = Modifier.weight(1f),
                color = QuanemexColors.textPrimary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
            // The description is null because the row's own semantics already describe the action.
            Icon(
                imageVector = if (copied) LucideIcons.check else LucideIcons.copy,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = QuanemexColors.textPrimary,
            )
        }
    }
}

@Composable
fun MacRecommendationIllustration() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(116.dp)
            // Decorative only; hidden from accessibility services.
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // This draws the screen outline: a 174 by 94 dp bordered rectangle with the logo and
            // label centered and 8 dp apart.
            Row(
                modifier = Modifier
                    .size(width = 174.dp, height = 94.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFAFAFA))
                    .border(3.dp, Color(0xFF666666), RoundedCornerShape(8.dp)),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.belmevo_logo),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
                Text(
                    text = "Brightdesk",
                    color = QuanemexColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The base bar is 24 dp wider than the screen, so it overhangs 12 dp on each side
            // under the column's centering.
            Box(
                modifier = Modifier
                    .size(width = 198.dp, height = 5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0xFFABABAB))
            )
        }

        // The Box centers this second outline, then offset shifts it 98 dp right and 16 dp down
        // without affecting layout. The screen's half-width is 87 dp, so this 42 dp-wide outline
        // spans roughly 77 to 119 dp from center and overlaps the screen's right edge. It is drawn
        // after the column, so it sits on top, tilted 6 degrees about its own center.
        Box(
            modifier = Modifier
                .offset(x = 98.dp, y = 16.dp)
                .rotate(6f)
                .size(width = 42.dp, height = 76.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFFAFAFA))
                .border(3.dp, Color(0xFF666666), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The logo here is a smaller copy of the one on the screen outline, centered by the
            // Box's contentAlignment.
            Image(
                painter = painterResource(R.drawable.belmevo_logo),
                contentDescription = null,
                modifier = Modifier.size(23.dp),
            )
        }
    }
}
