/*
 * Holds content lambdas for a host list screen: a back chevron, a retry label, a fallback for
 * failed host images and the content of a connect button. The image fallback matches the shape of
 * Coil's SubcomposeAsyncImage error slot, so it receives the error state but does not read it.
 * Colors come from the app theme and text from L10n.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal object ComposableSingletonsRemoteHostListScreen {
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      tint = QuanemexColors.accent,
      imageVector = LucideIcons.AutoMirrored.chevronLeft,
      contentDescription = L10n.back,
    )
  }

  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(text = L10n.retry)
  }

  /**
   * Fills the image area and centers a 22 dp (18 + 4) monitor icon as a placeholder, and the null
   * contentDescription keeps screen readers from announcing it.
   */
  internal val imageErrorContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        tint = QuanemexColors.textTertiary,
        modifier = Modifier.size(18.dp + 4.dp),
        imageVector = LucideIcons.monitor,
        contentDescription = null,
      )
    }
  }

  /**
   * Places a 16 dp (14 + 2) icon, an 8 dp gap and a semibold 15 sp label side by side in the
   * button's row.
   */
  internal val connectMacContent: @Composable RowScope.() -> Unit = {
    Icon(
      modifier = Modifier.size(14.dp + 2.dp),
      imageVector = LucideIcons.monitorSmartphone,
      contentDescription = null,
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      text = L10n.remoteConnectMac,
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
