/*
 * Holds a fixed light palette of Compose colors in one shared object: white background, dark
 * foreground, graded grays, and accent, green, red and yellow hues.
 */
package com.belmevo.app.ui.codex

import androidx.compose.ui.graphics.Color

object CodexTUITheme {
    val bg = Color(0xffffffff)
    val rowBg = Color(0xfff4f4f4)
    val fg = Color(0xff1f2329)
    val dim = Color(0xff777b82)
    val faint = Color(0xffa0a3a8)
    val separator = Color(0xffdddfe3)
    val cardBorder = Color(0xffe7e7e9)
    val accent = Color(0xff005f87)
    val green = Color(0xff137b35)
    val red = Color(0xffc01b1b)
    val yellow = Color(0xff9a6a00)
}
