/*
 * A one-argument function object that ignores its input and returns null.
 */
package com.belmevo.app.ui.codex

object CodexHomeInboxInlinedItemsDefault1 : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
