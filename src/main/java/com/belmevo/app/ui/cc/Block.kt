/*
 * Defines a closed set of immutable block kinds, each carrying its own text, heading level, list
 * marker or table cells, so callers can match on every kind.
 */
package com.belmevo.app.ui.cc

/** 行级块分解（段落/标题/引用/列表/表格/公式）。 */
sealed interface Block {
    data class Heading(val level: Int, val content: String) : Block
    /** 段落 */
    data class Para(val content: String) : Block
    data class Quote(val content: String) : Block
    data class ListItem(val ordered: Boolean, val marker: String, val content: String) : Block
    /** 表格；rows 为各行的单元格文本 */
    data class Table(val rows: List<List<String>>) : Block
    data class Math(val latex: String) : Block
}
