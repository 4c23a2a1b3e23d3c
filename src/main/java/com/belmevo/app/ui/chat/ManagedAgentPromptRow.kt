package com.belmevo.app.ui.chat

/**
 * message defaults to key when no separate value is given.
 */
data class ManagedAgentPromptRow(
    val key: String,
    val user: Boolean,
    val text: String,
    val message: String = key
)
