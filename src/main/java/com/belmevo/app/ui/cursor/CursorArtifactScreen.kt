/*
 * Renders one artifact as a card with a header row (icon, title, optional actions) above either a
 * decoded image or a fallback label. The image bytes come from the imageBytes extension, which
 * strips an optional data-URI prefix and Base64-decodes the rest. It returns null for missing,
 * oversized, blank or undecodable content. The card decodes off the main thread and shows
 * ArtifactLabel both while bytes are null and when the image loader fails.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.SubcomposeAsyncImage

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CursorArtifactCard(
    artifact: CursorArtifact,
    onOpenFile: (() -> Unit)?,
    onAnnotate: (ByteArray) -> Unit,
) {
    // produceState starts at null and restarts when content or kind changes, so the card first
    // shows the label and swaps in the image once decoding on Dispatchers.Default finishes.
    val imageBytes by produceState<ByteArray?>(null, artifact.content, artifact.kind) {
        value = withContext(Dispatchers.Default) { artifact.imageBytes() }
    }
    // A missing title falls back to a localized default, which also serves as the image's content
    // description.
    val label = artifact.title ?: if (L10n.isZh) "生成的图片" else "Generated image"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(QuanemexColors.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(LucideIcons.Layers, null, Modifier.size(20.dp), tint = QuanemexColors.accent)
            Text(
                label,
                color = QuanemexColors.textPrimary,
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            onOpenFile?.let { open ->
                TextButton(onClick = open, contentPadding = PaddingValues(horizontal = 4.dp)) {}
            }
            // The annotate action appears only once decoding succeeds, and it receives the same
            // array the image displays.
            imageBytes?.let { bytes ->
                TextButton(onClick = { onAnnotate(bytes) }, contentPadding = PaddingValues(horizontal = 4.dp)) {
                }
            }
        }

        // Null here covers both decoding still in progress and content that could not be decoded.
        if (imageBytes != null) {
            // Bytes that are valid Base64 but not a readable image reach the error slot, which
            // shows the same label as the null branch.
            SubcomposeAsyncImage(
                model = imageBytes,
                contentDescription = label,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Fit,
                error = { ArtifactLabel(artifact) },
            )
        } else {
            ArtifactLabel(artifact)
        }
    }
}

@Composable
private fun ArtifactLabel(artifact: CursorArtifact) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LucideIcons.FileText, null, Modifier.size(18.dp), tint = QuanemexColors.textSecondary)
        // A kind of exactly "artifact" counts as generic and is replaced by a localized default;
        // any other kind is shown as is.
        Text(
            artifact.kind.takeIf { it != "artifact" } ?: if (L10n.isZh) "生成内容" else "Generated artifact",
            color = QuanemexColors.textSecondary,
        )
    }
}

fun CursorArtifact.imageBytes(): ByteArray? {
    val raw = content ?: return null
    // 防 OOM：Base64 字符串超过 ~24MB（解码后约 18MB）直接放弃
    if (raw.length > 24 * 1024 * 1024) return null
    // Passing raw as the default keeps input without the delimiter intact, so
    // "data:image/png;base64,AAAA" becomes "AAAA" while a bare "AAAA" passes through unchanged.
    val base64 = raw
        .substringAfter("base64,", raw)
        .trim()
        .takeIf { it.isNotBlank() }
        ?: return null
    // The basic decoder throws on characters outside the Base64 alphabet, including embedded line
    // breaks, and runCatching turns that into null.
    return runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
}
