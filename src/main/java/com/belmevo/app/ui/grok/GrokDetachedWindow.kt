package com.belmevo.app.ui.grok

/** 从 start 位置开始的一段行数据。 */
data class GrokDetachedWindow(
    val start: Int,
    val rows: List<GrokBlock>,
)
