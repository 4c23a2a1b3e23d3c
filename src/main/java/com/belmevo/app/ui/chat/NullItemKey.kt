/*
 * Key function that returns null for any value it is given.
 */
package com.belmevo.app.ui.chat

object NullItemKey : Function1<Any, Any?> {
    override fun invoke(index: Any): Any? = null
}
