package com.belmevo.app.ui.cc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.chat.RecoveringAgentImage
import com.belmevo.app.util.L10n

private val Mono: GenericFontFamily = FontFamily.Monospace

/** Font size for monospace code text. */
private val CodeSize = 12.5.sp

/** Collapsed image-tool row: "⎿  Image · a.png            ▸ expand"
 *  (label + " · " + filename, mono, text-dim, middle-ellipsized on one line; trailing
 *  "▸ expand" in blue 11sp, start padding 6). Tapping the row calls [onOpen]. */
@Composable
private fun CCToolImageClosedRow(block: CCBlock, onOpen: () -> Unit) {
  val raw = if (L10n.isZh()) "图片" else "Image"
  val filename = block.media?.filename ?: ""
  Row(Modifier
    .fillMaxWidth()
    .clickable(onClick = onOpen)
    .padding(horizontal = 4.dp, vertical = 1.dp),
    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    // The glyph is painted transparent, so it keeps its monospace column width while staying
    // invisible.
    ReadingText("⎿", color = Color.Transparent, fontFamily = Mono, fontSize = CodeSize)
    ReadingText(
      text = if (filename.isEmpty()) raw else "$raw · $filename",
      color = CCTerm.dim, fontFamily = Mono, fontSize = CodeSize, maxLines = 1,
      overflow = TextOverflow.MiddleEllipsis, modifier = Modifier.weight(1f).padding(start = 7.dp))
    ReadingText(if (L10n.isZh()) "▸ 展开" else "▸ expand", color = CCTerm.blue, fontFamily = Mono,
      fontSize = 11.sp, modifier = Modifier.padding(start = 6.dp))
  }
}

/** Keeps only the first line, clipped to a 120-char budget. Returns the preview [lines]. */
private fun capPreview(lines: List<String>): List<String> {
  var remaining = 120
  val out = ArrayList<String>()
  // At most one line is read, so the `remaining` check never stops it; a 300-char line yields its
  // first 120 chars, and an empty list yields an empty list.
  for (l in lines.take(1)) {
    if (remaining <= 0) break
    val piece = l.take(remaining)
    remaining -= piece.length
    out += piece
  }
  return out
}

/** One AnnotatedString: every line painted by its diff prefix (add green / remove red /
 *  hunk cyan / rest dim), '\n' between lines, no trailing newline. */
private fun diffAnnotated(lines: List<String>): AnnotatedString {
  return buildAnnotatedString {
    lines.forEachIndexed { idx, line ->
      withStyle(SpanStyle(color = diffColor(line))) {
        // An empty line is written as one space, so every line carries a non-empty styled span.
        append(if (line.isEmpty()) " " else line)
      }
      // Separators go only between lines, so three lines give exactly two '\n'.
      if (idx < lines.lastIndex) append("\n")
    }
  }
}

/** "diffColor(line)": trimmed `@@` -> `cyan`; `+++`/`---` are file headers
 *  -> `dim`; leading `+` -> `green`; leading `-` -> `red`; anything else (context lines) -> `dim`. */
private fun diffColor(line: String): Color {
  return when {
    // Trimmed so an indented "@@" still counts as a hunk header; it is checked before the
    // single-sign rules.
    line.trim().startsWith("@@") -> CCTerm.cyan   // cyan hunk header, green = added rows only
    // File headers must be tested before the single "+" and "-" rules, or "+++ b/x" would paint
    // green and "--- a/x" red.
    line.startsWith("+++") || line.startsWith("---") -> CCTerm.dim
    line.startsWith("+") -> CCTerm.green
    line.startsWith("-") -> CCTerm.red
    else -> CCTerm.dim
  }
}

/** Two real +/- rows (or one hunk marker) means a diff. */
private fun looksLikeDiff(lines: List<String>): Boolean {
  var adds = 0
  for (line in lines) {
    // Unlike diffColor, this needs "@@" at column 0, with no trimming.
    if (line.startsWith("@@")) return true
    // Additions and removals share one counter: one "+" row and one "-" row already make a diff,
    // while "+++"/"---" headers never count.
    if (line.startsWith("+") && !line.startsWith("+++")) adds += 1
    if (line.startsWith("-") && !line.startsWith("---")) adds += 1
  }
  return adds >= 2
}

/** Системные строки CC session: по центру, text-dim 10sp; "turn_aborted"
 *  показываем как localized interruption notice. */
@Composable
private fun CCSystemBlock(block: CCBlock) {
  val text = if (block.subtype == "turn_aborted") L10n.ccInterrupted else block.text
  ReadingText(text, color = CCTerm.dim, fontFamily = Mono, fontSize = 10.sp,
    textAlign = TextAlign.Center,
    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
}

/** Image block. Локальное вложение всегда резолвится с диска; там [CCBlock.media]
 *  используется только как metadata fallback. Otherwise the media is resolved remotely,
 *  with retry through [onRetryMedia]. */
@Composable
private fun CCImageBlock(
  block: CCBlock,
  onResolveMedia: suspend (CCMedia, Boolean) -> String?,
  onRetryMedia: (String) -> Unit,
) {
  val local = block.localFile
  // A local file always wins; the remote resolver is never reached for it.
  if (local != null) {
    CCLocalAttachmentImage(local, block.media?.filename ?: block.text)
    return
  }
  RecoveringAgentImage(
    media = block.media,
    filename = block.media?.filename ?: block.text,
    background = CCTerm.bgRaise,
    resolveMedia = onResolveMedia,
    onRetry = remember(block, onRetryMedia) { { onRetryMedia(block.id) } },
    mediaUnavailable = block.mediaUnavailable,
  )
}
