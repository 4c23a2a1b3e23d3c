/*
 * Maps an index to the key computed from the row there.
 */
package com.belmevo.app.ui.kimi

private class TranscriptItemKey(
    private val key: (KimiPaperRow) -> Any,
    private val items: List<KimiPaperRow>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
