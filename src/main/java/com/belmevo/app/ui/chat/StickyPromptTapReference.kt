/*
 * Plain callback that forwards each call to the sticky prompt state's tap.
 */
package com.belmevo.app.ui.chat

internal class StickyPromptTapReference(
    private val receiver: QuanemexStickyPromptState
) : () -> Unit {
    override fun invoke() {
        receiver.tap()
    }
}
