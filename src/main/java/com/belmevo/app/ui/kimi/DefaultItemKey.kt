/*
 * A key function that ignores its item and always returns null.
 */
package com.belmevo.app.ui.kimi

private object DefaultItemKey : (Any?) -> Void? {
  override fun invoke(item: Any?): Void? = null
}
