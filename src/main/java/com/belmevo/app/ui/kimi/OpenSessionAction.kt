/*
 * Opens a session option and then clears the dialog text, but only while the store's control scope
 * still equals the captured one.
 */
package com.belmevo.app.ui.kimi

import androidx.compose.runtime.MutableState

private class OpenSessionAction(
  private val controlScope: String,
  private val store: KimiStore,
  private val item: KimiSessionOption,
  private val dialog: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
        // If the scope has changed, nothing opens and the dialog text stays as it is.
        if (controlScope == store.controlScope) {
          item.open(store)
          dialog.value = ""
        }
      }
}
