package com.belmevo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's palette: a light, warm "paper" look. Text steps from textPrimary (near black) to
 * textTertiary, all readable on background, surface and surfaceLight; accent marks the active
 * choice, and success, warning, error and info tell states apart.
 */
object QuanemexColors {
    /** The palette is light only. */
    val isDark = false

    val background = Color(0xFFF6F4EF)
    val surface = Color(0xFFFFFFFF)
    val surfaceLight = Color(0xFFFBFAF7)
    val surfaceHover = Color(0xFFEFECE5)
    val surfacePrimary = surface
    val paperDeep = Color(0xFFEAE5D9)
    val cardBackground = surface
    val cardBorder = Color(0xFFE2DED5)
    val borderSubtle = Color(0xFFE8E5DE)
    /** Black at 0.2 alpha, so it darkens whatever it lies on by the same step. */
    val divider = Color(0x33000000)

    val textPrimary = Color(0xFF1D1C1A)
    val textSecondary = Color(0xFF5C5851)
    val textTertiary = Color(0xFF8C877D)
    val textMuted = textTertiary
    val text = textPrimary
    val text2 = textSecondary
    val text4 = Color(0xFFC8C3B8)

    val accent = Color(0xFFD9622B)
    val accentSoft = Color(0x1FD9622B)
    val primary = accent
    val brand = Color(0xFF3A5BD9)

    val success = Color(0xFF2E9B57)
    val warning = Color(0xFFD99A00)
    val error = Color(0xFFD23B3B)
    val info = Color(0xFF2F7FD8)

    /** Text on an accent-filled bubble or button, and text in the assistant's bubble. */
    val userBubbleText = Color(0xFFFFFFFF)
    val aiBubbleText = textPrimary

    // Capitalised names some callers use for the same colours.
    @get:JvmName("getTextPrimaryAlias") val TextPrimary get() = textPrimary
    @get:JvmName("getTextSecondaryAlias") val TextSecondary get() = textSecondary
    @get:JvmName("getTextTertiaryAlias") val TextTertiary get() = textTertiary
    @get:JvmName("getSurfaceAlias") val Surface get() = surface
    @get:JvmName("getSurfaceLightAlias") val SurfaceLight get() = surfaceLight
    @get:JvmName("getDividerAlias") val Divider get() = divider
    @get:JvmName("getAccentAlias") val Accent get() = accent
    @get:JvmName("getSuccessAlias") val Success get() = success
    @get:JvmName("getWarningAlias") val Warning get() = warning
    @get:JvmName("getErrorAlias") val Error get() = error
}
