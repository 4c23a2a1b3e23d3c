/*
 * Identifies a persisted paper state so that repeat saves of the same state can be detected.
 */
package com.belmevo.app.ui.computer

/**
 * 持久化签名
 *   列表只做引用比较 避免逐项扫描
 */
internal data class ComputerPaperSaveKey(
    val account: String,
    val session: String,
    val title: String,
    val messages: List<ComputerChatMessage>,
    val owner: Long,
) {
    fun sameAs(other: ComputerPaperSaveKey?): Boolean {
        if (other == null) return false
        // Equal content held in a different list instance counts as different.
        return messages === other.messages &&
            title == other.title &&
            account == other.account &&
            session == other.session &&
            owner == other.owner
    }
}
