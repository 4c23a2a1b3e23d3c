/*
 * Wraps a view model as a no-argument callable that calls its dismissGoalNotice.
 */
package com.belmevo.app.ui.codex

import kotlin.jvm.internal.FunctionReferenceImpl

/** dismissGoalNotice 的绑定函数引用。 */
private class DismissGoalNoticeAction(receiver: Any) : FunctionReferenceImpl(0, receiver, CodexSessionViewModel::class.java, "dismissGoalNotice", "dismissGoalNotice()V", 0), Function0<Any?> {
    /**
     * The cast fails if the bound receiver is not a CodexSessionViewModel.
     */
    override fun invoke() {
        (this.receiver as CodexSessionViewModel).dismissGoalNotice()
    }
}
