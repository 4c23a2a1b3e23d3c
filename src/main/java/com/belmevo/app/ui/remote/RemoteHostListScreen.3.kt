package com.belmevo.app.ui.remote

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Row for the local phone: icon, model name, "this phone" label, status text
// and a dot that shows whether a status has been received.
@Composable
private fun ThisPhoneRow(statusReceivedAt: Long?) {
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .background(QuanemexColors.surfaceLight).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(LucideIcons.smartphone, null, Modifier.size(34.dp), tint = QuanemexColors.accent)
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes the leftover width, keeping the dot at the row's end even with a long
        // model name.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Build.MODEL, color = QuanemexColors.textPrimary, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(7.dp))
                // RoundedCornerShape(50) means 50 percent corners, so the badge stays pill-shaped
                // whatever the label length.
                Text(L10n.remoteThisPhone,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(QuanemexColors.accentSoft).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = QuanemexColors.accent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
            // RemoteHostPresenceCopy gets the same timestamp as the dot, plus the L10n.isZh()
            // flag, so the text and dot change together when a status arrives.
            Text(
                RemoteHostPresenceCopy.thisPhoneStatus(statusReceivedAt, L10n.isZh()),
                color = QuanemexColors.textSecondary, fontSize = 12.sp,
            )
        }
        // The dot is the success color only once a status timestamp exists; null means none
        // received yet, so it stays tertiary.
        Box(Modifier.size(8.dp).clip(CircleShape)
            .background(if (statusReceivedAt != null) QuanemexColors.success else QuanemexColors.textTertiary))
    }
}
