/*
 * Renders a markdown table from a CodexTableDocument as a height-bounded preview inside a message,
 * and opens it in a full-screen reader on demand. CodexResponsiveTable gets column widths from
 * tableWidths and a row count from tablePreview, then draws TableRow for the header and the first
 * rows. A null width list switches every row to a stacked label-and-value layout. The reader
 * dialog reuses tableWidths and TableRow for a horizontally scrollable comparison grid, and
 * otherwise lists each cell as paged, selectable TableFieldItem entries; tapping a grid row
 * narrows that list to the row.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belmevo.app.util.L10n

/**
 * `opened` holds the document shown in the reader, and `frozen` records whether the message was
 * still streaming when the reader was opened, which picks the snapshot title there. Preview cells
 * get pipe unescaping plus <br> conversion, while reader cells get only pipe unescaping.
 */
@Composable
fun CodexResponsiveTable(document: CodexTableDocument, streaming: Boolean, inline: (String) -> AnnotatedString) {
    var opened by remember { mutableStateOf<CodexTableDocument?>(null) }
    var frozen by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Cell markdown: unescape pipes and turn <br> variants into line breaks
        val code = remember(inline) { { value: String -> inline(value.replace("\\|","|").replace("<br>","\n").replace("<br/>","\n").replace("<br />","\n")) } }
        // A null result, which tableWidths always returns above 64 columns, makes tablePreview and
        // TableRow use the stacked layout.
        val widths = tableWidths(document, maxWidth, code, false)
        // end is how many rows fit the preview budget; truncated swaps the plain open label for
        // the preview-count label.
        val (end, truncated) = tablePreview(document, maxWidth, widths, code)
        Column {
            // Stacked rows carry their own header labels, so the header row is drawn only in grid
            // layout.
            if (widths != null) TableRow(document, document.headers, widths, code, header=true)
            document.rows.take(end).forEach { TableRow(document, it, widths, code, limitCells=true) }
            TextButton({opened=document; frozen=streaming}) { Text(if (truncated) L10n.codexTablePreview(end, document.rows.size, document.columnCount) else L10n.codexTableOpen) }
        }
    }
    // Closing the reader sets opened back to null, which removes the dialog.
    opened?.let { TableReader(it, frozen, { c -> inline(c.replace("\\|", "|")) }) { opened = null } }
}
/**
 * Estimates the preview's height in dp row by row, using the same text style, four-line limit and
 * padding as TableRow, and returns the rows to show with whether anything is hidden. clipped
 * becomes true with more than six columns, when preview shortens a cell, or when a measured cell
 * overflows four lines.
 */
@Composable private fun tablePreview(document: CodexTableDocument, maxWidth: Dp, widths: List<Float>?, content: (String) -> AnnotatedString): Pair<Int, Boolean> {
    val measurer = rememberTextMeasurer(); val density = LocalDensity.current
    return remember(document, maxWidth, widths, density.density, density.fontScale) {
        var clipped = document.columnCount > 6; var height = 0f
        fun measure(row: List<String>): Float {
            val columns = minOf(document.columnCount, 6)
            val heights = (0 until columns).map { i ->
                val source = row.getOrElse(i) { "" }; val preview = CodexTableDocument.preview(source)
                if (preview != source) clipped = true
                // Text width is the column width minus TableRow's 10dp padding on each side, or
                // the whole available width without widths, floored at 1 so the pixel constraint
                // never drops to zero or below.
                val columnWidth = ((widths?.get(i) ?: maxWidth.value) - 20f).coerceAtLeast(1f)
                val result = measurer.measure(content(preview), TextStyle(fontSize = 14.5.sp, lineHeight = 21.sp), overflow = TextOverflow.Ellipsis, maxLines = 4, constraints = Constraints(maxWidth = maxOf((columnWidth * density.density).toInt(), 1)))
                // Pixel height is converted to dp, then padding is added: 20 in grid layout for
                // 10dp top and bottom, 50 in stacked layout as an allowance for the label and
                // spacing.
                if (result.hasVisualOverflow) clipped = true; (result.size.height / density.density) + if (widths == null) 50f else 20f
            }
            // Stacked cells sit one under another, so heights add up plus 24 for the 12dp vertical
            // padding; grid cells sit side by side, so the tallest decides. Example: text heights
            // 21, 63 and 42 give estimates 41, 83 and 62, so a grid row counts 83 and a stacked
            // row 71+113+92+24 = 300.
            return if (widths == null) heights.sum() + 24f else heights.maxOrNull() ?: 0f
        }
        if (widths != null) height += measure(document.headers)
        var shown = 0
        // Show at most four rows, stopping once the preview would exceed its height budget
        for (i in 0 until minOf(4, document.rows.size)) {
            val estimate = measure(document.rows[i])
            // The first row is always shown, even alone over 850. Example: a 41 header and 300
            // rows give 341, 641, then 941 > 850, so two rows are shown.
            if (shown > 0 && height + estimate > 850f) break
            shown += 1; height += estimate
        }
        // With no rows, shown is 0 and truncated comes only from clipping.
        shown to (clipped || shown < document.rows.size)
    }
}
/**
 * Takes the unwrapped width of each column's header and first three rows, keeps the widest, and
 * hands these dp widths to CodexTableDocument.columns with the available width, the font size in
 * dp and the user flag, which the reader passes as true. Above 64 columns it returns null without
 * measuring.
 */
@Composable private fun tableWidths(document: CodexTableDocument, maxWidth: Dp, content: (String) -> AnnotatedString, user: Boolean): List<Float>? {
    val measurer = rememberTextMeasurer(); val density = LocalDensity.current
    if (document.columnCount > 64) return null
    // List keys compare by content, so rows streamed in after the third don't trigger remeasuring;
    // fontScale is keyed because it changes the converted font size.
    return remember(document.headers, document.rows.take(3), document.columnCount, maxWidth, density.density, density.fontScale, user) {
        val typography = 14.5.sp
        fun width(row: List<String>, index: Int) = measurer.measure(content(CodexTableDocument.preview(row.getOrElse(index) { "" })), TextStyle(fontSize = typography), softWrap = false).size.width.toFloat()/density.density
        // Font size in dp includes fontScale: 14.5sp at fontScale 1.2 gives 17.4.
        CodexTableDocument.columns((0 until document.columnCount).map { index -> (listOf(document.headers) + document.rows.take(3)).maxOf { width(it, index) } }, maxWidth.value, with(density){ typography.toPx() }/density.density, user)
    }
}
/**
 * Falls back to the numbered column label, counted from 1, when the header is missing or empty.
 */
internal fun tableHeader(document: CodexTableDocument, index: Int): String = document.headers.getOrNull(index)?.takeIf(String::isNotEmpty) ?: L10n.codexTableColumn(index + 1)
/**
 * Draws a grid row when widths is given, or stacked header-label and value pairs when it is null.
 * With limitCells only the first six columns appear, matching tablePreview's measurement; in grid
 * layout widths needs an entry for each drawn column. Every row ends with a thin divider.
 */
@Composable internal fun TableRow(document: CodexTableDocument, cells: List<String>, widths: List<Float>?, content: (String) -> AnnotatedString, header: Boolean = false, limitCells: Boolean = false) {
    val columns = if (limitCells) minOf(document.columnCount, 6) else document.columnCount
    if (widths == null) Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (column in 0 until columns) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The label uses only the plain text of the formatted header.
                Text(content(CodexTableDocument.preview(tableHeader(document, column))).text, color=CodexTUITheme.dim, fontSize=12.sp, overflow=TextOverflow.Ellipsis, maxLines=2)
                Text(content(CodexTableDocument.preview(cells.getOrElse(column) { "" })), color=CodexTUITheme.fg, fontSize=14.5.sp, fontWeight=if(column==0) FontWeight.SemiBold else FontWeight.Normal, lineHeight=21.sp, overflow=TextOverflow.Ellipsis, maxLines=4)
            }
        }
    } else Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).background(if (header) CodexTUITheme.rowBg else Color.White), verticalAlignment=Alignment.Top) {
        for (column in 0 until columns) {
            // Alignment comes from the per-column alignment string; anything other than right or
            // center, including a missing entry, is start-aligned.
            Text(content(CodexTableDocument.preview(cells.getOrElse(column) { "" })), Modifier.width(widths[column].dp).padding(10.dp), color=CodexTUITheme.fg, fontSize=14.5.sp, fontWeight=if(header) FontWeight.SemiBold else FontWeight.Normal, textAlign=when(document.alignments.getOrNull(column)){"right"->TextAlign.End;"center"->TextAlign.Center;else->TextAlign.Start}, lineHeight=21.sp, overflow=TextOverflow.Ellipsis, maxLines=4)
        }
    }
    HorizontalDivider(thickness=.5.dp, color=CodexTUITheme.separator)
}
/**
 * Full-screen reader with two modes: a list of every cell as labeled, selectable fields by
 * default, and a horizontally scrollable grid enabled up to 64 columns. Separate list states keep
 * each mode's scroll position while the dialog is open, and copied stays true after the first
 * copy.
 */
@Composable private fun TableReader(document: CodexTableDocument, frozen: Boolean, content: (String) -> AnnotatedString, close: () -> Unit) {
    var horizontal by remember { mutableStateOf(false) }; var selectedRow by remember { mutableStateOf<Int?>(null) }; var copied by remember { mutableStateOf(false) }; val clipboard = LocalClipboardManager.current; val vertical = rememberLazyListState(); val horizontalRows = rememberLazyListState()
    // Headers become fields, with row -1, only when the table has no rows or a header exceeds 240
    // characters. CodexTableDocument.pages splits every cell into parts. With a selected row only
    // that row's cells are listed, though long headers still appear.
    val fields = remember(document, selectedRow) { val header=document.headers.indices.filter{index->document.rows.isEmpty()||document.headers[index].length>240}.flatMap{column->CodexTableDocument.pages(document.headers[column]).mapIndexed{page,text->TableField(-1,column,page,text)}}; val rows=(0 until document.rows.size).filter{selectedRow==null||it==selectedRow}.flatMap{row->(0 until document.columnCount).flatMap{column->CodexTableDocument.pages(document.rows[row].getOrElse(column){""}).mapIndexed{page,text->TableField(row,column,page,text)}}}; header+rows }
    Dialog(close, DialogProperties(usePlatformDefaultWidth=false)) { Surface(Modifier.fillMaxSize(), color=Color.White) { Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { TextButton(close){ CloseButtonLabel() }; TextButton({clipboard.setText(AnnotatedString(document.markdown)); copied=true}){Text(if(copied)L10n.codexTableCopied else L10n.codexTableCopy)} }
        Text(if(frozen)L10n.codexTableSnapshot else L10n.codexTableTitle, Modifier.padding(horizontal=20.dp), fontWeight=FontWeight.SemiBold)
        // Both mode buttons clear the row selection, so the read button returns to all rows.
        Row(verticalAlignment=Alignment.Top) { TextButton({horizontal=false;selectedRow=null}){ FitButtonLabel() }; TextButton({horizontal=true;selectedRow=null}, enabled=document.columnCount<=64){ ScrollButtonLabel() } }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val widths = tableWidths(document, maxWidth, content, true)
            // Tapping a grid row selects it and switches to the list, which then shows only that
            // row. If widths is null, the list is shown even in compare mode.
            if (horizontal && widths != null) { val scroll=rememberScrollState(); Column(Modifier.horizontalScroll(scroll).width(widths.sum().dp)) { TableRow(document, document.headers, widths, content, header=true); LazyColumn(state=horizontalRows) { itemsIndexed(document.rows, key={index,_->index}) { row, cells -> Box(Modifier.clickable { selectedRow=row; horizontal=false }) { TableRow(document, cells, widths, content) } } } } }
            else LazyColumn(Modifier.fillMaxSize(), state=vertical, contentPadding=PaddingValues(20.dp)) { itemsIndexed(fields, key={_,field->"${field.row}:${field.column}:${field.part}"}) { index, field -> TableFieldItem(index,field,content) } }
        }
    } } }
}

@Composable private fun CloseButtonLabel() { Text(L10n.commonClose) }
@Composable private fun FitButtonLabel() { Text(L10n.codexTableRead) }
@Composable private fun ScrollButtonLabel() { Text(L10n.codexTableCompare) }

// One field of the reader list: its row and column label, then the selectable value.
@Composable private fun TableFieldItem(index: Int, field: TableField, content: (String) -> AnnotatedString) {
    // Extra top space marks the first part of a row's first column, except at the top of the list.
    Column(Modifier.fillMaxWidth().padding(top = if (index > 0 && field.column == 0 && field.part == 0) 20.dp else 8.dp, bottom = 12.dp)) {
        Text(
            if (field.row < 0) L10n.codexTableHeader(field.column + 1, field.part > 0)
            else L10n.codexTableField(field.row + 1, L10n.codexTableColumn(field.column + 1), field.part > 0),
            color = CodexTUITheme.dim, fontSize = 12.sp,
        )
        // SelectionContainer lets the value be selected and copied.
        SelectionContainer { Text(content(field.text), Modifier.fillMaxWidth().padding(top = 6.dp), color = CodexTUITheme.fg, fontSize = 14.5.sp, lineHeight = 21.sp) }
    }
}
