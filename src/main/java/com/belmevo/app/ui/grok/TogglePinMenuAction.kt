/*
 * Binds one path and the pin-related state into a no-argument callback for togglePin, the same as
 * TogglePinAction.
 */
package com.belmevo.app.ui.grok

internal class TogglePinMenuAction(
    private val path: String,
    private val snapshot: androidx.compose.runtime.MutableState<GrokProjectSnapshot>,
    private val accountIsCurrent: () -> Boolean,
    private val store: GrokProjectStore,
    private val accountId: String,
    private val source: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    /**
     * Because the arguments are passed by position, a reordering in togglePin that mixes up
     * accountId and path would still compile.
     */
    override fun invoke() =
        togglePin(snapshot, accountIsCurrent, store, accountId, source, path)
}
