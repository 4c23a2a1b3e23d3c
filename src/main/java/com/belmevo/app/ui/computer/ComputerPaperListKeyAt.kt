/*
 * Turns a key function over items into one over list indices.
 */
package com.belmevo.app.ui.computer

private class ComputerPaperListKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return key.invoke(items[it])
    }
}
