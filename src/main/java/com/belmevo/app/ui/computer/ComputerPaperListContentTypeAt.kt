/*
 * Turns a content-type function over items into one over list indices.
 */
package com.belmevo.app.ui.computer

private class ComputerPaperListContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return contentType.invoke(items[it])
    }
}
