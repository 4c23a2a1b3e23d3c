/*
 * Holds fixed Compose colors for the Grok TUI, grouped into base, accent, markdown, prompt and
 * diff sets, with no state changing at runtime.
 */
package com.belmevo.app.ui.grok

import androidx.compose.ui.graphics.Color

object GrokTUITheme {
    val bgBase = Color(0xFFF6F6F3)
    val bgLight = Color(0xFFECECE7)
    val bgHighlight = Color(0xFFE4E4DE)
    val textPrimary = Color(0xFF1C1C1A)
    val textSecondary = Color(0xFF6A6A64)
    val grayDim = Color(0xFF9A9A94)

    val accentUser = Color(0xFFB5179E)
    val accentAssistant = Color(0xFF4A4A46)
    val accentThinking = Color(0xFF7C6FBF)
    val accentTool = Color(0xFF0F766E)

    /**
     * These are aliases, so editing textPrimary, textSecondary or accentUser also changes the
     * colors defined from them.
     */
    val mdText = textPrimary
    val mdMuted = textSecondary
    val mdCode = Color(0xFF3D3D38)
    val mdCodeBg = Color(0xFFE8E8E2)
    val mdHeading = Color(0xFF111110)
    val link = Color(0xFF7C3AED)

    val promptBorder = Color(0xFFD0D0C8)
    val promptBorderActive = accentUser

    val diffDeleteBg = Color(0xFFF4D6D3)
    val diffDeleteFg = Color(0xFF9B2C2C)
    val diffInsertBg = Color(0xFFD7ECD9)
    val diffInsertFg = Color(0xFF1B6B3A)
    /**
     * Same literal as textSecondary but not aliased, so it won't follow edits there.
     */
    val diffEqualFg = Color(0xFF6A6A64)
    val diffGutterFg = Color(0xFF9A9A94)
}
