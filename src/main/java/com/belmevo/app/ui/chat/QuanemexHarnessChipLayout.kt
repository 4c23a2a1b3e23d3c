package com.belmevo.app.ui.chat

/** Sizes for the harness toggle chips. */
object QuanemexHarnessChipLayout {
    /**
     * Height and width are minimums, so chips can grow with label text.
     */
    const val FONT_SP = 14
    const val MIN_HEIGHT_DP = 44
    const val MIN_WIDTH_DP = 72
    const val HORIZONTAL_PADDING_DP = 12
    const val SPACING_DP = 8
    const val CORNER_DP = 10
    const val DOT_DP = 7
}
