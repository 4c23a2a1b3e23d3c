/*
 * Opens a session option only when the captured control scope still equals the store's current
 * one, and leaves any dialog alone.
 */
package com.belmevo.app.ui.kimi

private class OpenSessionNoDialogAction(
  private val controlScope: String,
  private val store: KimiStore,
  private val item: KimiSessionOption,
) : () -> Unit {
  override fun invoke() {
                      if (controlScope == store.controlScope) {
                        item.open(store)
                      }
                    }
}
