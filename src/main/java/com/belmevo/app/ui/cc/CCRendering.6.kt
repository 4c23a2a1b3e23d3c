package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText

private val Mono: GenericFontFamily = FontFamily.Monospace
private val BodySize = 13.sp

// Draws the rows as a bordered grid with a divider between cells and a
// separator under the first (header) row; short rows are padded with empty cells.
@Composable
private fun CCTable(rows: List<List<String>>) {
    // Also guards maxOf, which throws on an empty collection.
    if (rows.isEmpty()) return
    // The widest row sets the column count. With rows of 3 and 2 cells there are 3 columns, and
    // the short row gets one empty cell.
    val cols = rows.maxOf { it.size }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .border(0.5.dp, CCTerm.dim.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
    ) {
        rows.forEachIndexed { ri, row ->
            val isHeader = ri == 0
            // IntrinsicSize.Min sizes the row to its tallest cell, so the fillMaxHeight dividers
            // stretch to match it instead of collapsing.
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                for (c in 0 until cols) {
                    // This draws dividers only between cells, so 3 columns get 2 dividers.
                    if (c > 0) Box(
                        Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(CCTerm.dim.copy(alpha = 0.3f))
                    )
                    // Equal weights give every column the same width, whatever its content.
                    ReadingText(
                        text = inline(row.getOrNull(c).orEmpty()),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        fontSize = BodySize,
                        fontFamily = Mono,
                        fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (isHeader) CCTerm.dim else CCTerm.fgBright,
                    )
                }
            }
            // A table with only one row still gets this separator along its bottom.
            if (isHeader) Box(
                Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(CCTerm.dim)
            )
        }
    }
}
