/*
 * Prompt with its options, route, and whether several options may be chosen.
 */
package com.belmevo.app.data.model

data class CCPrompt(
    val kind: CCPromptKind,
    val title: String,
    val detail: String?,
    val options: List<CCPromptOption>,
    val route: CCPromptRoute,
    val multiSelect: Boolean,
)
