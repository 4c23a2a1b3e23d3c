/*
 * Turns a chat message's Markdown into Compose UI. parseMarkdownBlocks walks the text line by line
 * and emits blocks: fenced code, tables read by MarkdownTables, headings, bullet and numbered
 * items, and paragraphs. Runs of inline text are styled by buildInlineAnnotatedString, which adds
 * bold, italic, inline code and link spans. MarkdownContent caches the block list and lays the
 * blocks out in a Column. A link's URL is stored as a URL_TAG string annotation, which
 * InlineMarkdown reads back both to pick plain or clickable text and to open the URI on tap.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors

/**
 * Tag shared by pushStringAnnotation in the builder and both getStringAnnotations lookups in
 * InlineMarkdown; links only become clickable if these strings agree.
 */
private const val URL_TAG = "URL"

/**
 * Renders text as stacked Markdown blocks; textColor, fontSize and lineHeight are applied at draw
 * time, while linkColor and inlineCodeBackground are baked into the parsed spans.
 */
@Composable
fun MarkdownContent(
    text: String,
    textColor: androidx.compose.ui.graphics.Color = QuanemexColors.aiBubbleText,
    fontSize: TextUnit = 15.sp,
    lineHeight: TextUnit = 21.sp,
    linkColor: androidx.compose.ui.graphics.Color = QuanemexColors.accent,
    inlineCodeBackground: androidx.compose.ui.graphics.Color = QuanemexColors.surface
) {
    // Keyed only on the inputs that end up inside the parsed AnnotatedStrings, so changing
    // textColor or font size re-lays out without re-parsing.
    val blocks = remember(text, linkColor, inlineCodeBackground) {
        parseMarkdownBlocks(text, linkColor, inlineCodeBackground)
    }

    // Blocks are separated by a fixed 6dp gap, so blank lines in the source, which the parser
    // skips, do not add extra space.
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for (block in blocks) {
            when (block) {
                is MarkdownBlock.Paragraph -> {
                    InlineMarkdown(
                        annotated = block.annotated,
                        textColor = textColor,
                        fontSize = fontSize,
                        lineHeight = lineHeight
                    )
                }
                is MarkdownBlock.Heading -> {
                    // Levels 4 to 6 all fall through to 14sp Medium, for example "#### Notes" and
                    // "###### Notes" look the same.
                    val (size, weight) = when (block.level) {
                        1 -> 20.sp to FontWeight.Bold
                        2 -> 17.sp to FontWeight.Bold
                        3 -> 15.sp to FontWeight.SemiBold
                        else -> 14.sp to FontWeight.Medium
                    }
                    // Heading text is a plain String with no inline pass, so markers such as **
                    // show literally; line height scales with size, for example 20sp gives 28sp.
                    ReadingText(
                        text = block.text,
                        color = textColor,
                        fontSize = size,
                        fontWeight = weight,
                        lineHeight = (size.value * 1.4f).sp
                    )
                }
                is MarkdownBlock.CodeBlock -> {
                    CodeBlockView(code = block.code)
                }
                is MarkdownBlock.Table -> {
                    TableView(table = block, textColor = textColor)
                }
                is MarkdownBlock.BulletItem -> {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // The bullet sits in a fixed 16dp column so wrapped lines of the item stay
                        // aligned under the first line.
                        ReadingText(
                            text = "•",
                            modifier = Modifier.width(16.dp),
                            color = textColor,
                            fontSize = fontSize
                        )
                        // weight(1f) gives the text the rest of the row, so it wraps beside the
                        // marker instead of pushing it off screen.
                        InlineMarkdown(
                            annotated = block.annotated,
                            textColor = textColor,
                            fontSize = fontSize,
                            lineHeight = lineHeight,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                is MarkdownBlock.NumberedItem -> {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // widthIn(min) lets a long label such as "100." grow past 20dp while short
                        // labels keep a common minimum width.
                        ReadingText(
                            text = "${block.number}.",
                            modifier = Modifier.widthIn(min = 20.dp),
                            color = textColor,
                            fontSize = fontSize
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        InlineMarkdown(
                            annotated = block.annotated,
                            textColor = textColor,
                            fontSize = fontSize,
                            lineHeight = lineHeight,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun InlineMarkdown(
    annotated: AnnotatedString,
    textColor: androidx.compose.ui.graphics.Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    modifier: Modifier = Modifier
) {
    // Read during composition because the click lambda below cannot access composition locals.
    val uriHandler = LocalUriHandler.current
    // Scans the whole string for any link annotation; text without links uses the non-clickable
    // path.
    if (annotated.getStringAnnotations(URL_TAG, 0, annotated.length).isEmpty()) {
        ReadingText(
            text = annotated,
            modifier = modifier,
            color = textColor,
            fontSize = fontSize,
            lineHeight = lineHeight
        )
    } else {
        // On tap, the query from offset to offset returns annotations covering the tapped
        // character; runCatching swallows any exception from openUri so a URL that cannot be
        // opened does not crash the UI.
        ReadingClickableText(
            text = annotated,
            modifier = modifier,
            style = TextStyle(
                color = textColor,
                fontSize = fontSize,
                lineHeight = lineHeight
            ),
            onClick = { offset ->
                annotated.getStringAnnotations(URL_TAG, offset, offset)
                    .firstOrNull()
                    ?.let { runCatching { uriHandler.openUri(it.item) } }
            }
        )
    }
}

@Composable
private fun CodeBlockView(code: String) {
    // padding is applied before horizontalScroll, so the padded frame stays fixed while long
    // unwrapped code lines scroll inside it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(QuanemexColors.surface)
            .padding(12.dp)
            .horizontalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopStart
    ) {
        ReadingText(
            text = code,
            color = QuanemexColors.textPrimary,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp
        )
    }
}

// --- Tables -------------------------------------------------------------

@Composable
private fun TableView(table: MarkdownBlock.Table, textColor: androidx.compose.ui.graphics.Color) {
    // Every cell gets weight(1f), so columns share the width equally; rows are measured with
    // IntrinsicSize.Min so the column dividers fill the row height.
    val borderColor = QuanemexColors.textSecondary.copy(alpha = 0.35f)
    // The outer border is drawn here; the dividers between rows and columns are separate thin
    // Boxes added below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .border(0.5.dp, borderColor, RoundedCornerShape(6.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header is prepended so that index 0 is always the header row for styling and divider
        // color.
        val rows = listOf(table.header) + table.rows
        for ((rowIndex, row) in rows.withIndex()) {
            val isHeader = rowIndex == 0
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
            ) {
                // Iterates columnCount rather than each row's own size, so every row renders the
                // same number of cells.
                for (col in 0 until table.columnCount) {
                    // A divider goes before every column except the first, for example 3 columns
                    // give 2 vertical lines.
                    if (col > 0) {
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .fillMaxHeight()
                                .background(borderColor)
                        )
                    }
                    // Short rows are padded with empty cells so the column edges still line up.
                    val cell = row.getOrElse(col) { androidx.compose.ui.text.AnnotatedString("") }
                    ReadingText(
                        text = cell,
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = textColor,
                        fontSize = 13.sp,
                        fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Normal,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 18.sp
                    )
                }
            }
            // Dividers go only between rows, none after the last; the one under the header uses
            // the stronger textSecondary color.
            if (rowIndex < rows.size - 1) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(if (isHeader) QuanemexColors.textSecondary else borderColor)
                )
            }
        }
    }
}

// --- Markdown block parser ---------------------------------------------------

private val CODE_FENCE = Regex("""^```([\w]*)\s*$""")
/**
 * Matched against the untrimmed line, so an indented "  # x" is not a heading; "####### x" also
 * fails because the seventh # is not whitespace.
 */
private val HEADING = Regex("""^(#{1,6})\s+(.*)""")
/**
 * Whitespace after the marker is required, so a line like "**bold** text" is not taken as a
 * bullet.
 */
private val BULLET = Regex("""^[\-\*]\s+(.*)""")
/**
 * Needs digits, a dot and whitespace, for example "2. Step"; "2.5 kg" does not match.
 */
private val NUMBERED = Regex("""^(\d+)\.\s+(.*)""")

/**
 * The checks run in a fixed order: fence, table, heading, bullet, numbered, blank, paragraph. The
 * first one that matches claims the line and advances i past what it consumed.
 */
private fun parseMarkdownBlocks(
    text: String,
    linkColor: androidx.compose.ui.graphics.Color,
    inlineCodeBackground: androidx.compose.ui.graphics.Color
): List<MarkdownBlock> {
    // lines() splits on \n, \r\n and \r, so line endings from any platform give the same blocks.
    val lines = text.lines()
    val result = mutableListOf<MarkdownBlock>()
    var i = 0

    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()

        // Code blocks (```)
        val codeMatch = CODE_FENCE.matchEntire(trimmed)
        // Lines up to the closing fence are kept verbatim, with no inline parsing.
        if (codeMatch != null) {
            val lang = codeMatch.groupValues[1]
            val code = mutableListOf<String>()
            i++
            while (i < lines.size && !lines[i].trim().startsWith("```")) {
                code.add(lines[i])
                i++
            }
            i++ // skip closing ```
            result.add(
                MarkdownBlock.CodeBlock(
                    language = lang,
                    code = code.joinToString("\n").trimEnd()
                )
            )
            continue
        }

        // Markdown table; tried before the line-by-line matches so the header row isn't swallowed as a paragraph.
        val tableRead = MarkdownTables.read(lines, i)
        // read gives the parsed table plus the index just past it, or null when no table starts at
        // line i.
        if (tableRead != null) {
            // Every header and body cell is then styled inline, so links and bold work inside
            // cells.
            val (table, nextIndex) = tableRead
            i = nextIndex
            result.add(
                MarkdownBlock.Table(
                    header = table.header.styleCells(linkColor, inlineCodeBackground),
                    rows = table.rows.map { it.styleCells(linkColor, inlineCodeBackground) },
                    columnCount = table.columnCount
                )
            )
            continue
        }

        // Headings (# ## ###)
        val headingMatch = HEADING.matchEntire(line)
        // The level is the count of hashes, for example "### Setup" gives level 3 with content
        // "Setup".
        if (headingMatch != null) {
            val level = headingMatch.groupValues[1].length
            val content = headingMatch.groupValues[2].trim()
            result.add(MarkdownBlock.Heading(level, content))
            i++
            continue
        }

        // Bullet lists (- or *)
        val bulletMatch = BULLET.matchEntire(trimmed)
        if (bulletMatch != null) {
            val content = buildInlineAnnotatedString(
                bulletMatch.groupValues[1],
                linkColor,
                inlineCodeBackground
            )
            result.add(MarkdownBlock.BulletItem(content))
            i++
            continue
        }

        // Numbered lists (1. 2. etc)
        val numMatch = NUMBERED.matchEntire(trimmed)
        if (numMatch != null) {
            // The number is kept as written, not renumbered; digits too large for Int fall back to
            // 1, for example "99999999999. x" shows as "1.".
            val num = numMatch.groupValues[1].toIntOrNull() ?: 1
            val content = buildInlineAnnotatedString(
                numMatch.groupValues[2],
                linkColor,
                inlineCodeBackground
            )
            result.add(MarkdownBlock.NumberedItem(num, content))
            i++
            continue
        }

        // Empty line (skip)
        if (line.isBlank()) {
            // Blank lines only separate blocks and produce no block of their own.
            i++
            continue
        }

        // Regular paragraph - collect consecutive non-special lines
        val paragraphLines = mutableListOf<String>()
        // The first line always gets through these checks, since it already failed the same tests
        // above, so i always advances. Collection stops at the first line that would start another
        // block.
        while (i < lines.size) {
            val pline = lines[i]
            if (pline.isBlank() ||
                CODE_FENCE.matchEntire(pline.trim()) != null ||
                HEADING.matchEntire(pline) != null ||
                BULLET.matchEntire(pline.trim()) != null ||
                NUMBERED.matchEntire(pline.trim()) != null ||
                MarkdownTables.read(lines, i) != null
            ) {
                break
            }
            paragraphLines.add(pline)
            i++
        }
        if (paragraphLines.isNotEmpty()) {
            // Joining with a space turns soft line breaks into spaces, so "a\nb" renders as "a b".
            val joined = paragraphLines.joinToString(" ")
            result.add(
                MarkdownBlock.Paragraph(
                    buildInlineAnnotatedString(joined, linkColor, inlineCodeBackground)
                )
            )
        }
    }

    return result
}

/**
 * Runs the inline pass on each cell of one table row.
 */
private fun List<String>.styleCells(
    linkColor: androidx.compose.ui.graphics.Color,
    inlineCodeBackground: androidx.compose.ui.graphics.Color
): List<AnnotatedString> = map { buildInlineAnnotatedString(it, linkColor, inlineCodeBackground) }

/**
 * Each regex is run on the raw text, the matches are merged into one non-overlapping list, and
 * that list is emitted left to right. Text between matches is copied as is.
 */
private fun buildInlineAnnotatedString(
    text: String,
    linkColor: androidx.compose.ui.graphics.Color = QuanemexColors.accent,
    inlineCodeBackground: androidx.compose.ui.graphics.Color = QuanemexColors.surface
): AnnotatedString {
    // Non-greedy, so "**a** and **b**" gives two bold spans, not one.
    val boldRegex = Regex("""\*\*(.+?)\*\*|__(.+?)__""")
    // The lookarounds stop a single * or _ from matching inside ** or __ markers.
    val italicRegex = Regex("""(?<![*_])\*(?!\*)(.+?)\*(?![*])|(?<![*_])_(?!_)(.+?)_(?![_])""")
    // Content cannot contain a backtick, and empty `` is not matched.
    val inlineCodeRegex = Regex("""`([^`]+)`""")
    // The URL cannot contain ")", so a link whose URL has a closing parenthesis is cut off at the
    // first one.
    val linkRegex = Regex("""\[([^\]]+)\]\(([^)]+)\)""")

    // Offsets refer to the raw input text, not to the styled output.
    data class InlineMatch(
        val start: Int, // start offset
        val end: Int, // end offset (exclusive)
        val tag: String, // type of formatting
        val display: String, // visible text
        val extra: String = "" // for links, the URL
    )

    val matches = mutableListOf<InlineMatch>()
    // All four passes run independently, so overlapping candidates are expected and resolved
    // below.
    for (m in linkRegex.findAll(text)) {
        matches.add(
            InlineMatch(
                m.range.first,
                m.range.last + 1,
                "link",
                m.groupValues[1],
                m.groupValues[2]
            )
        )
    }
    for (m in boldRegex.findAll(text)) {
        val display = if (m.groupValues[1].isNotEmpty()) m.groupValues[1] else m.groupValues[2]
        matches.add(InlineMatch(m.range.first, m.range.last + 1, "bold", display))
    }
    for (m in inlineCodeRegex.findAll(text)) {
        matches.add(
            InlineMatch(
                m.range.first,
                m.range.last + 1,
                "inlineCode",
                m.groupValues[1]
            )
        )
    }
    for (m in italicRegex.findAll(text)) {
        val display = if (m.groupValues[1].isNotEmpty()) m.groupValues[1] else m.groupValues[2]
        matches.add(InlineMatch(m.range.first, m.range.last + 1, "italic", display))
    }

    // Sort by start position, prefer longer matches on ties
    val sorted = matches.sortedWith(compareBy({ it.start }, { -(it.end - it.start) }))

    // Remove overlapping matches (outer formatting wins)
    val filtered = mutableListOf<InlineMatch>()
    // The earliest start wins and a later overlapping match is dropped. For "**a `b` c**" bold
    // covers 0 to 11 and code covers 4 to 7, so the code match is dropped and the backticks show
    // literally in bold text.
    var lastEnd = 0
    for (m in sorted) {
        if (m.start >= lastEnd) {
            filtered.add(m)
            lastEnd = m.end
        }
    }

    return buildAnnotatedString {
        var pos = 0
        for (m in filtered) {
            // Plain text between the previous match and this one is copied unchanged.
            if (m.start > pos) {
                append(text.substring(pos, m.start))
            }
            when (m.tag) {
                "bold" -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(m.display)
                }
                "italic" -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                    append(m.display)
                }
                "inlineCode" -> withStyle(
                    SpanStyle(
                        fontFamily = FontFamily.Monospace,
                        background = inlineCodeBackground,
                        fontSize = 13.sp
                    )
                ) {
                    // A narrow no-break space on each side keeps the code background from hugging
                    // the glyphs. Each code span therefore adds two characters to the output, so
                    // output offsets drift from input offsets.
                    val narrowSpace = '\u202F'
                    append("$narrowSpace${m.display}$narrowSpace")
                }
                "link" -> {
                    // The visible text is styled; the URL is kept as a string annotation for click handling.
                    pushStringAnnotation(tag = URL_TAG, annotation = m.extra)
                    // The annotation spans exactly the visible link text, which is what the offset
                    // lookup in InlineMarkdown hits.
                    withStyle(
                        SpanStyle(
                            color = linkColor,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append(m.display)
                    }
                    // Closes the URL annotation so that following text is not clickable.
                    pop()
                }
            }
            // Skipping to m.end drops the Markdown markers from the output.
            pos = m.end
        }
        // Appends any text after the last match, or the whole input when nothing matched.
        if (pos < text.length) {
            append(text.substring(pos))
        }
    }
}

// Inline-only parse with the default link and inline code colors; codeBackground is not used.
fun parseMarkdown(text: String, codeBackground: androidx.compose.ui.graphics.Color = Color(0xFF1E1E2E)): AnnotatedString {
    // Only the inline pass runs, so block syntax such as headings, fences or list markers stays as
    // literal text.
    return buildInlineAnnotatedString(text)
}
