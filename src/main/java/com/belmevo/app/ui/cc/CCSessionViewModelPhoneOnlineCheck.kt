/*
 * Exposes phoneOnline as a boolean function that takes no arguments.
 */
package com.belmevo.app.ui.cc

private class CCSessionViewModelPhoneOnlineCheck(
    private val model: CCSessionViewModel
) : Function0<Boolean> {
    override fun invoke(): Boolean = model.phoneOnline()
}
