/*
 * A Boolean-taking action object that ignores its argument and does nothing.
 */
package com.belmevo.app.ui.skills

private object NoOpBooleanAction : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") value: Boolean) = Unit
}
