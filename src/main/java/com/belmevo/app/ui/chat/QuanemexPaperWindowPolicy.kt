/*
 * Row-count constants: BIG_GAP_ROWS works out to 2000, BIG_GAP_KEEP_ROWS to 16, ATTACH_ROWS to 80.
 */
package com.belmevo.app.ui.chat

object QuanemexPaperWindowPolicy {
    const val WINDOW_ROW_CAP = 10000
    const val BIG_GAP_ROWS = WINDOW_ROW_CAP / 5
    const val BIG_GAP_KEEP_ROWS = WINDOW_ROW_CAP / 625
    const val OPEN_ROWS = 80
    const val ATTACH_ROWS = OPEN_ROWS
    const val ID_CHUNK = 500
    const val LOCATE_RADIUS_ROWS = 12
}
