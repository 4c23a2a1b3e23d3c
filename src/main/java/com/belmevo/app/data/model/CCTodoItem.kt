package com.belmevo.app.data.model

/**
 * A single todo item derived from a Claude Code transcript.
 *
 * Status values: "pending", "in_progress", "completed".
 */
data class CCTodoItem(
    val id: String? = null,
    val content: String,
    val status: String, // "pending" | "in_progress" | "completed"
    val activeForm: String?,
    val blockedBy: List<String> = emptyList(),
) {
    /**
     * Exact, case-sensitive matches; any other status string leaves all three flags false.
     */
    val isPending: Boolean get() = status == "pending"
    val isInProgress: Boolean get() = status == "in_progress"
    val isCompleted: Boolean get() = status == "completed"
}
