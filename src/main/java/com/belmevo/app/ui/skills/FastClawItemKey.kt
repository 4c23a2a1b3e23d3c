/*
 * Turns a per-item key function into a lookup by list position.
 */
package com.belmevo.app.ui.skills

class FastClawItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<kotlin.Int, Any?> {
    override operator fun invoke(position: kotlin.Int): Any? = key(items[position])
}
