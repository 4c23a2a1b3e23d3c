/*
 * Maps an index to the content type of the transcript row there.
 */
package com.belmevo.app.ui.kimi

private class TranscriptItemContentType(
    private val contentType: (KimiPaperRow) -> Any?,
    private val items: List<KimiPaperRow>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
