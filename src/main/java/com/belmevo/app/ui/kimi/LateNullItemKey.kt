/*
 * Ignores its item and always returns null as the key.
 */
package com.belmevo.app.ui.kimi

private object LateNullItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
