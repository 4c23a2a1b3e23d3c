package com.belmevo.app.ui.cursor

/** Summary of a change set presented for review. */
data class CursorReview(
    val summary: String,
    val files: List<String>,
    val additions: Int,
    val deletions: Int,
    /** Diff text; empty when none was provided. */
    val diff: String = "",
    val pullRequestNumber: Int? = null,
    val pullRequestUrl: String? = null,
    val expectedHeadSha: String? = null,
    val confirmationToken: String? = null,
)
