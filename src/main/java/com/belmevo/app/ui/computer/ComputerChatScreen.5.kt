package com.belmevo.app.ui.computer

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
private fun ComputerJumpButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .shadow(elevation = 6.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(Color(0xFFFAFAFA))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // This chevron is the button's only content, so its description is what accessibility
        // services announce for the whole control.
        Icon(
            imageVector = LucideIcons.chevronDown,
            contentDescription = L10n.chatScrollToBottom,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF6B6B6B),
        )
    }
}

/**
 * Prompts the user to install the desktop app and opens its download page.
 */
@Composable
private fun ComputerInstallAd(
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The caller's modifier is applied first and the 28dp horizontal inset after it, so the
    // caller's size and placement enclose the padded content.
    Column(
        modifier = modifier.padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = LucideIcons.laptop,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = QuanemexColors.textTertiary,
        )
        Spacer(Modifier.height(16.dp))
        ReadingText(
            text = L10n.computerInstallTitle,
            color = QuanemexColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        ReadingText(
            text = L10n.computerInstallBody,
            color = QuanemexColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        FeatureRow(L10n.computerFeatureRemote)
        Spacer(Modifier.height(10.dp))
        FeatureRow(L10n.computerFeatureAgents)
        Spacer(Modifier.height(10.dp))
        FeatureRow(L10n.computerFeatureLocal)
        Spacer(Modifier.height(24.dp))

        Button(
            // Opens the download page in a browser.
            onClick = remember(context) {
                {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://app-download.example/download"))
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = QuanemexColors.brand,
            ),
        ) {
            ReadingText(
                text = L10n.comingSoon,
                fontWeight = FontWeight.SemiBold,
            )
        }

    }
}
