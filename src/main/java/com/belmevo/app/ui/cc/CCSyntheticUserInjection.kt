/*
 * Flags user-kind text that begins with a known injected marker; isStickyUserQuestion uses it so
 * such rows never count as questions.
 */
package com.belmevo.app.ui.cc

/**
 * 判定一条 kind=User 的文本是否以已知的**合成注入**标记开头（非用户本人输入）。
 * 只用于行模式判定，不改数据。
 */
internal object CCSyntheticUserInjection {

    // 去除首尾空白后以这些前缀开头的文本视为合成注入。
    private val markers = listOf(
        "Base directory for this skill:",
        "[Image: source:",
        "<command-",
        "<local-command",
        "<system-reminder", "<task-notification", "<task-id",
        "[SYSTEM NOTIFICATION",
        "Caveat:", "[Request interrupted",
    )

    /**
     * Whitespace is trimmed first, so an indented marker still matches; the comparison is
     * case-sensitive.
     */
    fun matches(text: String): Boolean {
        val t = text.trim()
        return markers.any { t.startsWith(it) }
    }
}
