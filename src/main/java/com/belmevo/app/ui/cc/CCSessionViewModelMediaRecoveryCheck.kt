/*
 * Exposes mediaRecoveryExhausted as a function from an integer to a boolean.
 */
package com.belmevo.app.ui.cc

private class CCSessionViewModelMediaRecoveryCheck(
    private val model: CCSessionViewModel
) : Function1<Int, Boolean> {
    override fun invoke(p1: Int) = model.mediaRecoveryExhausted(p1)
}
