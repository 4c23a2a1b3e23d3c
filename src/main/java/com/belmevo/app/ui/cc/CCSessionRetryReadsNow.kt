/*
 * A callable object that calls retryReadsNow on the given view model.
 */
package com.belmevo.app.ui.cc

/**
 * 转发到 [CCSessionViewModel.retryReadsNow]。
 */
internal class CCSessionRetryReadsNow(
    private val receiver: CCSessionViewModel,
) : () -> Unit {
    override fun invoke() = receiver.retryReadsNow()
}
