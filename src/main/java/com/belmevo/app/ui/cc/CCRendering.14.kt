package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n
import java.io.File

private val Mono = FontFamily.Monospace

@Composable
private fun CCLocalAttachmentImage(path: String, filename: String) {
  val thumb = 240.dp
  val ctx = LocalContext.current
  // Decode at the thumbnail's width in pixels rather than the file's full resolution; at density
  // 3.0, 240dp becomes 720px.
  val sizePx = with(LocalDensity.current) { thumb.roundToPx() }
  Column(modifier = Modifier.padding(vertical = 4.dp)) {
    // The box is 240 by 160dp (3:2), and Crop fills it, so any image shape gets trimmed instead of
    // letterboxed.
    AsyncImage(
      model = ImageRequest.Builder(ctx).data(File(path)).size(sizePx).build(),
      contentDescription = filename,
      modifier =
        Modifier.size(thumb, (thumb.value * 2f / 3f).dp)
          .clip(RoundedCornerShape(8.dp))
          .background(CCTerm.bgRaise),
      contentScale = ContentScale.Crop,
    )
    // The caption is capped at the thumbnail width and kept to one ellipsized line, so long
    // filenames never widen the column.
    ReadingText(
      filename,
      fontSize = 10.sp,
      color = CCTerm.dim,
      fontFamily = Mono,
      modifier = Modifier.padding(top = 3.dp).widthIn(max = thumb),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}

@Composable
private fun CCImagePlaceholder(filename: String?) {
  // A null filename falls back to a localized generic label.
  val label = filename ?: if (L10n.isZh()) "图片" else "Image"
  Column(
    modifier =
      Modifier.padding(vertical = 4.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(CCTerm.bgRaise)
        .border(1.dp, CCTerm.dim.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
        .padding(horizontal = 12.dp, vertical = 16.dp)
  ) {
    ReadingText("🖼", fontSize = 22.sp)
    ReadingText(label, fontSize = 11.sp, color = CCTerm.dim, fontFamily = Mono, modifier = Modifier.padding(top = 5.dp))
  }
}
