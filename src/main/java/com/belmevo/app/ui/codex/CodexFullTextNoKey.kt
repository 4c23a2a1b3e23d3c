/*
 * A function object that ignores its argument and always returns null.
 */
package com.belmevo.app.ui.codex

private object CodexFullTextNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
