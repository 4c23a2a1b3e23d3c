package com.belmevo.app.ui.nextingtasks

import androidx.compose.ui.graphics.Color

// Shared colors for the task sheet composables, packed once.
internal object TaskSheetStyle {
    /**
     * Values are 0xAARRGGBB, and every color here is fully opaque.
     */
    val line = Color(0xFFE9E7E2)
    val soft = Color(0xFFF4F3F0)
    val pressed = Color(0xFFF7F6F3)
    val grouped = Color(0xFFF2F2F7)
    val destructive = Color(0xFFFF3B30)
    val link = Color(0xFF007AFF)
}
