package com.belmevo.app.ui.cc

/**
 * 选命令后的插入（纯函数）：去掉草稿尾部空白再接空格，支持叠词。
 */
object AgentCommandInsertPolicy {
    /** 将 picked 命令串入 draft（末尾带空格）；picked 为空白时原样返回 draft。 */
    fun join(draft: String, picked: String): String {
        val t = picked.trim()
        if (t.isEmpty()) return draft
        // Example: draft "/a  " plus "/b" gives "/a /b "; an empty draft gets no leading space.
        val prefix = if (draft.isBlank()) "" else "${draft.trimEnd()} "
        return "$prefix$t "
    }

    /** 选 /model 后是否打开模型选择器。 */
    fun opensModelPicker(picked: String): Boolean = picked.trim() == "/model"
}
