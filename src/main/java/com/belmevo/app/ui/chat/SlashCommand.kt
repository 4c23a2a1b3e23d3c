/*
 * Pairs a slash command string with its display label.
 */
package com.belmevo.app.ui.chat

data class SlashCommand(val command: String, val label: String)
