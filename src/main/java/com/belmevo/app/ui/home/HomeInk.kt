/*
 * Holds a private home palette; secondary, tertiary and line share one RGB base, differing only in
 * alpha.
 */
package com.belmevo.app.ui.home

import androidx.compose.ui.graphics.Color

private object HomeInk {
    val text = Color(0xFF15192A)
    val secondary = Color(0xAD2D3748)
    val tertiary = Color(0x6B2D3748)
    val line = Color(0x142D3748)
    val red = Color(0xFFD6453A)
    val tint = Color(0x14D6453A)
    val green = Color(0xFF22A55E)
}
