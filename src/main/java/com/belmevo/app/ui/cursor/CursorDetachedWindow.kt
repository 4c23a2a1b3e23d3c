package com.belmevo.app.ui.cursor

/** 历史窗口的一次拉取结果：block 列表、起点 sequence、窗口 end 与 sequence 映射打包在一起。 */
data class CursorDetachedWindow(
    val blocks: List<CursorTranscriptBlock>,
    val oldest: Long?,
    val end: Long,
    val sequences: Map<String, Long>,
)
