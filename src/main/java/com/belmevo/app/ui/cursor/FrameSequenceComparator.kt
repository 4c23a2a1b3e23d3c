/*
 * Orders stored frames by their sequence number, lowest first.
 */
package com.belmevo.app.ui.cursor

internal class FrameSequenceComparator : Comparator<CursorStoredFrame> {
    override fun compare(a: CursorStoredFrame, b: CursorStoredFrame): Int =
        compareValues(a.sequence, b.sequence)
}
