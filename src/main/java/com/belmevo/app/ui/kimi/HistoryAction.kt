/*
 * Wraps the store's history call as a no-argument callback.
 */
package com.belmevo.app.ui.kimi

private class HistoryAction(private val store: KimiStore) : () -> Unit {
  override fun invoke() { store.history() }
}
