/*
 * Holds composable slots for the post-login flow: the content of the enable-notifications button
 * and three symbols for a notification preview. The button content lays out an icon, an 8 dp gap
 * and a semibold label in the caller's RowScope. Two symbols pass an icon and a fixed color to
 * NotificationPreviewSymbol, and the third draws the app logo from a drawable resource.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

object ComposableSingletonsOnboardingPostLoginFlowKt {
  /**
   * The icon's null contentDescription leaves the L10n.notifEnable text as the only thing
   * accessibility services read in this content.
   */
  internal val enableNotificationsContent: @Composable RowScope.() -> Unit = {
    Icon(LucideIcons.BellRing, contentDescription = null, modifier = Modifier.size(17.dp))
    Spacer(Modifier.width(8.dp))
    Text(L10n.notifEnable, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
  }

  /**
   * The colors are hard-coded ARGB values rather than QuanemexColors entries, so theme changes do
   * not reach them.
   */
  internal val lightbulbSymbol: @Composable () -> Unit = {
    NotificationPreviewSymbol(LucideIcons.Lightbulb, Color(0xFFFFCC00))
  }

  internal val calendarSymbol: @Composable () -> Unit = {
    NotificationPreviewSymbol(LucideIcons.Calendar, Color(0xFF007AFF))
  }

  /**
   * Crop scales the logo to fill the 36 dp square and cuts off any overflow. Because clip comes
   * after size, the 8 dp rounded corners are cut from that square.
   */
  internal val appLogoSymbol: @Composable () -> Unit = {
    Image(
      painterResource(R.drawable.logo_belmevo),
      contentDescription = null,
      modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)),
      contentScale = ContentScale.Crop,
    )
  }
}
