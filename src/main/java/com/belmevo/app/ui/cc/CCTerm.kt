/*
 * One fixed palette of fully opaque ARGB colors; the foreground values are dark and bgRaise is
 * light, suiting a light background.
 */
package com.belmevo.app.ui.cc

import androidx.compose.ui.graphics.Color

internal object CCTerm {
    val fg = Color(0xFF4B4F58)
    val fgBright = Color(0xFF24272E)
    val dim = Color(0xFF9AA0A6)
    val green = Color(0xFF50A14F)
    val red = Color(0xFFE45649)
    val blue = Color(0xFF4078F2)
    val purple = Color(0xFFA626A4)
    val cyan = Color(0xFF0184BC)
    val tan = Color(0xFFC9682E)
    val bgRaise = Color(0xFFF0F0EE)
}
