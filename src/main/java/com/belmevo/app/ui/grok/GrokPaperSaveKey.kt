/*
 * Groups a block list with a committed start index, account, session and device ids and an
 * outside-write count; the data-class equals compares blocks element by element, which sameAs
 * avoids.
 */
package com.belmevo.app.ui.grok

data class GrokPaperSaveKey(
    val blocks: List<GrokBlock>,
    val committedStart: Int,
    val accountId: String,
    val sessionId: String,
    val sourceDeviceId: String,
    val outsideWrites: Long,
) {
    /** 与 equals 相同，但 blocks 按引用比较 */
    fun sameAs(other: GrokPaperSaveKey?): Boolean =
        other != null && blocks === other.blocks && committedStart == other.committedStart &&
            accountId == other.accountId && sessionId == other.sessionId &&
            sourceDeviceId == other.sourceDeviceId && outsideWrites == other.outsideWrites
}
