/*
 * Index-based key lookup that applies the key function to the item at the given index, so an
 * out-of-range index throws.
 */
package com.belmevo.app.ui.remote

internal class MobilePrivacyItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
