/*
 * An item-key function that ignores its argument and always returns null.
 */
package com.belmevo.app.ui.cc

private val NullItemKey: (Any) -> Any? = { null }
