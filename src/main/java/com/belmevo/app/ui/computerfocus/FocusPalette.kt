package com.belmevo.app.ui.computerfocus

import androidx.compose.ui.graphics.Color

/**
 * The colours of the focus hint surfaces.
 */
internal data class FocusPalette(
    val card: Color,
    val border: Color,
    val primary: Color,
    val secondary: Color,
    val attention: Color,
    val neutralFill: Color,
    val accentFill: Color,
    val error: Color,
    val scrim: Color,
    val idleRipple: Color,
)
