/*
 * Item key function that returns null for every item it receives.
 */
package com.belmevo.app.ui.grok

private class NullItemKey : Function1<GrokPaintItem, Any?> {
  override fun invoke(item: GrokPaintItem): Any? = null
}
