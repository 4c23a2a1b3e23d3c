/*
 * Groups slash commands under a section title and icon.
 */
package com.belmevo.app.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

data class SlashSection(
    val title: String,
    val icon: ImageVector,
    val commands: List<SlashCommand>
)
