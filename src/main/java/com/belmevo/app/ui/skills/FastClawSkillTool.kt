/*
 * Describes one skill tool: its name, description, parameter list, and the execution type, method,
 * URL, headers and optional body.
 */
package com.belmevo.app.ui.skills

data class FastClawSkillTool(
    val name: String,
    val description: String,
    val parameters: List<FastClawSkillToolParam> = emptyList(),
    val executionType: String,
    val executionMethod: String,
    val executionUrl: String,
    val executionHeaders: Map<String, String> = emptyMap(),
    val executionBody: String? = null,
)
