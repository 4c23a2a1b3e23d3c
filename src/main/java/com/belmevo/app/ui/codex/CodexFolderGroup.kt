/*
 * Value type grouping sessions under one project path, with pin flag and ordering fields.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCSession

data class CodexFolderGroup(
    val projectPath: String,
    val title: String,
    val sessions: List<CCSession>,
    val isPinned: Boolean,
    val projectPosition: Int?,
    val order: Int,
)
