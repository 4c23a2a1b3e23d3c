/*
 * Acts as a key function that returns null for every argument.
 */
package com.belmevo.app.ui.chat

private object ChatScreenDefaultItemKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
