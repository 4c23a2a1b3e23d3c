/*
 * Builds the chat attachment controls: a dropdown menu that gets images from the system photo
 * picker or the camera, or documents from the document picker, and a horizontally scrolling tray
 * of chips for attachments already picked. The menu passes the resulting URIs to onPhotos or
 * onFiles. For the camera, it first creates a MediaStore row and keeps its URI in saved state,
 * then reads that URI back in the result callback, so the insert must happen before the launch.
 * The tray reports taps by list index only, so the caller owns the chip list and must map each
 * index back to an attachment.
 */
package com.belmevo.app.ui.chat

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
internal fun ManagedAgentAttachMenu(
  expanded: Boolean,
  onDismiss: () -> Unit,
  photoLimit: Int,
  fileTypes: Array<String>,
  onPhotos: (List<Uri>) -> Unit,
  onFiles: (List<Uri>) -> Unit,
) {
  val context = LocalContext.current
  // The launchers are registered once and keep their first lambda, so these wrappers let them
  // always call the newest callbacks passed in.
  val currentOnPhotos by rememberUpdatedState(onPhotos)
  val currentOnFiles by rememberUpdatedState(onFiles)
  // The picker needs a limit above 1; the result is trimmed to photoLimit afterwards.
  val photosLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.PickMultipleVisualMedia(photoLimit.coerceAtLeast(2)),
  ) { if (it.isNotEmpty()) currentOnPhotos(it.take(photoLimit)) }
  // fileTypes are the MIME filters for the document picker; a cancelled pick returns an empty
  // list, which is ignored.
  val filesLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.OpenMultipleDocuments(),
  ) { if (it.isNotEmpty()) currentOnFiles(it) }
  // Kept in rememberSaveable because the activity may be recreated while the camera app is in
  // front, and the result callback still needs the target URI.
  var pendingCameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
  val cameraLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.TakePicture(),
  ) { ok ->
    val uri = pendingCameraUri
    // Cleared before dispatching so a later result can never reuse this capture target.
    pendingCameraUri = null
    when {
      ok && uri != null -> currentOnPhotos(listOf(uri))
      // When the capture is cancelled or fails, the empty MediaStore row inserted before launch is
      // deleted; runCatching discards any error from the delete.
      uri != null -> runCatching { context.contentResolver.delete(uri, null, null) }
      else -> Unit
    }
  }
  DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
    // Each item closes the menu first, then starts its picker.
    DropdownMenuItem(
      text = { Text(L10n.t("Photos", "照片")) },
      onClick = {
        onDismiss()
        photosLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
      },
    )
    DropdownMenuItem(
      text = { Text(L10n.t("Camera", "拍摄")) },
      onClick = {
        onDismiss()
        val uri = runCatching {
          // Reserves an image row in shared storage for the camera to write into, named from the
          // current time in milliseconds, as in quanemex_<millis>.jpg.
          context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
              put(MediaStore.Images.Media.DISPLAY_NAME, "quanemex_${System.currentTimeMillis()}.jpg")
              put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            },
          )
        }.getOrNull()
        pendingCameraUri = uri
        if (uri != null) {
          cameraLauncher.launch(uri)
        } else {
          // If the row could not be created (an exception or a null URI), the photo picker is
          // opened instead, so the user can still attach a photo.
          photosLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
      },
    )
    DropdownMenuItem(
      text = { Text(L10n.t("Files", "文件")) },
      onClick = {
        onDismiss()
        filesLauncher.launch(fileTypes)
      },
    )
  }
}

@Composable
internal fun ManagedAgentAttachmentTray(
  chips: List<ManagedAgentAttachmentChip>,
  onPreview: (Int) -> Unit,
  onRemove: (Int) -> Unit,
  modifier: Modifier = Modifier,
) {
  // With no chips the tray emits nothing at all, so it takes up no space.
  if (chips.isEmpty()) {
    return
  }
  val zh = L10n.isZh()
  Row(
    modifier = modifier
      .fillMaxWidth()
      .horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The index passed to onPreview and onRemove is the chip's position in this list, not a stable
    // id.
    chips.forEachIndexed { index, chip ->
      Row(
        modifier = Modifier
          .height(52.dp)
          .clip(RoundedCornerShape(12.dp))
          .background(QuanemexColors.surface)
          .clickable { onPreview(index) }
          .padding(start = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        if (chip.imageBase64 != null) {
          // A chip without a MIME type is treated as PNG when the base64 data URI is built for
          // Coil.
          val mime = chip.imageMimeType ?: "image/png"
          AsyncImage(
            model = "data:$mime;base64,${chip.imageBase64}",
            contentDescription = null,
            modifier = Modifier
              .size(36.dp)
              .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
          )
        }
        // The middle ellipsis keeps both the start and the end of a long name, such as its
        // extension, inside the 160dp cap.
        Text(
          text = chip.name,
          color = QuanemexColors.textPrimary,
          fontSize = 12.sp,
          maxLines = 1,
          softWrap = false,
          overflow = TextOverflow.MiddleEllipsis,
          modifier = Modifier.widthIn(max = 160.dp),
        )
        // A 44dp touch target around a 14dp icon; its spoken label names the chip, so the icon
        // itself has no description.
        Row(
          modifier = Modifier
            .size(44.dp)
            .clickable { onRemove(index) }
            .semantics(mergeDescendants = false) {
              contentDescription = (if (zh) "移除附件 " else "Remove attachment ") + chip.name
            },
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Center,
        ) {
          Icon(
            LucideIcons.X,
            contentDescription = null,
            tint = QuanemexColors.textSecondary,
            modifier = Modifier.size(14.dp),
          )
        }
      }
    }
  }
}
