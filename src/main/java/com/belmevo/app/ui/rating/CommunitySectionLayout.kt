package com.belmevo.app.ui.rating

/** Layout constants for the community section. */
object CommunitySectionLayout {
    const val independentCards: Boolean = true
    const val titleSp: Int = 15
    const val subtitleSp: Int = 14
    /**
     * 48 dp is Android's minimum recommended touch target size.
     */
    const val minTapDp: Int = 48
    const val iconDp: Int = 20
}
