/*
 * Cancels the operation behind a receipt by sending the store a "cancel" action with the receipt's
 * key as expectedOperationId.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONObject

private class CancelReceiptAction(
  private val store: KimiStore,
  private val receipt: Map.Entry<String, String>,
) : () -> Unit {
  override fun invoke() {
        store.perform("cancel", JSONObject().put("expectedOperationId", receipt.key))
      }
}
