package com.belmevo.app.ui.cc

/**
 * Describes whether a refresh result covers its source.
 *
 * A failed read proves nothing. Otherwise the result covers the source only
 * when the committed prefix through [committedEnd] reaches [sourceTotal].
 */
internal object CCRefreshCoverage {
    fun covers(readSucceeded: Boolean, committedEnd: Int, sourceTotal: Int?): Boolean =
        readSucceeded && sourceTotal != null && committedEnd >= sourceTotal
}
