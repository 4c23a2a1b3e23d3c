/*
 * Turns a per-item key function into one looked up by index in items.
 */
package com.belmevo.app.ui.session

internal class ManagedAgentSessionItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
