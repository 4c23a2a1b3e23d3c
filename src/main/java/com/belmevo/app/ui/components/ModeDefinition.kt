package com.belmevo.app.ui.components

import androidx.annotation.DrawableRes

/**
 * Private, so only code in this file can construct it.
 */
private data class ModeDefinition(
    val id: String,
    val title: String,
    val subtitle: String,
    @DrawableRes val logoRes: Int,
)
