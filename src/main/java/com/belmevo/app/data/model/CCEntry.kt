package com.belmevo.app.data.model

/**
 * Only kind and isError must be non-null. Without a uuid, stableId is derived: null timestamp,
 * kind "text", text "hello" gives "-text-hello", so entries with the same timestamp, kind and
 * 24-char prefix get the same id.
 */
data class CCEntry(
    val kind: String,
    val text: String?,
    val name: String?,
    val inputJson: String?,
    val isError: Boolean,
    val subtype: String?,
    // Optional identity fields:
    val uuid: String? = null,
    val toolUseId: String? = null,
    val timestamp: String? = null,
    val outputTokens: Int? = null,
    // >0 表示这条 text 被截断过 — 值是被丢字符数
    val truncatedChars: Int? = null,
    // 图片内嵌数据
    val media: CCMedia? = null,
    // Codex history-only：commandExecution.item.commandActions, stored as raw JSON.
    val commandActionsJson: String? = null,
    val commandSource: String? = null,
    // Codex history-only：fileChange.item.changes, stored as raw JSON.
    val fileChangesJson: String? = null,
    val codexSubagentJson: String? = null,
    val fileChangeStatus: String? = null,
    // Codex 官方窗口里的隐藏轮
    val hiddenOnOfficialWindow: Boolean = false,
    // Codex Questionnaire replies
    val questionReplies: List<CodexQuestionReply>? = null
) {
    // Stable per-entry id: uuid if present, else a key from timestamp, kind and the first
    // 24 chars of text (or name).
    val stableId: String
        get() = uuid ?: "${timestamp ?: ""}-${kind}-${(text ?: name ?: "").take(24)}"
}
