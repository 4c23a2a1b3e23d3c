package com.belmevo.app.ui.codex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCDirChild
import com.belmevo.app.data.model.CCFilePreview
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.io.File

@Composable
internal fun DirectoryItem(
    child: CCDirChild,
    interactive: Boolean,
    onOpenChild: (CCDirChild) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = interactive && !child.unsafe, onClick = { onOpenChild(child) })
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (child.kind == "directory") "\uD83D\uDCC1" else "\uD83D\uDCC4",
            fontSize = 14.sp,
            modifier = Modifier.padding(end = 10.dp)
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                child.name,
                color = QuanemexColors.textPrimary,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                child.path,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        if (interactive && !child.unsafe) {
            Text("\u203A", color = QuanemexColors.textTertiary, fontSize = 18.sp)
        }
    }
    HorizontalDivider(color = QuanemexColors.divider)
}

/**
 * Never throws: a missing or oversized file, bad UTF-8 or a failure in boundedPreviewText all
 * return the input with error set to the localized message.
 */
internal fun loadPreviewText(renderer: String, preview: CCFilePreview): CCFilePreview =
    runCatching {
        // HTML without a local path takes the bounded route like other renderers.
        if (renderer == "html" && preview.localPath != null) {
            val file = File(preview.localPath)
            // HTML is read whole, so its size is capped at 8 MiB
            require(file.length() <= 8_388_608L)
            // Malformed UTF-8 throws here, so it ends in the error preview rather than showing
            // replacement characters.
            preview.copy(text = file.readBytes().decodeToString(throwOnInvalidSequence = true))
        } else {
            boundedPreviewText(preview)
        }
    }.getOrElse {
        preview.copy(error = L10n.codexFilePreviewError)
    }
