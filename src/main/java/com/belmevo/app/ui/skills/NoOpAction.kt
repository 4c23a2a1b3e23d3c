/*
 * A no-argument action object whose invocation does nothing and returns Unit.
 */
package com.belmevo.app.ui.skills

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
