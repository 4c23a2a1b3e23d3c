/*
 * Exposes the view model's answerControlFromAccessory as a (ControlRequest, Boolean) function
 * value, so callers holding only that function can answer control requests.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFrame
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 2 and the descriptor string must match the forwarded method's two parameters.
 */
private class AccessoryControlAdapter(vm: CodexSessionViewModel) :
  FunctionReferenceImpl(
    2,
    vm,
    CodexSessionViewModel::class.java,
    "answerControlFromAccessory",
    "answerControlFromAccessory(Lcom/belmevo/app/data/model/CCFrame\$ControlRequest;Z)V",
    0,
  ),
  (CCFrame.ControlRequest, Boolean) -> Any? {
  /**
   * Casts the bound receiver back to the view model.
   */
  override fun invoke(p0: CCFrame.ControlRequest, p1: Boolean) {
    (receiver as CodexSessionViewModel).answerControlFromAccessory(p0, p1)
  }
}
