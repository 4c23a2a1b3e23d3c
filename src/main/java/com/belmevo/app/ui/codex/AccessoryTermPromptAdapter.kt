/*
 * Wraps a view model as a (TermPrompt, Int) function whose calls forward to
 * answerTermPromptFromAccessory on that same instance.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFrame
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function references that bridge the accessory UI to the ViewModel's answer methods.
 */
private class AccessoryTermPromptAdapter(vm: CodexSessionViewModel) :
  FunctionReferenceImpl(
    2,
    vm,
    CodexSessionViewModel::class.java,
    "answerTermPromptFromAccessory",
    "answerTermPromptFromAccessory(Lcom/belmevo/app/data/model/CCFrame\$TermPrompt;I)V",
    0,
  ),
  (CCFrame.TermPrompt, Int) -> Any? {
  /**
   * The receiver is the view model given to the constructor, so every call reaches that bound
   * instance with both arguments unchanged.
   */
  override fun invoke(p0: CCFrame.TermPrompt, p1: Int) {
    (receiver as CodexSessionViewModel).answerTermPromptFromAccessory(p0, p1)
  }
}
