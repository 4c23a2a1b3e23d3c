package com.belmevo.app.ui.remote

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belmevo.app.R
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import java.util.Locale

// Pieces of the host card: the host name and status text, the done, refresh,
// terminal and connection help buttons, and the platform mark.

@Composable
private fun HostNameText(host: RemoteHost) {
    Text(host.displayName)
}

@Composable
private fun HostStatusBody(
    status: RemoteHostStatus,
    isChinese: Boolean,
    host: RemoteHost
) {
    // The column scrolls so that long setup guidance stays reachable inside a bounded dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            status.discoveryTitle(isChinese, host.computerOnline),
            fontWeight = FontWeight.SemiBold
        )
        // Without availability info, missingPermissions is passed as null rather than an empty
        // list.
        Text(
            status.setupGuidance(
                isChinese,
                host.availability?.missingPermissions,
                host.computerOnline,
                host.platform
            )
        )
    }
}

@Composable
private fun DoneButton(showDialog: MutableState<Boolean>, isChinese: Boolean) {
    // This only closes the dialog. It does not refresh the host.
    TextButton(onClick = { showDialog.value = false }) {
        Text(if (isChinese) "完成" else "Done")
    }
}

@Composable
private fun RefreshButton(model: RemoteHostListViewModel, isChinese: Boolean) {
    TextButton(onClick = { model.refresh() }) {
        Text(if (isChinese) "刷新状态" else "Refresh Status")
    }
}

/**
 * The RowScope receiver means these labels can only be placed inside a Row.
 */
@Composable
private fun RowScope.TerminalLabel(isChinese: Boolean) {
    Text(if (isChinese) "远程终端" else "Terminal")
}

@Composable
private fun RowScope.ConnectionHelpLabel(isChinese: Boolean) {
    Text(if (isChinese) "查看连接指引" else "Connection Help")
}

/**
 * Privacy is released by host id alone.
 */
private fun releaseHostPrivacy(model: RemoteHostListViewModel, host: RemoteHost) {
    model.releasePrivacy(host.id)
}

@Composable
fun RemoteHostPlatformMark(platform: String) {
    // Lowercasing with Locale.ROOT keeps the match on "macos" and "windows" the same on every
    // device locale. Any other value, including an empty string, gets the generic monitor icon.
    // All three marks share the 12dp size and secondary tint.
    when (platform.lowercase(Locale.ROOT)) {
        "macos" -> Image(
            painter = painterResource(R.drawable.ic_apple_logo),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            colorFilter = ColorFilter.tint(QuanemexColors.TextSecondary)
        )
        "windows" -> Image(
            painter = painterResource(R.drawable.ic_windows_logo),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            colorFilter = ColorFilter.tint(QuanemexColors.TextSecondary)
        )
        else -> Icon(
            LucideIcons.Monitor,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = QuanemexColors.TextSecondary
        )
    }
}
