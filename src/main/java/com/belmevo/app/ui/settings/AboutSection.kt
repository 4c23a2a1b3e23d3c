/*
 * Renders the About settings page: an identity card with logo, name and version, a short
 * description, three cards of external links, and a footer, all inside SubPageScaffold with the
 * caller's back action. AboutSection reads the platform URI handler once and passes it to each
 * LegalLinkRow, so every link opens through the same handler. Visible labels come from L10n and
 * colors from QuanemexColors. Tapping the version line counts taps in local state and turns on a
 * developer-mode flag, with a toast, on the fifth tap.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun AboutSection(onBack: () -> Unit) {
    // Read once per composition and shared by every link row below, so the rows do not each look
    // up the composition local.
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // Held with remember rather than rememberSaveable or storage, so the count and the flag below
    // return to their initial values whenever AboutSection leaves composition.
    var versionTapCount by remember { mutableIntStateOf(0) }
    var developerModeEnabled by remember { mutableStateOf(false) }
    val lang by L10n.languageFlow.collectAsState()

    // Everything in this lambda is content of SubPageScaffold, which gets the localized title and
    // passes the back callback through unchanged.
    SubPageScaffold(title = L10n.about, onBack = onBack) {
        // 应用信息卡片
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.belmevo_logo),
                    contentDescription = "Sample App",
                    modifier = Modifier.size(72.dp)
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Sample App",
                    color = QuanemexColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                // The version text is a fixed literal joined to the localized label; its clickable
                // modifier makes only this line respond to the unlock taps.
                Text(
                    "${L10n.version} 3.1.10 (85)",
                    color = QuanemexColors.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable {
                        // Once the flag is set, further taps are ignored, so the toast shows at
                        // most once per composition lifetime.
                        if (!developerModeEnabled) {
                            // Worked case: taps one to four only raise the count to 4; the fifth
                            // makes it 5, meets the >= 5 test, sets the flag and shows the toast;
                            // a sixth tap fails the guard above and changes nothing.
                            versionTapCount++
                            if (versionTapCount >= 5) {
                                developerModeEnabled = true
                                // Uses the Context captured at composition time, since a toast
                                // needs a Context and the click lambda runs outside composition.
                                android.widget.Toast.makeText(context, L10n.developerModeEnabled, android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // 简介
        Text(
            L10n.aboutDescription,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        )
        // Each of the three link sections below has the same shape: an uppercased localized header
        // with letter spacing, then a card of LegalLinkRow entries. Kotlin's uppercase() does not
        // depend on the device locale.
        Spacer(Modifier.height(20.dp))

        // 链接
        Text(
            L10n.aboutLinks.uppercase(),
            color = QuanemexColors.textTertiary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.8.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight)
        ) {
            Column {
                LegalLinkRow(L10n.aboutWebsite, "https://app.example", uriHandler)
                // The divider's 16.dp start inset matches the horizontal padding inside
                // LegalLinkRow, so the line starts under the row text, not at the card edge.
                HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = QuanemexColors.divider)
                LegalLinkRow(L10n.aboutGithub, "https://github.com/example-org/example-app", uriHandler)
                HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = QuanemexColors.divider)
                LegalLinkRow(L10n.aboutDiscord, "https://discord.gg/example-app", uriHandler)
                HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = QuanemexColors.divider)
                LegalLinkRow(L10n.aboutRateApp, "https://play.google.com/store/apps/details?id=com.belmevo.app", uriHandler)
            }
        }
        Spacer(Modifier.height(20.dp))

        // 法律
        Text(
            L10n.aboutLegal.uppercase(),
            color = QuanemexColors.textTertiary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.8.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight)
        ) {
            Column {
                LegalLinkRow(L10n.privacyPolicy, "https://app.example/privacy", uriHandler)
                HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = QuanemexColors.divider)
                LegalLinkRow(L10n.termsOfService, "https://app.example/terms", uriHandler)
                HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = QuanemexColors.divider)
                LegalLinkRow(L10n.openSourceLicenses, "https://app.example/licenses", uriHandler)
            }
        }
        Spacer(Modifier.height(20.dp))

        // 支持
        Text(
            L10n.aboutSupport.uppercase(),
            color = QuanemexColors.textTertiary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.8.sp,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = QuanemexColors.surfaceLight)
        ) {
            Column {
                // A mailto URI goes through the same openUri call as the web links, so choosing
                // the app that handles it is left to the platform.
                LegalLinkRow(L10n.aboutContactUs, "mailto:hello@app.example", uriHandler)
                HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = QuanemexColors.divider)
                LegalLinkRow(L10n.aboutReportIssue, "https://github.com/example-org/example-app/issues", uriHandler)
            }
        }
        // A larger gap than between sections sets the footer apart from the last card.
        Spacer(Modifier.height(32.dp))

        // 底部
        Text(
            L10n.aboutOpenSourceDesc,
            color = QuanemexColors.textTertiary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(4.dp))
        Text(
            L10n.copyright,
            color = QuanemexColors.textTertiary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Draws one tappable row that opens url through the given handler, with the title on the left and
 * a small trailing icon.
 */
@Composable
private fun LegalLinkRow(title: String, url: String, uriHandler: UriHandler) {
    // clickable comes before padding in the modifier chain, so the padded area is part of the
    // touch target and ripple. Swapping the two would shrink the tappable area to the text bounds.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable { uriHandler.openUri(url) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the title take all width the icon does not use, which pushes the icon
        // to the trailing edge even for short titles.
        Text(
            title,
            color = QuanemexColors.textPrimary,
            fontSize = 15.sp,
            modifier = Modifier.weight(1f)
        )
        // The null contentDescription marks the icon as decorative, so accessibility services read
        // only the title text for the row.
        Icon(
            imageVector = LucideIcons.appWindow,
            contentDescription = null,
            tint = QuanemexColors.textTertiary,
            modifier = Modifier.size(16.dp)
        )
    }
}
