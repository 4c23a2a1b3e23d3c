/*
 * Turns a per-row content-type function into an index-based one by looking up the row in items.
 */
package com.belmevo.app.ui.pi

private class PiScreenItemContentType(
    private val contentType: (PiPaperRow) -> Any?,
    private val items: List<PiPaperRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
