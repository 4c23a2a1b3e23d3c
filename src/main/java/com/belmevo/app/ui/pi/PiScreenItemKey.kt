/*
 * Turns a per-row key function into an index-based one over items, so an out-of-range index
 * throws.
 */
package com.belmevo.app.ui.pi

private class PiScreenItemKey(
    private val key: (PiPaperRow) -> Any,
    private val items: List<PiPaperRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
