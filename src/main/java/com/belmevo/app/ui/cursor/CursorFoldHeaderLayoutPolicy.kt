/*
 * Fixed fold-card header layout: the title hugs the leading edge, and the chevron follows the
 * title.
 */
package com.belmevo.app.ui.cursor

object CursorFoldHeaderLayoutPolicy {
    enum class ChevronPlacement {
        BESIDE_TITLE,
        TRAILING_EDGE,
    }

    /** 折叠卡标题从行的左缘开始。 */
    const val hugsLeadingEdge = true

    /** 展开提示贴着标题末端，而不是放在右缘。 */
    val chevronPlacement = ChevronPlacement.BESIDE_TITLE
}
