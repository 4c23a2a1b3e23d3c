/*
 * Turns a per-item content-type function into one looked up by index in items.
 */
package com.belmevo.app.ui.session

internal class ManagedAgentSessionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
