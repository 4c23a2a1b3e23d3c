/*
 * Carries one skill's name, description and source, and whether it is a command.
 */
package com.belmevo.app.ui.codex

internal data class CodexSkillDetailItem(
    val name: String,
    val description: String,
    val source: String,
    val isCommand: Boolean,
)
