/*
 * Renders the pending chat attachments as a horizontally scrolling row of chips, each with a
 * thumbnail or generic file icon, the filename, a short type label and a remove button.
 * AttachmentStrip lays out the row and gives each chip a callback already bound to that
 * attachment's id, so the caller's onRemove learns which chip was tapped. AttachmentChip reads
 * isImage, bytes, uploading, failed, filename and mediaType from each PendingAttachment. FileIcon
 * is the shared fallback for non-image attachments and for image bytes that fail to decode. The
 * only state kept here is the remembered bitmap for each chip.
 */
package com.belmevo.app.ui.chat

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors

@Composable
fun AttachmentStrip(
    attachments: List<PendingAttachment>,
    onRemove: (String) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(QuanemexColors.background),
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying items by id keeps each chip's remembered bitmap with its own attachment when
            // others are added or removed; LazyRow rejects duplicate keys, so ids must be unique
            // within the list.
            items(attachments, key = { it.id }) { att ->
                AttachmentChip(att, onRemove = { onRemove(att.id) })
            }
        }
    }
}

@Composable
private fun AttachmentChip(att: PendingAttachment, onRemove: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A Box draws its children in order, so the progress spinner added below is centered on
        // top of the thumbnail or icon.
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center,
        ) {
            if (att.isImage) {
                // Decoded once per attachment id; undecodable data falls back to the file icon
                val bitmap = remember(att.id) {
                    try {
                        // decodeByteArray returns null for bytes it cannot decode, so the safe
                        // call yields null there; the catch turns a thrown decoding error into the
                        // same null.
                        BitmapFactory.decodeByteArray(att.bytes, 0, att.bytes.size)?.asImageBitmap()
                    } catch (_: Exception) {
                        null
                    }
                }
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = att.filename,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    FileIcon()
                }
            } else {
                FileIcon()
            }
            // The 18dp spinner sits inside the 40dp thumbnail while the upload runs and disappears
            // once uploading is false.
            if (att.uploading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = QuanemexColors.surfaceLight,
                    strokeWidth = 2.dp,
                )
            }
        }
        // The fixed 96dp width gives every chip the same size next to the 40dp thumbnail and 24dp
        // button, so a long filename is ellipsized on one line instead of widening the chip.
        Column(
            modifier = Modifier.width(96.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = att.filename,
                color = if (att.failed) QuanemexColors.error else QuanemexColors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            Text(
                text = att.mediaType.substringAfterLast('/', att.mediaType).ifEmpty { "file" }.uppercase(),
                color = QuanemexColors.textTertiary,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // onRemove already carries this attachment's id from AttachmentStrip, so the button passes
        // it on directly.
        IconButton(onClick = onRemove, modifier = Modifier.size(24.dp)) {
            Icon(
                imageVector = LucideIcons.x,
                contentDescription = "Remove",
                modifier = Modifier.size(14.dp),
                tint = QuanemexColors.textSecondary,
            )
        }
    }
}

@Composable
private fun FileIcon() {
    // Same 40dp size and 8dp corners as the image thumbnail, so chips line up whether or not an
    // image decoded.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(QuanemexColors.accent.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription leaves the icon unannounced to accessibility services; the
        // filename text beside it names the attachment.
        Icon(
            imageVector = LucideIcons.fileText,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = QuanemexColors.accent,
        )
    }
}
