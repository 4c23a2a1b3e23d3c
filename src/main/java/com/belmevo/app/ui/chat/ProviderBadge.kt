package com.belmevo.app.ui.chat

import androidx.compose.ui.graphics.Color

/**
 * Assistant provider badge: an optional drawable, a fallback letter and a tint color.
 */
internal data class ProviderBadge(
    val drawable: Int?,
    val letter: String,
    val color: Color,
)
